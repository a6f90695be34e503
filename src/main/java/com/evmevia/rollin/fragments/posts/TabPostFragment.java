/*
 * Shows the user's posts as tabs, with a ViewPager fed by PostFragmentAdapter and a TabLayout
 * linked to it. On resume it checks the calendar permission and, if in-progress posts have not
 * been loaded yet, asks PassenService for them. A non-empty answer replaces the adapter with a new
 * one that is given the previous adapter's pending and historial data, and the ViewPager and tabs
 * are rebuilt. The runningLoaded flag is kept in the saved instance state, so a recreated fragment
 * does not fetch again. Any in-flight request is cancelled on pause, and errors go to the host
 * activity when it implements InternetErrorInterface.
 */
package com.evmevia.rollin.fragments.posts;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.evmevia.rollin.IndicatorTourActivity;
import com.evmevia.rollin.R;
import com.evmevia.rollin.adapters.PostFragmentAdapter;
import com.evmevia.rollin.interfaces.CanSetTitle;
import com.evmevia.rollin.interfaces.Cancelable;
import com.evmevia.rollin.interfaces.HasTitle;
import com.evmevia.rollin.interfaces.InternetErrorInterface;
import com.evmevia.rollin.interfaces.PostsRollinResponse;
import com.evmevia.rollin.interfaces.TourFinishListener;
import com.evmevia.rollin.models.Posts;
import com.evmevia.rollin.services.PassenService;
import com.evmevia.rollin.utils.MessageUtils;
import com.evmevia.rollin.utils.NavigationUtils;

public class TabPostFragment extends Fragment implements HasTitle, InternetErrorInterface {
    /**
     * Request codes that onRequestPermissionsResult uses to tell the calendar result from the
     * location result.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_CALENDAR = 6578;
    private static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 4798;

    private PassenService service;
    private TabLayout frgTabTablelayout;
    private ViewPager frgTabViewpager;
    private PostFragmentAdapter adapter;
    /**
     * Handle to the in-flight request, or null when there is none; it is set in onResume and
     * cleared by both callbacks and by onPause.
     */
    private Cancelable task;
    private Handler mHandler;
    /**
     * Set when the in-progress posts arrive, even when the list is empty, and restored from saved
     * state.
     */
    private boolean runningLoaded = false;
    private PostsRollinResponse responseCallBack = new PostsRollinResponse() {

        @Override
        public void successResponse(Posts posts) {
            task = null;
            // Set before the emptiness check, so an empty answer also stops later onResume calls
            // from asking again.
            runningLoaded = true;
            if (!posts.isEmpty()) {
                // The location permission is only asked for once there are in-progress posts to
                // show.
                checkLocationPermissions(false);
                adapter.addItem(PostListFragment.getInstance(2).setModels(posts), 0);
                PostFragmentAdapter previous = adapter;
                // Built with the extra true flag and given the previous adapter's pending and
                // historial data through fillLoadedData.
                adapter = new PostFragmentAdapter(getChildFragmentManager(), getContext(), true);
                adapter.fillLoadedData(previous.getPending(), previous.getHistorial());
                frgTabViewpager.setAdapter(adapter);
                // The TabLayout is linked again so its tabs match the pages of the new adapter.
                frgTabTablelayout.setupWithViewPager(frgTabViewpager);
            }
        }
    };
    private final TourFinishListener tourFinishListener= new TourFinishListener() {
        @Override
        public void tourFinished() {
            // Reads the adapter field when called, so after successResponse swaps adapters it
            // reaches the current one.
            adapter.allowIndicatorTour();
        }
    };


    public static TabPostFragment getInstance() {
        TabPostFragment instance = new TabPostFragment();
        return instance;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tab, container, false);
        frgTabTablelayout = (TabLayout) view.findViewById(R.id.frg_tab_tablelayout);
        frgTabViewpager = (ViewPager) view.findViewById(R.id.frg_tab_viewpager);

