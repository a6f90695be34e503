/*
 * Shows one invitation, passed in as JSON in the intent's "invitation" extra, with a tabbed detail
 * pager, an image slider above it and a line describing the seats. The int "option" decides which
 * side of the invitation is shown: it picks the seat text, the menu (remove versus accept and
 * reject, only while the status is "PENDING") and which images each tab puts in the slider. Menu
 * actions call the passenger or roller service with a callback. On success, the callback returns
 * the invitation id and its new status to the caller and closes the screen. Failures arrive
 * through responseError, which restores the detail view and shows a dialog or a general error
 * message.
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
import com.evmevia.rollin.adapters.InvitationFragmentAdapter;
import com.evmevia.rollin.interfaces.InternetErrorInterface;
import com.evmevia.rollin.interfaces.MessageHandler;
import com.evmevia.rollin.interfaces.SimpleRollinResponse;
import com.evmevia.rollin.models.Attachment;
import com.evmevia.rollin.models.InvitationModel;
import com.evmevia.rollin.services.PassenService;
import com.evmevia.rollin.services.RollerService;
import com.evmevia.rollin.utils.MessageUtils;
import com.evmevia.rollin.views.Utils;
import com.google.gson.Gson;

import java.util.Collections;
import java.util.Locale;

import me.relex.circleindicator.CircleIndicator;

public class InvitationActivity extends AppCompatActivity implements MessageHandler,InternetErrorInterface,TabLayout.OnTabSelectedListener {

    private ViewPager invitationDetailMasterViewpager;
    private TabLayout invitationDetailMasterTableyout;
    private ViewPager invitationDetailViewpager;
    private TextView invitationDetailSeatDetail;
    private LinearLayout invitationDetailLoadingContainer;
    private LinearLayout invitationDetailSeatDetailContainer;
    private TextView invitationDetailLoadingTx;
    private ProgressBar invitationDetailLoadingPgr;
    private CircleIndicator invitationDetailIndicator;
    private InvitationFragmentAdapter invitationFragmentAdapter;
    /**
     * Backs the image slider; stays null until prepareImageSlider runs, which onTabSelected checks
     * before touching it.
     */
    private ImageFragmentAdapter imageAdapter;

    private InvitationModel invitation;
    /**
     * With 2, the tabs, menu and seat text come from the room side; with 1, the seat text names
     * the invitation's roller; any other value, including the default 5 when the intent has no
     * extra, follows the non-2 paths everywhere.
     */
    private int option;

    /**
     * Both services are created lazily on the first menu action that needs them and then reused.
     */
    private PassenService passenService;
    private RollerService rollerService;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invitation);
        invitationDetailViewpager = (ViewPager) findViewById(R.id.invitation_detail_viewpager_img);
        invitationDetailIndicator = (CircleIndicator) findViewById(R.id.invitation_detail_indicator);
        invitationDetailMasterTableyout = (TabLayout) findViewById(R.id.invitation_detail_master_tableyout);
        invitationDetailMasterViewpager = (ViewPager) findViewById(R.id.invitation_detail_master_viewpager);
        invitationDetailSeatDetail = (TextView) findViewById(R.id.invitation_detail_seat_detail);

        invitationDetailLoadingContainer = (LinearLayout) findViewById(R.id.invitation_detail_loading_container);
        invitationDetailLoadingTx = (TextView) findViewById(R.id.invitation_detail_loading_tx);
        invitationDetailLoadingPgr = (ProgressBar) findViewById(R.id.invitation_detail_loading_pgr);
        invitationDetailSeatDetailContainer = (LinearLayout) findViewById(R.id.invitation_detail_seat_detail_container);


        Toolbar toolbar = (Toolbar) findViewById(R.id.invitation_detail_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Utils.addStatusBarHeightPadding(this,toolbar);

        // A recreated activity reads the JSON stored by onSaveInstanceState under the same keys,
        // so an invitation whose status was changed in memory is not re-read from the stale
        // intent.
        if(savedInstanceState != null) {
            invitation = new Gson().fromJson(savedInstanceState.getString("invitation"),InvitationModel.class);
            option = savedInstanceState.getInt("option");
        } else {
            invitation = new Gson().fromJson(getIntent().getStringExtra("invitation"),InvitationModel.class);
            option = getIntent().getIntExtra("option", 5);
        }

        invitationFragmentAdapter = new InvitationFragmentAdapter(getSupportFragmentManager(),this,option);
        invitationDetailMasterViewpager.setAdapter(invitationFragmentAdapter);
        invitationDetailMasterTableyout.setupWithViewPager(invitationDetailMasterViewpager);
        // The listener is added before the image adapter exists, so any selection event fired now
        // is ignored by the null check in onTabSelected; prepareImageSlider then loads the first
        // tab's images explicitly.
        invitationDetailMasterTableyout.addOnTabSelectedListener(this);
        // The width is zero until the first layout pass, so the height is set after layout; for
        // example, a width of 1080 gives 1080*9/16 = 607.5, truncated to 607 pixels.
        invitationDetailViewpager.post(new Runnable() {
            @Override
            public void run() {
                setAspectRatio16x9(invitationDetailViewpager);
            }
        });

        invitationFragmentAdapter.setInvitation(invitation);
        // Must run after setupWithViewPager and after invitation is set, since it immediately
        // fills the slider from the selected tab.
        prepareImageSlider();

        // The seat count picks between the singular and plural strings; the plural formats take
        // the name and the count in different argument orders for the two sides.
        if(option==1) {
            if(invitation.seat_count == 1) {
                invitationDetailSeatDetail.setText(String.format(getString(R.string.name_you_receive_invitation_one_seat),invitation.rollin.roller.first_name));
            } else {
                invitationDetailSeatDetail.setText(String.format(Locale.US, getString(R.string.name_you_receive_invitation_seats),invitation.rollin.roller.first_name, invitation.seat_count));
            }
        } else {
            if(invitation.seat_count == 1) {
                invitationDetailSeatDetail.setText(String.format(Locale.US, getString(R.string.you_sent_one_seat),invitation.room.rolli.first_name));
            } else {
                invitationDetailSeatDetail.setText(String.format(Locale.US, getString(R.string.you_sent_seats),invitation.seat_count,invitation.room.rolli.first_name));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Nothing is inflated once the invitation is no longer "PENDING", so the toolbar keeps
        // only the up arrow.
        if(option==2) {
            if(invitation.status.equals("PENDING")) {
                getMenuInflater().inflate(R.menu.activity_menu_remove, menu);
            }
        } else {
            if(invitation.status.equals("PENDING")) {
                getMenuInflater().inflate(R.menu.activity_menu_action, menu);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_accept:
                if(passenService == null) passenService = new PassenService(this);
                // Each action swaps the seat details for a progress message; the detail view comes
                // back only through responseError, because success closes the activity.
                invitationDetailLoadingContainer.setVisibility(View.VISIBLE);
                invitationDetailSeatDetailContainer.setVisibility(View.INVISIBLE);
                invitationDetailLoadingTx.setText(R.string.accepting_invitation);
                passenService.acceptInvitation(invitation.id,acceptCallBack);
                return true;
            case R.id.menu_reject:
                if(passenService == null) passenService = new PassenService(this);
                invitationDetailLoadingContainer.setVisibility(View.VISIBLE);
                invitationDetailSeatDetailContainer.setVisibility(View.INVISIBLE);
                invitationDetailLoadingTx.setText(R.string.rejecting_invitation);
                passenService.rejectInvitation(invitation.id,rejectCallBack);
                return true;
            case R.id.menu_remove:
                if(rollerService == null) rollerService = new RollerService(this);
                invitationDetailLoadingContainer.setVisibility(View.VISIBLE);
                invitationDetailSeatDetailContainer.setVisibility(View.INVISIBLE);
                invitationDetailLoadingTx.setText(R.string.removing_invitation);
                rollerService.cancelInvitation(invitation.id,cancelCallBack);
                return true;
            // The toolbar's up arrow closes the screen with its shared-element transition, setting
            // no result.
            case android.R.id.home:
                supportFinishAfterTransition();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saved as JSON because the model is not itself put into the bundle; onCreate parses it
        // back with Gson.
        outState.putString("invitation",new Gson().toJson(invitation));
        outState.putInt("option",option);
        super.onSaveInstanceState(outState);
    }

    /**
     * Keeps the existing layout params and changes only the height, so the width given by the
     * layout stays as it is.
     */
    private void setAspectRatio16x9(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = (int) (view.getWidth()*9.0f/16.0f);
        view.setLayoutParams(params);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Links the indicator to the slider and registers it as a data observer so its dots follow
     * each setAttachments call.
     */
    private void prepareImageSlider() {
        imageAdapter = new ImageFragmentAdapter(getSupportFragmentManager());
        invitationDetailViewpager.setAdapter(imageAdapter);
        invitationDetailIndicator.setViewPager(invitationDetailViewpager);
        imageAdapter.registerDataSetObserver(invitationDetailIndicator.getDataSetObserver());
        // Loads the images for whichever tab is already selected, because no selection event
        // reaches the listener with the adapter set.
        onTabSelected(invitationDetailMasterTableyout.getTabAt(invitationDetailMasterTableyout
                .getSelectedTabPosition()));
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Each success callback hands the caller an "invitation_id" and a "status" extra with
     * RESULT_OK, so the list that opened this screen can update that invitation without reloading
     * it.
     */
    private final SimpleRollinResponse acceptCallBack = new SimpleRollinResponse() {


        @Override
        public void successResponse() {
            Toast.makeText(InvitationActivity.this, R.string.success_accept_invitation, Toast.LENGTH_LONG).show();
            Intent data = new Intent();
            data.putExtra("invitation_id",invitation.id);
            data.putExtra("status","ACCEPTED");
            setResult(RESULT_OK,data);
            supportFinishAfterTransition();
        }
    };

    private final SimpleRollinResponse rejectCallBack = new SimpleRollinResponse() {


        @Override
        public void successResponse() {
            Toast.makeText(InvitationActivity.this, R.string.success_reject_invitation, Toast.LENGTH_LONG).show();
            Intent data = new Intent();
            data.putExtra("invitation_id",invitation.id);
            data.putExtra("status","REJECTED");
            setResult(RESULT_OK,data);
            supportFinishAfterTransition();
        }
    };

    private final SimpleRollinResponse cancelCallBack = new SimpleRollinResponse() {


        @Override
        public void successResponse() {
            Toast.makeText(InvitationActivity.this, R.string.success_cancel_invitation, Toast.LENGTH_LONG).show();
            Intent data = new Intent();
            data.putExtra("invitation_id",invitation.id);
            // Removal reports the status "REMOVE", unlike the past-tense values used by accept and
            // reject.
            data.putExtra("status","REMOVE");
            setResult(RESULT_OK,data);
            supportFinishAfterTransition();
        }
    };

    /**
     * Called for a failed service request with a code string; the loading overlay is hidden first
     * so the user can retry from the menu.
     */
    @Override
    public void responseError(String code, Object data) {
        invitationDetailLoadingContainer.setVisibility(View.INVISIBLE);
        invitationDetailSeatDetailContainer.setVisibility(View.VISIBLE);


        switch (code) {
            case "ROOM_LOCKED":
                // The three known lock and payment codes get a dialog whose button only dismisses
                // it; every other code goes to the shared error display with its data.
                new AlertDialog.Builder(this)
                        .setMessage(R.string.invitation_received_room_locked)
                        .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        })
                        .show();
                break;
            case "ROLLIN_LOCKED":
                new AlertDialog.Builder(this)
                        .setMessage(R.string.invitation_received_rollin_locked)
                        .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        })
                        .show();
                break;
            case "MISSING_PAYMENT_INFO":
                new AlertDialog.Builder(this)
                        .setMessage(R.string.missing_payment_info)
                        .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        })
                        .show();
                break;
            default:
                MessageUtils.showErrorMessage(this,code,data);
                break;
        }
    }

    @Override
    public void showCustomMessage(String message) {
        // Anchored to the coordinator layout so the snackbar sits inside this screen's layout.
        Snackbar.make(findViewById(R.id.invitation_detail_coordinator),message,Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Tab positions map to images that depend on option; positions without a case leave the
        // slider unchanged.
        if(imageAdapter != null) {
            if(option == 2) {
                switch (tab.getPosition()) {
                    case 0:
                        // event
                        imageAdapter.setAttachments(Collections.singletonList(invitation.room.event != null ? invitation.room.event.image : invitation.room.cityTo.image));
                        break;
                    case 1:
                        // rolli
                        if(invitation.room.rolli.profileImages != null && !invitation.room.rolli.profileImages.isEmpty()) {
                            imageAdapter.setAttachments(invitation.room.rolli.profileImages);
                        } else {
                            imageAdapter.setAttachments(Collections.singletonList(new Attachment()));
                        }
                        break;
                    case 2:
                        //city
                        imageAdapter.setAttachments(Collections.singletonList(invitation.rollin.event != null ? invitation.rollin.event.image : invitation.rollin.cityTo.image));
                        break;
                }
            } else {
                switch (tab.getPosition()) {
                    case 0:
                        // Roller
                        if(invitation.rollin.roller.profileImages != null && !invitation.rollin.roller.profileImages.isEmpty()) {
                            imageAdapter.setAttachments(invitation.rollin.roller.profileImages);
                        } else {
                            imageAdapter.setAttachments(Collections.singletonList(new Attachment()));
                        }
                        break;
                    case 1:
                        //city
                        imageAdapter.setAttachments(Collections.singletonList(
                                invitation.rollin.event != null? invitation.rollin.event.image:
                                        invitation.rollin.cityTo.image));
                        break;
                }
            }
        }
    }

    /**
     * The slider keeps whatever the last selected tab loaded, so leaving a tab needs no work.
     */
    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    /**
     * Selecting the same tab again would load the same images, so it is ignored.
     */
    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }
}
