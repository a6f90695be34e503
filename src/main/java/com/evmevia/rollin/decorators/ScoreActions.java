package com.evmevia.rollin.decorators;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.evmevia.rollin.fragments.dialogs.ScoreAppFragment;
import com.evmevia.rollin.fragments.dialogs.ScoreCaptainFragment;
import com.evmevia.rollin.fragments.dialogs.ScorePartnerFragment;
import com.evmevia.rollin.interfaces.Cancelable;
import com.evmevia.rollin.interfaces.InternetErrorInterface;
import com.evmevia.rollin.interfaces.ScoreReadyListener;
import com.evmevia.rollin.interfaces.SeatsRollinResponse;
import com.evmevia.rollin.interfaces.TravelRollinResponse;
import com.evmevia.rollin.models.Rollin;
import com.evmevia.rollin.models.Seat;
import com.evmevia.rollin.services.TravelService;

import java.util.Calendar;
import java.util.List;

/**
 * Acciones globales para el score
 */
public abstract class ScoreActions
        extends AppActions
        implements ScoreReadyListener {
    /**
     * Holds whichever request onResume started last: trip detail or confirmed users. It is
     * cancelled in onStop.
     */
    private Cancelable rollinTask; //ASYNCTASK - servicio para obtener la respuesta
    private TravelService travelService; //Servicio asincron de Viajes (aqui se obtiene el detalle de un viaje dado su id)


    //al iniciar la app
    @Override
    protected void onResume() {
        // Scoring prompts are skipped while a maintenance notice is pending, so the two dialogs
        // never open together.
        if(maintenanceReady) {
            //carga de datos de app
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // "-1" is the stored marker for no pending score. A captain score takes priority over
            // a partner score, and the app rating prompt is checked only when neither is pending.
            String idRollinCaptain = prefs.getString("rollin_captain_score", "-1");
            String idRollinPartner = prefs.getString("rollin_partner_score", "-1");

            if (!idRollinCaptain.equals("-1")) { //si se encuentra rollin para evaluar al copiloto

                //Servicio asincron de Viajes (aqui se obtiene el detalle de un viaje dado su id)
                if (travelService == null) {
                    // Created once and reused on later resumes. Both branches share the same error
                    // callback.
                    travelService = new TravelService(
                            gettingRollinForScoreError
                    );
                }

                //Obtener los detalle del rollin del capitan//lee el servicio de viaje por su id
                rollinTask = travelService
                        .get(
                                idRollinCaptain,
                                travelRollinResponse
                        );
            } else if (!idRollinPartner.equals("-1")) {//si se encuentra rollin para evaluar al capitan
                //Servicio asincron de Viajes (aqui se obtiene los detalles de los pasajeros de un viaje dado su id)
                if (travelService == null) {
                    travelService = new TravelService(
                            gettingRollinForScoreError
                    );
                }
                rollinTask = travelService.getConfirmedUsers(
                        idRollinPartner,
                        seatsRollinResponse
                );
            } else {
                try {
                    // This check runs on every resume. The tag lookup and the isAdded guard stop
                    // repeated resumes from showing a second rating dialog.
                    if (canShowAppScoreDialog()) { //si no hay rollins y se puede hacer el show del dialog para calificar la app
                        ScoreAppFragment fragment = (ScoreAppFragment) getSupportFragmentManager()
                                .findFragmentByTag("score_app");
                        if (fragment == null) { //se crea el fragmento para calificar la app
                            fragment = ScoreAppFragment.getInstance();
                        }
                        if (!fragment.isAdded()) { //se hace el show del dialog para calificar la app
                            fragment.show(getSupportFragmentManager(), "score_app");
                        }
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // Cant do anything, this is never going to happen
                    e.printStackTrace();
                }
            }
        }
        super.onResume();
    }

    /**
     * Respuesta cuando se recibieron los datos del rollin
     */
    private final TravelRollinResponse travelRollinResponse =
            new TravelRollinResponse() {
        @Override
        public void successResponse(Rollin success) { //success incluye la data del rollin
            //Muestra la interfaz para calificar al copiloto
            ScoreCaptainFragment captainFragment = (ScoreCaptainFragment) getSupportFragmentManager()
                    .findFragmentByTag("score_captain"); //verificar si existe el fragmento para score captain
            // If a captain dialog already exists under the tag, this response is dropped and the
            // existing dialog is kept.
            if (captainFragment== null) {//si no exitse el fragmento se muestra el dialog y se envia el rollin para saber los detalles
                captainFragment = ScoreCaptainFragment.getInstance(success);
                captainFragment.show(
                        getSupportFragmentManager(),
                        "score_captain"
                );
            }
        }
    };

    /**
     * Respuesta cuando se recibieron los usuarios confirmados de un rollin
     */
    private final SeatsRollinResponse seatsRollinResponse =
            new SeatsRollinResponse() {
        @Override
        public void successResponse(List<Seat> success) { //success incluye la data del rollin

            //Muestra la interfaz para calificar al copiloto
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ScoreActions.this);
            // The id is read from preferences again because this callback does not receive it. It
            // falls back to "-1" if the key was removed in the meantime.
            String idRollinPartner = prefs.getString("rollin_partner_score", "-1");

            ScorePartnerFragment partnerFragment = (ScorePartnerFragment) getSupportFragmentManager()
                    .findFragmentByTag("score_partner"); //verificar si existe el fragmento para score partner
            if (partnerFragment == null){
                // city_from and city_to reach the dialog as null when they were never stored.
                partnerFragment = ScorePartnerFragment.getInstance(
                        idRollinPartner,
                        prefs.getString("city_from",null),
                        prefs.getString("city_to",null),
                        success
                );

                partnerFragment.show(
                        getSupportFragmentManager(),
                        "score_partner"
                );

            }
        }
    };

    /**
     * Callback para saber si se mostro un error al obtener los detalles del rollin
     */
    private final InternetErrorInterface gettingRollinForScoreError =
            new InternetErrorInterface() {
        @Override
        public void responseError(String error, Object additionalInfo) {
            // Failures are only logged, using the error text as the log tag. No prompt is shown,
            // and the fetch is tried again on the next resume.
            Log.w(error, additionalInfo != null ? additionalInfo.toString() : "");

        }
    };


    /**
     * FUNCION QUE SE EJECUTA DESDE LA INTERFACE SCORE READY LISTENER
     */
    @Override
    public void onScoreReady() {
        //Calificar la app en la tiendad de Google Play Store
        new Handler(getMainLooper())
                .post(new Runnable() {
                    @Override
                    public void run() {
                        // Posted to the main looper, so the store activity starts on the UI thread
                        // after the current callback returns.
                        rateAppAction();
                    }
                });


    }



    //al parar la app
    @Override
    protected void onStop() {
        if (rollinTask!=null){
            rollinTask.cancel(true);
        }

        super.onStop();
    }


    /**
     * Una llamada para ver si se puede hacer un
     * pedido de calificación.
     *
     * @return Si se puede, entonces esta acción desplegará un diálogo, de lo contrario
     * pasará silenciosamente
     */
    private boolean canShowAppScoreDialog()
            throws PackageManager.NameNotFoundException {



        //GUARDAR EL LAST UPDATE TIME DE LA APP
        long lastUpdate = getPackageManager().getPackageInfo(getPackageName(), 0).lastUpdateTime;
        // All of these must hold: the stored version code is not 35; the last install or update is
        // more than 7 days old; 90 days have passed since the last score or ignore, or there was
        // none; and 7 days have passed since "score later", or it was never chosen. Example: an
        // update at noon on day 0 makes the prompt possible only after noon on day 7.
        Calendar lastUpdateDate = Calendar.getInstance();
        lastUpdateDate.setTimeInMillis(lastUpdate);
        lastUpdateDate.add(Calendar.DAY_OF_YEAR, 7); //se agregan 7 dias

        //GUARDAR LAST APP SCORED OR IGNORE
        Calendar askDate = Calendar.getInstance();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        long lastAppScoredOrIgnore = prefs.getLong("last_app_scored_or_ignore", -1);//se guarda el last app scored or ignore
        // When the value is -1, this date has no meaning. The -1 check in the return
        // short-circuits before askDate is compared.
        askDate.setTimeInMillis(lastAppScoredOrIgnore); //se asigna la fecha del ultimo score o ignore
        askDate.add(Calendar.DAY_OF_YEAR, 90); //se agregan 90 dias

        //GUARDAR SCORE LATER
        long scoreLater = prefs.getLong("score_later", -1); //se guarda score later
        // Stays null when "score later" was never stored. The return tests scoreLater == -1 first,
        // so it is never read while null.
        Calendar scoreLaterDate = null;
        if (scoreLater != -1) {
            scoreLaterDate = Calendar.getInstance();
            scoreLaterDate.setTimeInMillis(scoreLater);
            scoreLaterDate.add(Calendar.DAY_OF_YEAR, 7);//se agregan 7 dias
        }

        //GUARDAR EL VERSION CODE DE LA APP
        int versionCodeRated = prefs.getInt("version_code_scored", -1);


        //SI SE PUEDE MOSTRAR EL DIALOG ENTONCES DEVLVER TRUE
        Calendar nowDate = Calendar.getInstance();

        // versionCodeRated is -1 when nothing was stored, so it never equals 35.
        return 35 != versionCodeRated
                && lastUpdateDate.before(nowDate)
                && (lastAppScoredOrIgnore == -1 || askDate.before(nowDate))
                && (scoreLater == -1 || scoreLaterDate.before(nowDate));


    }

    /**
     * Este método se llama para sacar la vista
     * de calificación explícitamente con la tienda de aplicaciones.
     */
    private void rateAppAction() {
        // The market: scheme opens the store app. If no activity handles it, the catch below opens
        // the store web page instead.
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // To count with Play market backstack, After pressing back button,
        // to taken back to our application, we need to add following flags to intent.
        if (Build.VERSION.SDK_INT >= 21) {
            // FLAG_ACTIVITY_NEW_DOCUMENT takes the place of CLEAR_WHEN_TASK_RESET from API 21 on.
            // Both keep the store out of this app's back stack.
            myAppLinkToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        } else {
            myAppLinkToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        }
        try {
            startActivity(myAppLinkToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
        }
    }





}
