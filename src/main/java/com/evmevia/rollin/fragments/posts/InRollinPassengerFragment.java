/*
 * Shows a rollin to a passenger: seat status, route cities, duration, distance, a countdown before
 * departure, and a tracking-link share while traveling with a confirmed seat. The fragment sends
 * no network requests of its own. The rollin is set through setRollin, saved as JSON in
 * onSaveInstanceState and restored in onCreateView, and fillViewFromModel renders it on every
 * resume. When the countdown ends, the status is switched to PROGRESS locally and the host
 * activity is notified through OnRollinStateChangedListener.
 */
package com.evmevia.rollin.fragments.posts;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.iwgang.countdownview.CountdownView;

import com.evmevia.rollin.R;
import com.evmevia.rollin.interfaces.OnRollinStateChangedListener;
import com.evmevia.rollin.models.Rollin;
import com.evmevia.rollin.services.LocationService;
import com.evmevia.rollin.tours.InRollinPartnerTour;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Fragmento que contiene la información de un rollin para el pasajero.
 */
public class InRollinPassengerFragment extends Fragment
{

    /**
     * If rollin_date does not match this pattern, setCountDown logs the ParseException and shows
     * no countdown.
     */
    private final SimpleDateFormat dateFormatFrom = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    //--------------------------------------------------------------------------------------------//
    //  Vistas
    //--------------------------------------------------------------------------------------------//

    private LinearLayout frgInRollinPassenCountdownContainer;
    private CountdownView frgInRollinPassenCountdown;
    private TextView frgInRollinPassenSeatStatus;
    private TextInputEditText frgInRollinPassenTieCityFrom;
    private TextInputEditText frgInRollinPassenTieCityTo;
    private TextInputEditText frgInRollinPassenTieDuration;
    private TextInputEditText frgInRollinPassenTieDistance;
    private LinearLayout frgInRollinPassenActionContainer;
    private Button frgInRollinPassenBtnShowCur;

    //--------------------------------------------------------------------------------------------//
    //  Modelos
    //--------------------------------------------------------------------------------------------//

    private InRollinPartnerTour rollinPartnerTour;

    private Rollin rollin;
    //--------------------------------------------------------------------------------------------//
    //  Handlers
    //--------------------------------------------------------------------------------------------//

    private Handler mHandler;

    //--------------------------------------------------------------------------------------------//
    //  Instance
    //--------------------------------------------------------------------------------------------//

    /**
     * Metodo para obtener la instancia del fragmento.
     *
     * @return Fragmento con la información de un rollin.
     */
    public static Fragment getInstance()
    {
        return new InRollinPassengerFragment();
    }

