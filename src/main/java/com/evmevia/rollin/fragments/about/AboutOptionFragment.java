/*
 * Legal menu screen with three rows: privacy policy, terms and about. A row click replaces the
 * activity's main fragment container with a WebViewFragment for a fixed URL and a localized title,
 * using slide animations and a back stack entry so Back returns here. The toolbar home button is
 * routed to the activity's back press. The activity title is set from getTitle each time this
 * fragment starts, which restores it after a web page has changed it.
 */
package com.evmevia.rollin.fragments.about;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.evmevia.rollin.R;
import com.evmevia.rollin.interfaces.CanSetTitle;
import com.evmevia.rollin.interfaces.HasTitle;

/**
 * Clase que maneja el list view de las Políticas, condiciones y acerca de.
 */
public class AboutOptionFragment extends Fragment implements HasTitle {


    /**
     * Tags given to the WebViewFragment placed by each row, so the fragment manager can find it
     * later by tag.
     */
    private static final String TAG_PRIVACY = "privacy"; //TAG DE POLITICAS DE PRIVACIDAD
    private static final String TAG_CONDITIONS = "conditions"; //TAG DE TERMINOS Y CONDICIONES
    private static final String TAG_ABOUT = "about";

    /**
     * Método que de vuelve la instancia de este objeto fragmento
     */
    public static Fragment getInstance() {
        return new AboutOptionFragment();
    }


    /**
     * Función que se ejecuta al iniciar el objeto
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onOptionsItemSelected to be called on this fragment for the toolbar home
        // item.
        setHasOptionsMenu(true);
    }

    /**
     *
     * LISTENER DE BACK BUTTON
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i("Fabric", "Back Button Pressed");
        boolean sup;
        // Home is forwarded to the activity's back press and reported as handled; any other item
        // goes to the default handling, whose result is returned.
        switch (item.getItemId()){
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
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        View view = inflater.inflate(R.layout.frg_about_option, container, false);

        /* DEFINICION DE LOS OBJTEOS DE VISTA */
        RelativeLayout frgAboutOptionPrivacy = (RelativeLayout) view.findViewById(R.id.frg_about_option_privacy);
        // The casts require these layout ids to be RelativeLayouts; a different view type throws
        // ClassCastException here.
        RelativeLayout frgAboutOptionConditions = (RelativeLayout) view.findViewById(R.id.frg_about_option_conditions);
        RelativeLayout frgAboutOptionAbout = (RelativeLayout) view.findViewById(R.id.frg_about_option_about);

        /* SE CONFIGURAN LOS LISTENERS */
        frgAboutOptionPrivacy.setOnClickListener(privacyClick);
        // The listeners are final fields built when the fragment is constructed, so they already
        // exist when the view is created.
        frgAboutOptionConditions.setOnClickListener(conditionsClick);
        frgAboutOptionAbout.setOnClickListener(aboutClick);

        return view;
    }

    /**
     *FUNCIÓN QUE SE EJECUTA AL INICIAR LOS ELEMENTOS DE LA VISTA
     */
    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, including a return from a web page through the back stack, so the
        // title set by WebViewFragment is replaced by the legal title again.
        if (getActivity() instanceof CanSetTitle) { //CAMBIO EL TITULO DEL ACTIVITY
            ((CanSetTitle) getActivity()).setCustomTitle(getTitle());
        }
    }


    /**
     * ACCIÓN QUE SE EJECUTA AL SELECCIONAR POLITICAS DE PRIVACIDAD
     */
    private final View.OnClickListener privacyClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The four animations are enter, exit, pop enter and pop exit. They must be set before
            // replace to apply to it, and addToBackStack(null) lets Back undo the replacement.
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(
                            R.anim.enter_from_right,
                            R.anim.exit_to_left,
                            R.anim.enter_from_left,
                            R.anim.exit_to_right
                    )
                    .replace(R.id.main_fragment_container, WebViewFragment.getInstance(
                            "https://carpool.example/api/privacy",
                            getString(R.string.policies)),
                            TAG_PRIVACY
                    )
                    .addToBackStack(null)
                    .commit();

        }
    };

    /**
     * ACCIÓN QUE SE EJECUTA AL SELECCIONAR TÉRMINOS Y CONDICIONES
     */
    private final View.OnClickListener conditionsClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Same transaction as the privacy row, with the terms URL, title and tag.
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(
                            R.anim.enter_from_right,
                            R.anim.exit_to_left,
                            R.anim.enter_from_left,
                            R.anim.exit_to_right
                    )
                    .replace(R.id.main_fragment_container, WebViewFragment.getInstance(
                            "https://carpool.example/api/terms",
                            getString(R.string.conditions)),
                            TAG_CONDITIONS
                    )
                    .addToBackStack(null)
                    .commit();
        }
    };

    private final View.OnClickListener aboutClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Same transaction again for the about page; the three listeners differ only in URL,
            // title string and tag.
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(
                            R.anim.enter_from_right,
                            R.anim.exit_to_left,
                            R.anim.enter_from_left,
                            R.anim.exit_to_right
                    )
                    .replace(R.id.main_fragment_container, WebViewFragment.getInstance(
                            "https://carpool.example/api/about",
                            getString(R.string.about)),
                            TAG_ABOUT
                    )
                    .addToBackStack(null)
                    .commit();
        }
    };

    /**
     * FUNCION IMPLEMENTADA DE LA INTERFACE HAS TITLE
     */
    @Override
    public String getTitle() {
        // Read by onStart to set the activity title; getString needs the fragment to be attached
        // to a context.
        return getString(R.string.legal);
    }

}