        // The first adapter is built without the flag that successResponse passes.
        adapter = new PostFragmentAdapter(getChildFragmentManager(), getContext());
        frgTabViewpager.setAdapter(adapter);
        frgTabTablelayout.setupWithViewPager(frgTabViewpager);
        service = new PassenService(this);

        // False on a fresh start, so the first onResume loads the posts.
        runningLoaded =(savedInstanceState != null && savedInstanceState.getBoolean("running_loaded"));
        // Without this, onCreateOptionsMenu is never called for this fragment.
        setHasOptionsMenu(true);
        mHandler = new Handler(getActivity().getMainLooper());
        return view;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.activity_menu_indicator, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_help) {
            // Returning true marks the help item as handled here.
            NavigationUtils.startActivity(getActivity(), IndicatorTourActivity.class);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        ((CanSetTitle) getActivity()).setCustomTitle(getTitle());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on each resume and may show the rationale dialog or the system request.
        checkPermissions(false);
        if (!runningLoaded)
            task = service.getInProgressPosts(responseCallBack);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_WRITE_CALENDAR: {
                // Only the first result is read, and only when the array is non-empty, because an
                // interrupted request gives an empty array.
                if (grantResults.length > 0) {
                    int status = grantResults[0];
                }
            }
            case PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION:
                if (grantResults.length > 0) {
                    int status = grantResults[0];
                }
                break;

        }
    }


    @Override
    public void onPause() {
        // Cancels the request so its callback does not arrive after the pause; runningLoaded stays
        // false, so the next onResume asks again.
        if (task != null) task.cancel(true);
        task = null;
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Lets a recreated fragment skip reloading posts it already has.
        outState.putBoolean("running_loaded", runningLoaded);
        super.onSaveInstanceState(outState);
    }

    @Override
    public String getTitle() {
        return getString(R.string.my_rollins);
    }

    // Returns 0 if granted or not asked, -2 if the rationale dialog was shown, -1 otherwise
    private int checkPermissions(final boolean fromDialog) {
        // Once no_ask_calendar is stored, the method returns 0 without checking the permission at
        // all.
        if (PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("no_ask_calendar", false))
            return 0;
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            // The dialog appears only when the system asks for a rationale and the call did not
            // come from the dialog itself. Example: after one denial the rationale is due, so the
            // call shows the dialog and returns -2; pressing accept calls again with true, which
            // sends the request and returns -1.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_CALENDAR) && !fromDialog) {
                new AlertDialog.Builder(getContext()).setTitle(R.string.calendar_permission_title).setMessage(R.string.calendar_permission_desc).setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The call from the dialog sends the system request. The flag is then
                        // stored, and every later call returns 0 without asking.
                        if (checkPermissions(true) == -1) {
                            PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean("no_ask_calendar", true).apply();
                        }
                    }
                }).show();
                return -2;
            } else {
                // Write and read calendar access are asked for together under the one request
                // code.
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR}, PERMISSIONS_REQUEST_WRITE_CALENDAR);
            }
            return -1;
        }
        return 0;
    }

    // Returns 0 if granted, -2 if the rationale dialog was shown, -1 if the permission was requested
    private int checkLocationPermissions(final boolean fromDialog) {

        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Same flow as the calendar check, but with no stored flag, so the dialog can appear
            // again on any later call while the system wants a rationale.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) && !fromDialog) {
                new AlertDialog.Builder(getContext()).setTitle(R.string.location_permission_title).setMessage(R.string.location_permission_desc).setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The return value is ignored here, so nothing is stored after accepting.
                        checkLocationPermissions(true);
                    }
                }).show();
                return -2;
            } else {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
            }
            return -1;
        }
        return 0;
    }

    @Override
    public void responseError(String message, Object object) {
        // Clearing task stops onPause from cancelling a request that has already ended;
        // runningLoaded stays false, so the next resume retries.
        task = null;
        // The host activity handles the error when it can; otherwise MessageUtils shows it.
        if (getActivity() instanceof InternetErrorInterface) {
            ((InternetErrorInterface) getActivity()).responseError(message, object);
        } else {
            MessageUtils.showErrorMessage(getContext(), message, object);
        }
    }
}
