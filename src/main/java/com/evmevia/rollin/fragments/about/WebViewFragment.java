package com.evmevia.rollin.fragments.about;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.evmevia.rollin.R;
import com.evmevia.rollin.interfaces.CanSetTitle;

/**
 * Clase que maneja Fragment del Web View Component y sus eventos.
 */
public class WebViewFragment extends Fragment {

    private WebView frgWbWebView; //Web view component
    private String url; //String con la url
    private String title; //String que contiene el titulo del fragmento
    /**
     * Método que de vuelve la instancia de este objeto fragmento
     */
    public static WebViewFragment getInstance(String url,String title) {
        WebViewFragment fragment = new WebViewFragment();
        // Kept in fields, not fragment arguments, so after recreation they are available only
        // through onSaveInstanceState.
        fragment.url = url;
        fragment.title = title;
        return fragment;
    }

    /**
     * Función que se ejecuta al iniciar el objeto
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onOptionsItemSelected to receive the toolbar home button.
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i("Fabric", "Back Button Pressed");
        boolean sup;
        switch (item.getItemId()){
            // The home button acts like back and returns to the option list.
            case android.R.id.home:
                sup = true;
                Log.i("Fabric", "home on backpressed");
                getActivity().onBackPressed();
                break;
            default:
                sup = super.onOptionsItemSelected(item);
                break;
        }
        return sup;
    }

    /**
     * FUNCIÓN QUE SE EJECUTA AL CREAR LA VISTA
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_web_view, container, false);
        frgWbWebView = (WebView) view.findViewById(R.id.frg_wb_web_view);


        // A fragment the system recreates starts with null fields, so url and title are read back
        // from the bundle.
        if (savedInstanceState!=null){
            url = savedInstanceState.getString("url");
            title = savedInstanceState.getString("title");
        }

        // The page loads every time the view is created, including when it is shown again from the
        // back stack.
        frgWbWebView.loadUrl(url);
        frgWbWebView.getSettings().setBuiltInZoomControls(true);

        // The title is set here, not in onStart, so it is applied only when the view is created.
        if (getActivity() instanceof CanSetTitle) { //CAMBIO EL TITULO DEL ACTIVITY
            ((CanSetTitle) getActivity()).setCustomTitle(title);
        }

        return view;
    }

    /**
     * Función para guardar los datos de la instancia del fragmento
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
       // Read back in onCreateView when the fragment is recreated.
       outState.putString("url",url);
       outState.putString("title",title);
       super.onSaveInstanceState(outState);
    }
}
