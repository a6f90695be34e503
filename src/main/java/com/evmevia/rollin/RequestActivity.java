/*
 * Shows one ride request, read from JSON, as an image slider above a tabbed detail pager, and lets
 * the user act on it from the options menu. The int option picks the layout. With option 1 a
 * pending request can be cancelled through PassenService. With any other value it can be accepted
 * or rejected through RollerService. Each menu action shows a loading row and starts a service
 * call. On success a callback returns the request id and new status to the caller and closes the
 * screen. On error, responseError restores the seat row. The selected tab decides which images the
 * slider shows.
 */
package com.evmevia.rollin;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evmevia.rollin.adapters.ImageFragmentAdapter;
import com.evmevia.rollin.adapters.RequestFragmentAdapter;
import com.evmevia.rollin.interfaces.InternetErrorInterface;
import com.evmevia.rollin.interfaces.MessageHandler;
import com.evmevia.rollin.interfaces.SimpleRollinResponse;
import com.evmevia.rollin.models.Attachment;
import com.evmevia.rollin.models.RequestModel;
import com.evmevia.rollin.models.Roller;
import com.evmevia.rollin.models.Rolli;
import com.evmevia.rollin.models.VehicleInfo;
import com.evmevia.rollin.services.PassenService;
import com.evmevia.rollin.services.RollerService;
import com.evmevia.rollin.utils.DebugUtils;
import com.evmevia.rollin.views.Utils;
import com.google.gson.Gson;

import java.util.Collections;
import java.util.Locale;

import me.relex.circleindicator.CircleIndicator;

/**
 * Passes itself to the service constructors and registers itself as the tab listener, so error,
 * message and tab callbacks all land on this instance.
 */
public class RequestActivity extends AppCompatActivity implements MessageHandler, InternetErrorInterface, TabLayout.OnTabSelectedListener {

