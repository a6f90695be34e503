/*
 * Shows a tabbed pager whose pages come from a PaymentFragmentAdapter, and fills them with the
 * Roller profile. On start, the profile comes from RollerService unless it is already held or was
 * restored from saved state; in that case the adapter receives it directly. The Roller is stored
 * as JSON in the instance state bundle, so a recreated fragment skips the request. The host
 * activity must implement HasProgressIndicator and CanSetTitle. A guided tour is posted with a
 * delay on start, and both the pending tour and the pending request are dropped on stop.
 */
package com.evmevia.rollin.fragments.session.payment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evmevia.rollin.R;
import com.evmevia.rollin.adapters.PaymentFragmentAdapter;
import com.evmevia.rollin.interfaces.CanSetTitle;
import com.evmevia.rollin.interfaces.Cancelable;
import com.evmevia.rollin.interfaces.HasProgressIndicator;
import com.evmevia.rollin.interfaces.HasTitle;
import com.evmevia.rollin.interfaces.InternetErrorInterface;
import com.evmevia.rollin.interfaces.RollerRollinResponse;
import com.evmevia.rollin.models.Roller;
import com.evmevia.rollin.services.RollerService;
import com.evmevia.rollin.tours.PaymentInformationTour;
import com.google.gson.Gson;

public class TabPaymentInfo extends Fragment implements InternetErrorInterface, HasTitle {

    private TabLayout frgTabTablelayout;
    private ViewPager frgTabViewpager;
    private PaymentFragmentAdapter adapter;
    private Cancelable task;
    private RollerService rollerService;
    private Roller roller;
    private PaymentInformationTour tour;
    private HasProgressIndicator progressIndicator;

    private Handler mHandler;

    /**
     * Posted from onStart with a 1500 ms delay and removed in onStop, so the tour only shows if
     * the fragment stays started that long.
     */
    private final Runnable runnableTour = new Runnable() {
        @Override
        public void run() {
            tour.show(getView());
        }
    };

    public TabPaymentInfo() {
    }

    public static Fragment getInstance() {
        return new TabPaymentInfo();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both casts throw ClassCastException if the activity lacks HasProgressIndicator or
        // CanSetTitle; setting the indicator here guarantees it exists before onStart uses it.
        progressIndicator = (HasProgressIndicator) getActivity();
        ((CanSetTitle) getActivity()).setCustomTitle(getTitle());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tab, container, false);

        frgTabTablelayout = (TabLayout) view.findViewById(R.id.frg_tab_tablelayout);
        frgTabViewpager = (ViewPager) view.findViewById(R.id.frg_tab_viewpager);

        adapter = new PaymentFragmentAdapter(getChildFragmentManager(), getContext());
        frgTabViewpager.setAdapter(adapter);

        frgTabTablelayout.setupWithViewPager(frgTabViewpager);

        rollerService = new RollerService(this);

        // Reads the JSON written by onSaveInstanceState; a null roller was saved as JSON null,
        // comes back as null, and makes onStart fetch it again.
        if (savedInstanceState != null){
            roller = new Gson().fromJson(savedInstanceState.getString("roller"), Roller.class);
        }

        tour = new PaymentInformationTour(getActivity());
        // Bound to the main looper so the delayed tour runs on the UI thread.
        mHandler = new Handler(getActivity().getMainLooper());

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("roller", new Gson().toJson(roller));
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        // With no cached roller, the request handle is kept in task so onStop can cancel it;
        // otherwise the adapter is filled at once with no network call.
        if (roller == null) {
            task = rollerService.getProfile(responseCallBack);
            progressIndicator.showLoadingBar();
        } else {
            adapter.successLoad(roller);
        }

        // Schedules the tour only when it has not yet been shown for this view.
        if (!tour.isShown(getView())){
            mHandler.postDelayed(runnableTour, 1500);
        }

        super.onStart();
    }

    /**
     * Caching the roller in the field lets later onStart calls and saved state reuse it instead of
     * fetching again.
     */
    private final RollerRollinResponse responseCallBack = new RollerRollinResponse() {
        @Override
        public void successResponse(Roller roller) {
            adapter.successLoad(roller);
            progressIndicator.hideLoadingBar();
            TabPaymentInfo.this.roller = roller;
        }
    };

    /**
     * Marks the adapter as failed and hides the loading bar, then forwards the message only if the
     * activity also handles errors.
     */
    @Override
    public void responseError(String message, Object context) {
        adapter.failToLoad();
        progressIndicator.hideLoadingBar();
        if (getActivity() instanceof InternetErrorInterface)
            ((InternetErrorInterface) getActivity()).responseError(message, context);
    }

    @Override
    public void onStop() {
        // Removing the pending tour keeps it from running on a stopped fragment; the request, if
        // any, is cancelled with interruption allowed.
        mHandler.removeCallbacks(runnableTour);
        if (task != null) task.cancel(true);
        super.onStop();
    }

    @Override
    public String getTitle() {
        return getContext().getString(R.string.payment_information);
    }
}
