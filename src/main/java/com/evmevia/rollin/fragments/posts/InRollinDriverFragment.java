/*
 * Shows a rollin to its driver: a countdown to departure, the list of passengers, and one button
 * that first starts and then ends the rollin. The rollin must arrive through setRollin before the
 * view is created. onCreateView binds the views, onStart starts the countdown and the seat load,
 * and onResume adapts the layout to the status. Requests are tracked one at a time in task: the
 * button click and the countdown end skip sending while it is set, and each success callback
 * clears it. On start or end the status is changed in place and the host activity is told through
 * OnRollinStateChangedListener.
 */
package com.evmevia.rollin.fragments.posts;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.iwgang.countdownview.CountdownView;

import com.evmevia.rollin.ProfileActivity;
import com.evmevia.rollin.R;
import com.evmevia.rollin.adapters.PassengerInRollinAdapter;
import com.evmevia.rollin.interfaces.Cancelable;
import com.evmevia.rollin.interfaces.InternetErrorInterface;
import com.evmevia.rollin.interfaces.OnRollinStateChangedListener;
import com.evmevia.rollin.interfaces.SeatClickListener;
import com.evmevia.rollin.interfaces.SeatsRollinResponse;
import com.evmevia.rollin.interfaces.SimpleRollinResponse;
import com.evmevia.rollin.interfaces.TrackRollinResponse;
import com.evmevia.rollin.models.Rollin;
import com.evmevia.rollin.models.Seat;
import com.evmevia.rollin.models.Track;
import com.evmevia.rollin.services.LocationService;
import com.evmevia.rollin.services.TravelService;
import com.evmevia.rollin.tours.InRollinRollerTour;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Fragmento que contiene la información de un rollin para el conductor.
 */
public class InRollinDriverFragment extends Fragment
{

    /**
     * The pattern must match rollin_date exactly, or setCountDown catches the ParseException and
     * no countdown runs. It parses in the device's default time zone.
     */
    private final SimpleDateFormat dateFormatFrom = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    //--------------------------------------------------------------------------------------------//
    //  Vistas
    //--------------------------------------------------------------------------------------------//

    private CountdownView frgInRollinCountdown;
    /**
     * The same button starts and ends the rollin. fillViewFromModel swaps its text to
     * terminate_rollin in PROGRESS. In this class it is enabled only by the seat response and
     * setConfirmedPassenger.
     */
    private Button frgInRollinBtnStartRollin;
    private LinearLayout frgInRollinLoadingContainer;
    private RecyclerView frgInRollinRecycler;
    private LinearLayout frgInRollinCountdownContainer;
    private LinearLayout frgInRollinActionContainer;
    private LinearLayout frgInRollinInProgressContainer;
    private Button frgInRollinBtnShowCur;
    private Button frgInRollinBtnShowRoute;

    //--------------------------------------------------------------------------------------------//
    //  Modelos
    //--------------------------------------------------------------------------------------------//

    private InRollinRollerTour inRollinRollerTour;

    /**
     * Shared, mutable model. responseStart and responseEnd rewrite its status and track in place
     * before handing it to the activity.
     */
    private Rollin rollin;
    //--------------------------------------------------------------------------------------------//
    // Services

    private TravelService travelService;

    //--------------------------------------------------------------------------------------------//
    //  Task
    //--------------------------------------------------------------------------------------------//