    private ViewPager requestDetailViewpager;
    private CircleIndicator requestDetailIndicator;
    private TabLayout requestDetailMasterTableyout;
    private ViewPager requestDetailMasterViewpager;
    private ImageFragmentAdapter imageAdapter;
    private RequestFragmentAdapter requestFragmentAdapter;
    private RequestModel request;
    private TextView requestDetailSeatDetail;
    private LinearLayout requestDetailLoadingContainer;
    private TextView requestDetailLoadingTx;
    private ProgressBar requestDetailLoadingPgr;
    private LinearLayout requestDetailSeatDetailContainer;
    private RollerService rollerService;
    /**
     * 1 gives the cancel menu, three image tabs and the "you ask" seat text. Any other value gives
     * accept/reject, one image tab and the other party's name. It defaults to 1 when the intent
     * has no "option" extra.
     */
    private int option;
    private PassenService passenService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request);
        requestDetailViewpager = findViewById(R.id.request_detail_viewpager_img);
        requestDetailIndicator = findViewById(R.id.request_detail_indicator);
        requestDetailMasterTableyout = findViewById(R.id.request_detail_master_tableyout);
        requestDetailMasterViewpager = findViewById(R.id.request_detail_master_viewpager);
        requestDetailSeatDetail = findViewById(R.id.request_detail_seat_detail);
        requestDetailLoadingContainer = findViewById(R.id.request_detail_loading_container);
        requestDetailLoadingTx = findViewById(R.id.request_detail_loading_tx);
        requestDetailLoadingPgr = findViewById(R.id.request_detail_loading_pgr);
        requestDetailSeatDetailContainer = findViewById(R.id.request_detail_seat_detail_container);
        Toolbar toolbar = findViewById(R.id.request_detail_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Utils.addStatusBarHeightPadding(this, toolbar);
        // A recreated activity, for example after rotation, reads the request and option it saved
        // in onSaveInstanceState rather than the intent, so both keep their values. On a fresh
        // start the intent must carry a "request" JSON extra, because the code below reads its
        // fields directly.
        if (savedInstanceState != null) {
            request = new Gson().fromJson(savedInstanceState.getString("request"), RequestModel.class);
            option = savedInstanceState.getInt("option");
        } else {
            request = new Gson().fromJson(getIntent().getStringExtra("request"), RequestModel.class);
            option = getIntent().getIntExtra("option", 1);
        }

        // The adapter receives option, so the tab set depends on it; setupWithViewPager then
        // builds the tabs from that adapter.
        requestFragmentAdapter = new RequestFragmentAdapter(getSupportFragmentManager(), this, option);
        requestDetailMasterViewpager.setAdapter(requestFragmentAdapter);
        requestDetailMasterTableyout.setupWithViewPager(requestDetailMasterViewpager);
        // At this point imageAdapter is still null, so any selection callback fired before
        // prepareImageSlider returns early in onTabSelected.
        requestDetailMasterTableyout.addOnTabSelectedListener(this);
        // Posting waits until the pager has been laid out. Called directly, getWidth would likely
        // still be 0 and the height would become 0.
        requestDetailViewpager.post(new Runnable() {
            @Override
            public void run() {
                setAspectRatio16x9(requestDetailViewpager);
            }
        });

        // The request must reach both adapters before prepareImageSlider, because that method
        // calls onTabSelected, which reads request.
        requestFragmentAdapter.setRequest(request);
        prepareImageSlider();

        // Chooses singular or plural text by seat_count. For example, option 2 with seat_count 3
        // fills the plural format with rolli.first_name and 3.
        if (option == 1) {
            if (request.seat_count == 1) {
                requestDetailSeatDetail.setText(getString(R.string.you_ask_one_seat_to_this_driver));
            } else {
                requestDetailSeatDetail.setText(String.format(Locale.US, getString(R.string.you_ask_seats_to_this_drive), request.seat_count));
            }
        } else {
            if (request.seat_count == 1) {
                requestDetailSeatDetail.setText(String.format(Locale.US, getString(R.string.name_you_receive_one_seat), request.rolli.first_name));
            } else {
                requestDetailSeatDetail.setText(String.format(Locale.US, getString(R.string.name_you_receive_seats), request.rolli.first_name, request.seat_count));
            }
        }
    }



    /**
     * Menu items appear only while status equals "PENDING". For any other status only the Up
     * button remains, so a settled request can't be acted on again.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        if (option == 1) {
            if (request.status.equals("PENDING")) {
                getMenuInflater().inflate(R.menu.activity_menu_remove, menu);
            }
        } else {
            if (request.status.equals("PENDING")) {
                getMenuInflater().inflate(R.menu.activity_menu_action, menu);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up closes the screen without setResult, so the caller gets no request_id or status
            // extras.
            case android.R.id.home:
                supportFinishAfterTransition();
                return true;
            case R.id.menu_accept:
                // Services are created on first use and reused for later taps.
                if (rollerService == null) rollerService = new RollerService(this);
                // The seat row is hidden and the loading row shown until a callback runs. Success
                // finishes the activity; failure restores the rows in responseError.
                requestDetailLoadingContainer.setVisibility(View.VISIBLE);
                requestDetailSeatDetailContainer.setVisibility(View.INVISIBLE);
                requestDetailLoadingTx.setText(R.string.accepting_request);
                rollerService.acceptRequest(request.id, acceptCallBack);
                return true;

            case R.id.menu_reject:
                if (rollerService == null) rollerService = new RollerService(this);
                requestDetailLoadingContainer.setVisibility(View.VISIBLE);
                requestDetailSeatDetailContainer.setVisibility(View.INVISIBLE);
                requestDetailLoadingTx.setText(R.string.rejecting_request);
                rollerService.rejectRequest(request.id, rejectCallBack);
                return true;

            case R.id.menu_remove:
                if (passenService == null) passenService = new PassenService(this);
                requestDetailLoadingContainer.setVisibility(View.VISIBLE);
                requestDetailSeatDetailContainer.setVisibility(View.INVISIBLE);
                requestDetailLoadingTx.setText(R.string.removing_request);
                passenService.cancelRequest(request.id, cancelCallBack);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Serialising the whole model to JSON lets onCreate rebuild it the same way it reads the
        // intent extra.
        outState.putString("request", new Gson().toJson(request));
        outState.putInt("option", option);
        super.onSaveInstanceState(outState);
    }

    /**
     * Sets the height to width × 9/16, truncated by the int cast. For example, a width of 1080
     * gives 607.5, stored as 607.
     */
    private void setAspectRatio16x9(View view) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        float hitghtPercent = 9f / 16f;
        layoutParams.height = (int) (view.getWidth() * hitghtPercent);
        view.setLayoutParams(layoutParams);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    private void prepareImageSlider() {
        imageAdapter = new ImageFragmentAdapter(getSupportFragmentManager());
        requestDetailViewpager.setAdapter(imageAdapter);
        requestDetailIndicator.setViewPager(requestDetailViewpager);
        imageAdapter.registerDataSetObserver(requestDetailIndicator.getDataSetObserver());
        // Fills the slider for the tab already selected, because selecting nothing new at startup
        // would leave it empty.
        onTabSelected(requestDetailMasterTableyout.getTabAt(requestDetailMasterTableyout.getSelectedTabPosition()));
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * The three callbacks differ only in toast text and status string ("ACCEPTED", "REJECTED",
     * "REMOVE"). Each returns RESULT_OK with request_id so the caller can update that entry.
     */
    private final SimpleRollinResponse acceptCallBack = new SimpleRollinResponse() {
        @Override
        public void successResponse() {
            Toast.makeText(RequestActivity.this, R.string.success_accept_request, Toast.LENGTH_LONG).show();
            Intent intent = new Intent();
            intent.putExtra("request_id", request.id);
            intent.putExtra("status", "ACCEPTED");
            setResult(RESULT_OK, intent);
            supportFinishAfterTransition();
        }
    };

    private final SimpleRollinResponse rejectCallBack = new SimpleRollinResponse() {
        @Override
        public void successResponse() {
            Toast.makeText(RequestActivity.this, R.string.success_reject_request, Toast.LENGTH_LONG).show();
            Intent intent = new Intent();
            intent.putExtra("request_id", request.id);
            intent.putExtra("status", "REJECTED");
            setResult(RESULT_OK, intent);
            supportFinishAfterTransition();
        }
    };

    private final SimpleRollinResponse cancelCallBack = new SimpleRollinResponse() {
        @Override
        public void successResponse() {
            Toast.makeText(RequestActivity.this, R.string.success_cancel_request, Toast.LENGTH_LONG).show();
            Intent intent = new Intent();
            intent.putExtra("request_id", request.id);
            intent.putExtra("status", "REMOVE");
            setResult(RESULT_OK, intent);
            supportFinishAfterTransition();
        }
    };

    /**
     * Undoes the loading state started in onOptionsItemSelected, so the menu can be used again.
     * Three known codes get a dialog whose button has an empty handler and only closes it. Any
     * other code shows DebugUtils.parseError text in a snackbar.
     */
    @Override
    public void responseError(String error, Object object) {
        requestDetailLoadingContainer.setVisibility(View.INVISIBLE);
        requestDetailSeatDetailContainer.setVisibility(View.VISIBLE);
        switch (error) {
            case "MISSING_ACCOUNT":
                new AlertDialog.Builder(this).setMessage(R.string.missing_account).setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
                break;
            case "ROOM_LOCKED":
                new AlertDialog.Builder(this).setMessage(R.string.request_received_room_locked).setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
                break;
            case "ROLLIN_LOCKED":
                new AlertDialog.Builder(this).setMessage(R.string.request_received_rollin_locked).setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
                break;
            default:
                Snackbar.make(findViewById(R.id.request_detail_coordinator), DebugUtils.parseError(error, object), Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Guards calls made before prepareImageSlider has created the adapter.
        if (imageAdapter == null) return;
        if (option == 1) {
            switch (tab.getPosition()) {
                case 0:
                    // Tab 0 shows the event image when the rollin has an event, otherwise the
                    // cityTo image, always as a single slide.
                    imageAdapter.setAttachments(Collections.singletonList(request.rollin.event != null ? request.rollin.event.image : request.rollin.cityTo.image));
                    break;
                case 1:
                    Roller roller = request.rollin.roller;
                    // An empty Attachment stands in for missing photos, so the slider and
                    // indicator show one page rather than none.
                    if (roller.profileImages == null || roller.profileImages.isEmpty()) {
                        imageAdapter.setAttachments(Collections.singletonList(new Attachment()));
                    } else {
                        imageAdapter.setAttachments(roller.profileImages);
                    }
                    break;
                case 2:
                    VehicleInfo vehicleInfo = request.rollin.roller.vehicle;
                    // Unlike roller in case 1, vehicle itself may be null here, and the check
                    // covers it before images is read.
                    if (vehicleInfo == null || vehicleInfo.images == null || vehicleInfo.images.isEmpty()) {
                        imageAdapter.setAttachments(Collections.singletonList(new Attachment()));
                    } else {
                        imageAdapter.setAttachments(vehicleInfo.images);
                    }
                    break;
            }
        } else {
            // Only tab 0 changes the slider in this mode; selecting any other tab leaves the
            // current images in place.
            if (tab.getPosition() == 0) {
                Rolli rolli = request.rolli;
                if (rolli.profileImages == null || rolli.profileImages.isEmpty()) {
                    imageAdapter.setAttachments(Collections.singletonList(new Attachment()));
                } else {
                    imageAdapter.setAttachments(rolli.profileImages);
                }
            }
        }
    }

    @Override
    public void showCustomMessage(String message) {
        // Shows any text the services hand over, on the same coordinator view that the error
        // snackbar uses.
        Snackbar.make(findViewById(R.id.request_detail_coordinator), message, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Only selection changes the slider, so unselect and reselect need no handling.
     */
    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }
}
