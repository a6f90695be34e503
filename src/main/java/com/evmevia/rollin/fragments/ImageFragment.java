package com.evmevia.rollin.fragments;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evmevia.rollin.R;
import com.evmevia.rollin.models.Attachment;
import com.evmevia.rollin.services.ResourceService;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

/**
 * CLASE QUE APLICA PARA EL FRAGMENT DE IMAGENES
 */

public class ImageFragment extends Fragment {

    /**
     * Set through getInstance or setAttachment, not fragment arguments. After recreation it comes
     * only from the JSON saved in onSaveInstanceState.
     */
    private Attachment model; //MODELO DE ATTACHMENT (OBJETO QUE CONTIENE LA DATA DEL ATTACHMENT)
    private ImageView frgImageView; //VARIABLE QUE DESCRIBE EL OBJETO IMAGEVIEW DE LA IMAGEN DEL FRAGMENT

    /**
     * Método para obtener el fragment con los datos del objeto de tipo Attachment
     */
    public static ImageFragment getInstance(Attachment attachment) {
        ImageFragment fragment = new ImageFragment();
        fragment.model = attachment;
        return fragment;
    }


    /**
     * FUNCIÓN QUE SE EJECUTA AL CREAR LA VISTA
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragment = inflater.inflate(R.layout.fragment_image,container,false);
        frgImageView = (ImageView) fragment.findViewById(R.id.frg_image_view);

        if (savedInstanceState!=null){
            // When saved state exists, the restored model replaces any model already in the field.
            model = new Gson().fromJson(savedInstanceState.getString("attachment"),Attachment.class);
        }

        // A null model, a null id or an empty id shows a plain white image instead of loading.
        if (model != null && model.id!=null && model.id.length()>0){
            Picasso.with(getContext())
                    .load(ResourceService.getImageUrl(String.valueOf(model.id)))
                    .into(frgImageView);
        }else{
            frgImageView.setImageDrawable(new ColorDrawable(
                    ContextCompat
                            .getColor(
                                    getContext(),
                                    android.R.color.white
                            )
            ));

        }

        return fragment;
    }

    /**
     * FUNCIÓN QUE GUARDA LOS DATOS DE LA INSTANCIA AL GIRAR LA PANTALLA
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // A null model is written as the JSON literal null and restores to null.
        outState.putString("attachment",new Gson().toJson(model));
        super.onSaveInstanceState(outState);
    }

    public void setAttachment (Attachment model) {
        this.model = model;
        // Before onCreateView the view is null. In that case only the field changes, and
        // onCreateView loads the image later. A null model leaves the current image in place.
        if (frgImageView!=null){
            if (this.model!=null){
                if (this.model.id!=null && this.model.id.length()>0) {
                    // noFade makes the swap between attachments immediate, with no fade-in.
                    Picasso.with(getContext())
                            .load(ResourceService.getImageUrl(String.valueOf(model.id)))
                            .noFade()
                            .into(frgImageView);
                }else{
                    frgImageView.setImageDrawable(new ColorDrawable(
                            ContextCompat
                                    .getColor(
                                            getContext(),
                                            android.R.color.white
                                    )
                    ));
                }
            }
        }
    }

    public Attachment getAttachment () {
        return model;
    }




}