    //--------------------------------------------------------------------------------------------//
    //  Override Methods
    //--------------------------------------------------------------------------------------------//

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_in_rollin_passenger, container, false);

        frgInRollinPassenCountdownContainer = v.findViewById(R.id.frg_in_rollin_passen_countdown_container);
        frgInRollinPassenCountdown = v.findViewById(R.id.frg_in_rollin_passen_countdown);
        frgInRollinPassenSeatStatus = v.findViewById(R.id.frg_in_rollin_passen_seat_status);
        frgInRollinPassenTieCityFrom = v.findViewById(R.id.frg_in_rollin_passen_tie_city_from);
        frgInRollinPassenTieCityTo = v.findViewById(R.id.frg_in_rollin_passen_tie_city_to);
        frgInRollinPassenTieDuration = v.findViewById(R.id.frg_in_rollin_passen_tie_duration);
        frgInRollinPassenTieDistance = v.findViewById(R.id.frg_in_rollin_passen_tie_distance);
        frgInRollinPassenActionContainer = v.findViewById(R.id.frg_in_rollin_passen_action_container);
        frgInRollinPassenBtnShowCur = v.findViewById(R.id.frg_in_rollin_passen_btn_show_cur);

        // On recreation the saved JSON replaces the model. On first creation, setRollin must
        // already have been called, since the lines below read rollin.
        if(savedInstanceState!=null)
            rollin = new Gson().fromJson(savedInstanceState.getString("rollin"), Rollin.class);

        // The tour takes rollin, so the model must be set or restored before this line.
        rollinPartnerTour = new InRollinPartnerTour(getActivity(), rollin);
        // Posts tourRunnable to the UI thread, so the tour is shown on the main looper.
        mHandler = new Handler(getActivity().getMainLooper());

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        // Logged once, on first view creation, and only for a finished rollin.
        if(savedInstanceState==null && "FINISHED".equals(rollin.status))
            firebaseAnalytics.logEvent("ride_completed", null);

        return v;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The tour shows 1.5 seconds after start, and only while not yet seen. onStop removes the
        // pending post.
        if(!rollinPartnerTour.isShown(getView()))
            mHandler.postDelayed(tourRunnable, 1500);

    }

    @Override
    public void onStop()
    {
        // The tour is cancelled and the pending post removed, so neither can act on a stopped
        // fragment.
        rollinPartnerTour.cancel();
        mHandler.removeCallbacks(tourRunnable);

        super.onStop();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        fillViewFromModel();
    }

    private void fillViewFromModel()
    {
        // A switch on a String throws NullPointerException if status is null. FINISHED and unknown
        // statuses skip both branches and only fill the route fields below.
        switch (rollin.status)
        {
            case "PREPARED":

                // There is nothing to track before departure, so the share button is hidden.
                frgInRollinPassenBtnShowCur.setVisibility(View.GONE);

                // A seat status other than PAID or CONFIRMED leaves the text and color as the
                // layout defines them.
                switch (rollin.seatStatus)
                {
                    case "PAID":
                        frgInRollinPassenSeatStatus.setText(R.string.without_confirmation);
                        break;

                    case "CONFIRMED":
                        frgInRollinPassenSeatStatus.setText(R.string.confirmed);
                        frgInRollinPassenSeatStatus.setTextColor(Color.GREEN);
                        break;
                }

                // The countdown runs only while PREPARED. Its end listener moves the rollin to
                // PROGRESS.
                setCountDown();

                break;

            case "PROGRESS":

                frgInRollinPassenCountdownContainer.setVisibility(View.GONE);

                switch (rollin.seatStatus)
                {
                    // A seat still PAID when the trip starts is shown in red as not included, and
                    // it gets no tracking button.
                    case "PAID":
                        frgInRollinPassenBtnShowCur.setVisibility(View.GONE);
                        frgInRollinPassenSeatStatus.setText(R.string.it_doesnt_included);
                        frgInRollinPassenSeatStatus.setTextColor(Color.RED);
                        break;

                    case "CONFIRMED":
                        // Only a confirmed traveler can share, because showCur reads
                        // rollin.track.cur.
                        frgInRollinPassenBtnShowCur.setOnClickListener(showCur);
                        frgInRollinPassenSeatStatus.setText(R.string.traveling);
                        frgInRollinPassenSeatStatus.setTextColor(Color.GREEN);
                        break;
                }

                break;
        }

        frgInRollinPassenTieCityFrom.setText(rollin.cityFrom.name);
        frgInRollinPassenTieCityTo.setText(rollin.cityTo.name);
        // Seconds become hours and meters become kilometers, each with one decimal. For example,
        // 5400 becomes "1.5 h" and 123456 becomes "123.5 km". The float divisor keeps the
        // fraction, and Locale.US keeps the decimal point.
        frgInRollinPassenTieDuration.setText(String.format(Locale.US, "%.01f h", rollin.cityRoute.duration/3600f));
        frgInRollinPassenTieDistance.setText(String.format(Locale.US, "%.01f km", rollin.cityRoute.distance/1000f));
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {

        // The JSON saved here is what onCreateView restores, including a PROGRESS status that
        // endListener set locally.
        outState.putString("rollin", new Gson().toJson(rollin));
        super.onSaveInstanceState(outState);
    }

    //--------------------------------------------------------------------------------------------//

    //--------------------------------------------------------------------------------------------//
    //  Methods
    //--------------------------------------------------------------------------------------------//

    /**
     * Metodo para establecer el rollin a mostrar.
     *
     * @param rollin Rollin.
     */
    public void setRollin(Rollin rollin)
    {
        this.rollin = rollin;
    }

    private void setCountDown()
    {
        try
        {
            Calendar startDate = Calendar.getInstance();
            startDate.setTime(dateFormatFrom.parse(rollin.rollin_date));

            // The milliseconds left until departure. For example, a departure 2 hours ahead gives
            // 7,200,000. A past date gives a negative value.
            long differenceInMillis = startDate.getTimeInMillis() - new Date().getTime();

            frgInRollinPassenCountdown.start(differenceInMillis);

            frgInRollinPassenCountdown.setOnCountdownEndListener(endListener);

        }
        catch (ParseException e)
        {
            // If parsing fails, no end listener is set, so the status never switches to PROGRESS
            // from here.
            e.printStackTrace();
        }
    }

    public boolean isPreparing()
    {
        // True only for PREPARED.
        return rollin.status.equals("PREPARED");
    }
    //--------------------------------------------------------------------------------------------//
    //  Listerners
    //--------------------------------------------------------------------------------------------//

    private final Runnable tourRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            rollinPartnerTour.show(getView());
        }
    };

    private final View.OnClickListener showCur = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            LocationService service = new LocationService(getContext());

            // Location monitoring is scheduled under this rollin id before the link is shared.
            service.scheduleServiceToMonitorLocation(rollin.id);

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");

            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Seguimiento rollin a ruta " + rollin.cityFrom.name + " a " + rollin.cityTo.name);
            shareIntent.putExtra(Intent.EXTRA_TEXT, "https://tracking.example/api/cur?code=" + rollin.track.cur);

            startActivity(Intent.createChooser(shareIntent, "Compartir Link"));

        }
    };
    private final CountdownView.OnCountdownEndListener endListener = new CountdownView.OnCountdownEndListener()
    {
        @Override
        public void onEnd(CountdownView cv)
        {
            // The status is changed only locally, with no request, and the activity decides what
            // to show next.
            rollin.status = "PROGRESS";
            ((OnRollinStateChangedListener)getActivity()).OnRollinStateChanged(rollin);
        }
    };
}