    private Cancelable task;
    //--------------------------------------------------------------------------------------------//
    // Adapters
    private PassengerInRollinAdapter adapter;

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
        return new InRollinDriverFragment();
    }

    //--------------------------------------------------------------------------------------------//
    //  Override Methods
    //--------------------------------------------------------------------------------------------//

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_in_rollin_driver, container, false);

        frgInRollinCountdown = v.findViewById(R.id.frg_in_rollin_countdown);
        frgInRollinBtnStartRollin = v.findViewById(R.id.frg_in_rollin_btn_start_rollin);
        frgInRollinLoadingContainer = v.findViewById(R.id.frg_in_rollin_loading_container);
        frgInRollinRecycler = v.findViewById(R.id.frg_in_rollin_recycler);
        frgInRollinCountdownContainer = v.findViewById(R.id.frg_in_rollin_countdown_container);
        frgInRollinActionContainer = v.findViewById(R.id.frg_in_rollin_action_container);
        frgInRollinInProgressContainer = v.findViewById(R.id.frg_in_rollin_in_progress_container);
        frgInRollinBtnShowCur = v.findViewById(R.id.frg_in_rollin_btn_show_cur);
        frgInRollinBtnShowRoute = v.findViewById(R.id.frg_in_rollin_btn_show_route);

        // The host activity must implement InternetErrorInterface, or this cast throws
        // ClassCastException.
        travelService = new TravelService((InternetErrorInterface) getActivity());

        frgInRollinBtnStartRollin.setOnClickListener(startRollin);

        // The tour is given rollin here, so setRollin has to be called before the view is created.
        inRollinRollerTour = new InRollinRollerTour(getActivity(), rollin);
        // The handler is bound to the main looper, so tourRunnable runs on the UI thread. onStop
        // removes it again.
        mHandler = new Handler(getActivity().getMainLooper());

        return v;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        fillViewFromModel();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // A rollin already in progress has nothing to count down to. Every other status starts the
        // countdown.
        if(!rollin.status.equals("PROGRESS"))
            setCountDown();

        // The adapter exists only after a seat response. A fragment that returns from the
        // background with its list already loaded skips the reload. A load that onStop cancelled
        // leaves the adapter null, so the load is retried.
        if(frgInRollinRecycler.getAdapter()==null)
            task = travelService.getConfirmedUsers(rollin.id, response);

        // The tour shows 1.5 seconds after start, and only while not yet seen. The pending post is
        // removed in onStop, so it cannot run on a stopped fragment.
        if(!inRollinRollerTour.isShown(getView()))
            mHandler.postDelayed(tourRunnable, 1500);

    }

    @Override
    public void onStop()
    {
        // Cancelling the request and clearing task lets the next click or countdown end send a new
        // request after the fragment restarts.
        if(task!=null)
            task.cancel(true);
        task = null;

        inRollinRollerTour.cancel();
        mHandler.removeCallbacks(tourRunnable);

        super.onStop();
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

    private void fillViewFromModel()
    {
        // This method only hides views and binds listeners. Nothing here makes a hidden container
        // visible again.
        if(!rollin.status.equals("PROGRESS"))
            frgInRollinInProgressContainer.setVisibility(View.GONE);

        if(rollin.status.equals("PROGRESS"))
        {
            // These listeners are bound only in PROGRESS, because showCur reads rollin.track,
            // which responseStart fills.
            frgInRollinBtnShowCur.setOnClickListener(showCur);
            frgInRollinBtnShowRoute.setOnClickListener(traceRoute);
            frgInRollinCountdownContainer.setVisibility(View.GONE);
            // The startRollin click handler sends endRollin for any status other than PREPARED, so
            // this label matches what the button does.
            frgInRollinBtnStartRollin.setText(R.string.terminate_rollin);
        }
        else if(rollin.status.equals("FINISHED"))
            frgInRollinActionContainer.setVisibility(View.GONE);

    }

    private void setCountDown()
    {
        try
        {
            Calendar startDate = Calendar.getInstance();
            startDate.setTime(dateFormatFrom.parse(rollin.rollin_date));

            // The milliseconds left until departure. For example, a departure 90 minutes ahead
            // gives 5,400,000. A date that has already passed gives a negative value.
            long differenceInMillis = startDate.getTimeInMillis() - new Date().getTime();

            frgInRollinCountdown.start(differenceInMillis);

            frgInRollinCountdown.setOnCountdownEndListener(endListener);

        }
        catch (ParseException e)
        {
            // If parsing fails, neither the countdown nor the end listener is set, so the
            // automatic start never fires and the button is the only way to start.
            e.printStackTrace();
        }
    }

    /**
     * Metodo para marcar como confirmado a un pasajero.
     *
     * @param passengerId Id del pasajero.
     */
    public void setConfirmedPassenger(String passengerId)
    {
        // adapter is created in the seat response, so this must only be called after the
        // passengers have loaded.
        adapter.setConfirmed(passengerId);
        // This only ever enables the button. It stays disabled until the adapter reports that
        // every passenger is confirmed.
        if(adapter.allConfirmed())
            frgInRollinBtnStartRollin.setEnabled(true);
    }

    public boolean isPreparing()
    {
        // True only for PREPARED. PROGRESS and FINISHED both return false.
        return rollin.status.equals("PREPARED");
    }


    //--------------------------------------------------------------------------------------------//
    //  Listerners
    //--------------------------------------------------------------------------------------------//

    private final View.OnClickListener showCur = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            LocationService service = new LocationService(getContext());

            // Location monitoring for this rollin id starts before the link is shared. responseEnd
            // removes the same schedule.
            service.scheduleServiceToMonitorLocation(rollin.id);

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");

            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Seguimiento rollin a ruta " + rollin.cityFrom.name + " a " + rollin.cityTo.name);
            shareIntent.putExtra(Intent.EXTRA_TEXT, "https://tracking.example/api/cur?code=" + rollin.track.cur);

            startActivity(Intent.createChooser(shareIntent, "Compartir Link"));

        }
    };

    private final View.OnClickListener traceRoute = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            String city = rollin.cityTo.name + ", " + rollin.cityTo.state.name;
            // coordinates is expected as "latitude, longitude". For example, "10.5, -20.25" gives
            // 10.5 and -20.25. A value without a comma throws ArrayIndexOutOfBoundsException.
            String[] split = rollin.cityTo.coordinates.split(",");
            float latitude = Float.parseFloat(split[0].trim());
            float longitude = Float.parseFloat(split[1].trim());

            // Locale.US keeps a decimal point in %f, so a comma decimal separator cannot break the
            // coordinates. %f prints six decimals, so 10.5 becomes 10.500000.
            String uri = "geo:0,0?q=" + Uri.encode(String.format(Locale.US, "%s@%f,%f", city, latitude, longitude), "UTF-8");

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));

            startActivity(intent);

        }
    };

    private final Runnable tourRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            inRollinRollerTour.show(getView());
        }
    };

    private final View.OnClickListener startRollin = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Clicks are ignored while any request is pending, including the seat load started in
            // onStart.
            if(task!=null)
                return;

            // Only PREPARED starts the rollin. Every other status, PROGRESS included, sends
            // endRollin.
            if(rollin.status.equals("PREPARED"))
                task = travelService.startRollin(rollin.id, responseStart);
            else
                task = travelService.endRollin(rollin.id, responseEnd);

        }
    };

    private final SimpleRollinResponse responseEnd = new SimpleRollinResponse()
    {
        @Override
        public void successResponse()
        {
            // task is cleared first so that later requests are not blocked.
            task = null;

            LocationService service = new LocationService(getContext());
            // This removes the location monitoring that responseStart or showCur scheduled for
            // this rollin id.
            service.removeServiceScheduleToMonitorLocation(rollin.id);

            // The status is set before the activity is notified, so the listener receives a
            // FINISHED rollin.
            rollin.status = "FINISHED";

            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
            // Logged once, when the server confirms the rollin has ended.
            firebaseAnalytics.logEvent("ride_completed", null);

            ((OnRollinStateChangedListener)getActivity()).OnRollinStateChanged(rollin);

        }
    };

    private final TrackRollinResponse responseStart = new TrackRollinResponse()
    {
        @Override
        public void successResponse(Track track)
        {
            task = null;

            // The track is stored before the status changes, because showCur builds the share link
            // from rollin.track.cur.
            rollin.track = track;
            rollin.status = "PROGRESS";

            LocationService service = new LocationService(getContext());
            service.scheduleServiceToMonitorLocation(rollin.id);

            ((OnRollinStateChangedListener)getActivity()).OnRollinStateChanged(rollin);
        }

    };

    private final CountdownView.OnCountdownEndListener endListener = new CountdownView.OnCountdownEndListener()
    {
        @Override
        public void onEnd(CountdownView cv)
        {
            // At countdown end the button is hidden and the start is requested without a click.
            // Nothing is sent while another request is pending.
            if(task!=null)
                return;

            // The button is hidden here, and no code in this class shows it again.
            frgInRollinBtnStartRollin.setVisibility(View.INVISIBLE);

            task = travelService.startRollin(rollin.id, responseStart);
        }
    };

    private final SeatsRollinResponse response = new SeatsRollinResponse()
    {
        @Override
        public void successResponse(List<Seat> seats)
        {
            task = null;

            // The loading placeholder is swapped for the list as soon as the seats arrive.
            frgInRollinLoadingContainer.setVisibility(View.GONE);
            frgInRollinRecycler.setVisibility(View.VISIBLE);

            adapter = new PassengerInRollinAdapter(seats, getContext(), seatClickListener);

            LinearLayoutManager p = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
            frgInRollinRecycler.setLayoutManager(p);

            frgInRollinRecycler.setAdapter(adapter);

            // During the trip, the rollin's canFinish flag alone decides the button, and it can
            // also disable it.
            if(rollin.status.equals("PROGRESS"))
                frgInRollinBtnStartRollin.setEnabled(rollin.canFinish);
            else
            {
                // Before the start, any seat still PAID keeps the button unchanged. For example, 3
                // seats with 1 PAID leave it as it was, while an empty list enables it.
                // setConfirmedPassenger enables it later, once every passenger is confirmed.
                boolean enable = true;
                for (Seat seat : seats)
                    if("PAID".equals(seat.status))
                        enable=false;

                if(enable)
                    frgInRollinBtnStartRollin.setEnabled(true);
            }

        }
    };

    //--------------------------------------------------------------------------------------------//
    //  Adapter clicks
    //--------------------------------------------------------------------------------------------//

    private final SeatClickListener seatClickListener = new SeatClickListener()
    {
        @Override
        public void onSeatClick(Seat seat)
        {
            Intent intent = new Intent(getContext(), ProfileActivity.class);
            intent.putExtra("option", 3);
            // The passenger is passed to ProfileActivity as Gson JSON, together with option 3.
            intent.putExtra("model", new Gson().toJson(seat.passenger));

            // A scene transition built from this activity animates the opening of the profile.
            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity());

            ActivityCompat.startActivity(getContext(), intent, options.toBundle());
        }
    };
}
