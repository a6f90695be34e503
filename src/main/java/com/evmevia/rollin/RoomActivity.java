/*
 * Shows one room's detail: an image slider above a tabbed pager, both built from a Room passed in
 * as JSON, plus an ask button and an options menu whose items depend on the option code and the
 * room's state. Tapping ask first checks default preferences for a stored birth date. With the
 * fast-track flag it confirms the price and posts a travel through TravelService; otherwise it
 * fetches extra travel info and opens FastTrackRollinActivity. Results from fast track, editing
 * and invitations come back through onActivityResult, which usually returns the room to the caller
 * as JSON and finishes.
 */
package com.evmevia.rollin;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.evmevia.rollin.adapters.ImageFragmentAdapter;
import com.evmevia.rollin.adapters.RoomFragmentAdapter;
import com.evmevia.rollin.fragments.home.SendInvitationDialogFragment;
import com.evmevia.rollin.interfaces.Cancelable;
import com.evmevia.rollin.interfaces.CreateRollinListener;
import com.evmevia.rollin.interfaces.ExtraInfoRollinResponse;
import com.evmevia.rollin.interfaces.InternetErrorInterface;
import com.evmevia.rollin.interfaces.MessageHandler;
import com.evmevia.rollin.interfaces.SimpleRollinResponse;
import com.evmevia.rollin.models.Attachment;
import com.evmevia.rollin.models.Rolli;
import com.evmevia.rollin.models.Room;
import com.evmevia.rollin.models.others.ExtraInfo;
import com.evmevia.rollin.services.TravelService;
import com.evmevia.rollin.utils.DebugUtils;
import com.evmevia.rollin.views.Utils;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;

import java.util.Collections;

import me.relex.circleindicator.CircleIndicator;

/**
 * Also serves as the room click and create listener for the invitation dialog, and as the tab
 * listener that swaps the slider images.
 */
public class RoomActivity extends AppCompatActivity implements MessageHandler,
        InternetErrorInterface, TabLayout.OnTabSelectedListener, CreateRollinListener {

    private CircleIndicator roomDetailIndicator;

    private ViewPager roomDetailViewpager;
    private ViewPager roomDetailMasterViewpager;
    private ImageFragmentAdapter imageAdapter;
    /**
     * Screen mode code from the launcher, 2 when the intent has none; 5 is the mode that gets the
     * edit or remove menus and leaves the slider untouched on the second tab.
     */
    private int option;
    private RoomFragmentAdapter roomFragmentAdapter;
    private TabLayout roomDetailMasterTableyout;

    /**
     * Rebuilt from JSON on every creation, replaced after a successful edit, and written back to
     * JSON in onSaveInstanceState and in every result intent.
     */
    private Room room;
    private TextView roomDetailDesc;
    /**
     * Request codes that onActivityResult switches on; any other code goes to the superclass.
     */
    private static final int REQUEST_CODE_INVITATION = 8342;
    private static final int REQUEST_CODE_UPDATE = 5878;
    /**
     * Static and reassigned in onCreate; saveResponse logs its analytics events through it, so it
     * must be set before a save can complete.
     */
    private static FirebaseAnalytics ourInstance;
    private boolean roomUpdate = false;

    /**
     * Trip fields copied as strings from the launching intent; they are read only by saveTravel on
     * the fast-track path.
     */
    private String luggageRules, seatCount, tripDate, cityRouteId;
    private static final int REQUEST_CODE_FAST_TRACK = 5843;

    /**
     * The earn extra, 0 when absent, passed unchanged to saveWithRoom.
     */
    private int customEarn;

    private Cancelable saveTask;

    /**
     * On a successful save, logs two analytics events, shows a toast and starts MainActivity with
     * from_fastrack_create.
     */
    private final SimpleRollinResponse saveResponse = new SimpleRollinResponse() {
        @Override
        public void successResponse() {
            ourInstance.logEvent("post_offering", null);
            ourInstance.logEvent("ride_requested", null);
            Toast.makeText(getApplicationContext(), "Invitación enviada exitosamente.", Toast.LENGTH_LONG).show();
            Intent intent = new Intent(RoomActivity.this, MainActivity.class);
            intent.putExtra("from_fastrack_create", true);
            // NEW_TASK together with CLEAR_TASK replaces the whole back stack, so back from
            // MainActivity does not return to this room.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    };

    private TravelService travelService;
    private Cancelable extraTask;
    /**
     * Written by getExtraInfo just before the request starts, because the asynchronous callback
     * has no other way to learn the seat count.
     */
    private int fastTrackSeatCount;
    /**
     * FastTrackRollinActivity is started for REQUEST_CODE_FAST_TRACK, with the seat count that
     * getExtraInfo was given.
     */
    private ExtraInfoRollinResponse extraInfoRollinResponse = new ExtraInfoRollinResponse() {
        @Override
        public void successResponse(ExtraInfo extraInfo) {
            Intent intent = new Intent(RoomActivity.this, FastTrackRollinActivity.class);
            // ExtraInfo is passed as a JSON string, and the room's tentative_end is sent as the
            // trip date.
            intent.putExtra("extra_info", new Gson().toJson(extraInfo));
            intent.putExtra("trip_date", room.tentative_end);
            intent.putExtra("seat_count", fastTrackSeatCount);
            intent.putExtra("city_from_id", room.cityFrom.id);
            intent.putExtra("city_to_id", room.cityTo.id);
            intent.putExtra("room_id", room.id);

            startActivityForResult(intent, REQUEST_CODE_FAST_TRACK);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_room);

        // Assigned before anything else so saveResponse never reads a null static instance.
        ourInstance = FirebaseAnalytics.getInstance(this);

        roomDetailViewpager = (ViewPager) findViewById(R.id.room_detail_viewpager_img);
        roomDetailIndicator = findViewById(R.id.room_detail_indicator);
        roomDetailMasterTableyout = (TabLayout) findViewById(R.id.room_detail_master_tableyout);
        roomDetailMasterViewpager = (ViewPager) findViewById(R.id.room_detail_master_viewpager);

        Toolbar toolbar = (Toolbar) findViewById(R.id.room_detail_toolbar);
        roomDetailDesc = (TextView) findViewById(R.id.room_detail_desc);

        setSupportActionBar(toolbar);

        // The action bar is non-null here because setSupportActionBar was called on the line
        // above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Utils.addStatusBarHeightPadding(this, toolbar);

        // Room and option come from the saved state on recreation. The fast-track flag, price and
        // trip fields are read from the launching intent in both cases.
        Boolean isFastTrack = false;
        String price = "";

        if (savedInstanceState != null) {

            room = new Gson().fromJson(savedInstanceState.getString("room"), Room.class);
            option = savedInstanceState.getInt("option");

        } else  {

            room = new Gson().fromJson(getIntent().getStringExtra("room"), Room.class);
            option = getIntent().getIntExtra("option", 2);

        }

        isFastTrack = getIntent().getBooleanExtra("isfastrack", false);
        price = getIntent().getStringExtra("price");
        luggageRules = getIntent().getStringExtra("luggage_rules");
        seatCount = getIntent().getStringExtra("seat_count");
        tripDate = getIntent().getStringExtra("trip_date");
        cityRouteId = getIntent().getStringExtra("route_id");
        customEarn = getIntent().getIntExtra("earn", 0);

        // The adapter gets option and room once; a later edit reaches it only through
        // setRoomUpdate in onActivityResult.
        roomFragmentAdapter = new RoomFragmentAdapter(getSupportFragmentManager(), this, option, room);
        roomDetailMasterViewpager.setAdapter(roomFragmentAdapter);
        roomDetailMasterTableyout.setupWithViewPager(roomDetailMasterViewpager);
        // Added after setupWithViewPager, so tab changes from then on swap the slider images
        // through onTabSelected.
        roomDetailMasterTableyout.addOnTabSelectedListener(this);

        // Posted so it runs after layout, when the pager has a real width; for example, a width of
        // 1080 px gives a height of 607 (1080 × 9/16 = 607.5, truncated by the int cast).
        roomDetailViewpager.post(new Runnable() {
            @Override
            public void run() {
                setAspectRatio16x9(roomDetailViewpager);
            }
        });

        // Must follow the tab setup, since it reads the selected tab to load the first images.
        prepareImageSlider();

        // The description view is shown only for a selected room.
        if(room.selected) {
            roomDetailDesc.setVisibility(View.VISIBLE);
        }

        travelService = new TravelService(this);
        Button askButton = (Button) findViewById(R.id.room_detail_ask_button);
        // isFastTrack and price are each assigned twice, so they are not effectively final; these
        // copies are, which lets the click listener capture them.
        Boolean isFT = isFastTrack;
        String thePrice = price;
        askButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                // Without a stored birth_date nothing is requested; instead the caller gets
                // RESULT_OK with show_update_profile and the screen finishes.
                String val = sharedPref.getString("birth_date", null);
                if (val != null) {
                    if (isFT) {
                        // The price string is shown exactly as it came in the intent extra.
                        String priceMessage = "¿Deseas invitar al partner con el precio de " + thePrice + " por cupo?";

                        AlertDialog dialog = new AlertDialog.Builder(RoomActivity.this)
                                .setTitle("Alerta").setMessage(priceMessage)
                                .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Accepting posts the travel straight away with the
                                        // intent's price and trip fields.
                                        saveTravel();
                                    }
                                })
                                .setNegativeButton("Ajustar Precio", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // "Ajustar Precio" goes back instead of saving, so nothing
                                        // is posted.
                                        onBackPressed(); }
                                }).create();

                        dialog.show();
                    } else {
                        // This path uses the room's own seat count, while the invitation dialog
                        // path through createFrom passes the seats the user chose.
                        getExtraInfo(room.seat_count);
                    }
                } else {
                    Intent i = new Intent();
                    setResult(RESULT_OK,i);
                    i.putExtra("show_update_profile", true);
                    supportFinishAfterTransition();
                }
            }
        });

        if(room.mine) {
            // The ask button is hidden when the room is the user's own.
            askButton.setVisibility(View.GONE);
        }



    }

    /**
     * Posts a travel tied to this room's cities and id, with the trip fields from the intent; the
     * response goes to saveResponse.
     */
    private void saveTravel() {
        // seatCount must be a numeric string; a null or non-numeric extra makes Integer.valueOf
        // throw NumberFormatException.
        Integer seats = Integer.valueOf(seatCount);

        saveTask = travelService.saveWithRoom(luggageRules, null, room.cityFrom.id, room.cityTo.id,
            null, 0, tripDate, seats, false, false, cityRouteId, customEarn, room.id, saveResponse);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Option 5 on an ACTIVE room gets edit (and remove while no seat is taken, seat_count ==
        // seat_left). Someone else's room gets invite until it is selected.
        if(option != 5 && !room.mine && !room.selected) {
            getMenuInflater().inflate(R.menu.activity_menu_invite, menu);
        } else if(option == 5) {

            if(room.status.equals("ACTIVE")) {

                // For example, seat_count 4 with seat_left 4 gives edit and remove, while
                // seat_left 3 gives edit only.
                if(room.seat_count == room.seat_left) {
                    getMenuInflater().inflate(R.menu.activity_menu_edit_and_remove, menu);
                }
                else {
                    getMenuInflater().inflate(R.menu.activity_menu_edit, menu);
                }

            }
        }
        // Returns true even when no menu was inflated; supportInvalidateOptionsMenu in
        // onActivityResult reruns this method, so a room that has just been selected loses the
        // invite item.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            // Up finishes with the shared-element transition rather than navigating to a parent
            // activity.
            case android.R.id.home:
                setUpdateResult();
                supportFinishAfterTransition();
                return true;
            case R.id.menu_edit:
                showEdit();
                // Unlike the other cases, edit breaks out to the superclass call instead of
                // returning true.
                break;
            case R.id.menu_invite:
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                String val = sharedPref.getString("birth_date", null);
                if (val != null) {
                    // The dialog reports back to this activity through onRoomClick or createFrom.
                    SendInvitationDialogFragment fragmentDialog = SendInvitationDialogFragment.getInstance(room);
                    fragmentDialog.setRoomClickListener(RoomActivity.this);
                    fragmentDialog.show(getSupportFragmentManager(), "DIALOG_INVITATION");
                } else {
                    Intent i = new Intent();
                    i.putExtra("show_update_profile", true);
                    setResult(RESULT_OK,i);
                    supportFinishAfterTransition();
                }
                return true;
            case R.id.menu_remove:
                // No removal happens here; the caller receives the room and option REMOVE and acts
                // on them.
                Intent i = new Intent();
                i.putExtra("room", new Gson().toJson(room));
                i.putExtra("option", "REMOVE");
                setResult(RESULT_OK,i);
                supportFinishAfterTransition();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void getExtraInfo(int seats) {
        // Both the ask button and createFrom route here; the seat count is kept until
        // extraInfoRollinResponse reads it.
        fastTrackSeatCount = seats;
        extraTask = travelService.getExtraTravelInformation(room.cityFrom.id, room.cityTo.id, extraInfoRollinResponse);
    }

    private void showEdit() {
        Intent intent = new Intent(this, EditRoomActivity.class);
        intent.putExtra("room", new Gson().toJson(room));
        // ActivityCompat starts the edit screen with a scene transition; the edited room comes
        // back as JSON under REQUEST_CODE_UPDATE.
        ActivityCompat.startActivityForResult(this, intent, REQUEST_CODE_UPDATE, ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == REQUEST_CODE_INVITATION) {
            if(resultCode == RESULT_OK) {
                Intent i = new Intent();
                i.putExtra("action", "success_invitation");
                i.putExtra("room", new Gson().toJson(room));
                setResult(RESULT_OK, i);
                supportFinishAfterTransition();
            }
        } else if(requestCode == REQUEST_CODE_FAST_TRACK) {
            if(resultCode == RESULT_OK) {
                Intent i = new Intent();
                // data is read without a null check, so a RESULT_OK from the fast-track screen
                // must carry an intent.
                boolean notify = data.getBooleanExtra("invitation_not", false);

                // invitation_not true means only the rollin was created; otherwise the room is
                // marked selected and the menu is rebuilt before the room is returned.
                if(notify) {
                    i.putExtra("action", "only_create_rollin");
                } else {
                    room.selected = true;
                    supportInvalidateOptionsMenu();
                    i.putExtra("action", "success_create_rollin_and_sent_invitation");
                }

                i.putExtra("room", new Gson().toJson(room));
                setResult(RESULT_OK, i);
                supportFinishAfterTransition();
            }
        } else if(requestCode == REQUEST_CODE_UPDATE) {
            if(resultCode == RESULT_OK) {
                // After an edit the screen stays open; the new room replaces the field and is
                // pushed to the tab adapter.
                roomUpdate = true;
                room = new Gson().fromJson(data.getStringExtra("room"), Room.class);
                roomFragmentAdapter.setRoomUpdate(room);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        setUpdateResult();
        super.onBackPressed();
    }

    @Override
    public void createFrom(Room room, int seatsSelected) {
        // The room argument is ignored; getExtraInfo and its callback use this activity's own room
        // for the cities and id.
        getExtraInfo(seatsSelected);
    }

    @Override
    public void onRoomClick(Room room) {
        // Returns the clicked room, which may differ from this one, with no action extra.
        Intent i = new Intent();
        i.putExtra("room", new Gson().toJson(room));
        setResult(RESULT_OK, i);
        supportFinishAfterTransition();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the possibly edited room and the option; the trip fields are read from the intent
        // again on recreation.
        outState.putString("room", new Gson().toJson(room));
        outState.putInt("option", option);
        super.onSaveInstanceState(outState);
    }

    private void setAspectRatio16x9(View view) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // Height is width times 9/16, truncated toward zero by the int cast.
        layoutParams.height = (int) (view.getWidth() * (9.0f / 16.0f));
        view.setLayoutParams(layoutParams);
    }

    private void prepareImageSlider() {
        imageAdapter = new ImageFragmentAdapter(getSupportFragmentManager());
        roomDetailViewpager.setAdapter(imageAdapter);
        roomDetailIndicator.setViewPager(roomDetailViewpager);
        // The indicator observes the adapter, so its dots follow changes in the attachment count.
        imageAdapter.registerDataSetObserver(roomDetailIndicator.getDataSetObserver());

        // Calls onTabSelected by hand so the slider is filled for the tab that is current at
        // creation.
        onTabSelected(roomDetailMasterTableyout.getTabAt(roomDetailMasterTableyout.getSelectedTabPosition()));
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void responseError(final String errorCode, final Object value) {

        // DebugUtils turns the code and value into the snackbar text shown on the coordinator.
        Snackbar.make(findViewById(R.id.room_detail_coordinator), DebugUtils.parseError(errorCode,value), Snackbar.LENGTH_LONG).show();

    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {

        // Skips calls that arrive before prepareImageSlider has created the adapter.
        if(imageAdapter != null) {

            switch (tab.getPosition()) {
                case 0:
                    // The first tab shows one image: the event's if the room has an event,
                    // otherwise the destination city's.
                    imageAdapter.setAttachments(Collections.singletonList(room.event != null ? room.event.image : room.cityTo.image));
                    break;

                case 1:

                    // On the second tab, outside option 5, the slider shows the rolli's profile
                    // images, or one empty Attachment as a placeholder when the list is null or
                    // empty; any other tab leaves the slider as it was.
                    if(option != 5) {
                        Rolli rolli = room.rolli;

                        if (rolli.profileImages == null || rolli.profileImages.isEmpty()) {
                            imageAdapter.setAttachments(Collections.singletonList(new Attachment()));

                        } else {
                            imageAdapter.setAttachments(rolli.profileImages);
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public void showCustomMessage(String customMessage) {
        // Shows the given text as a long snackbar on the coordinator.
        Snackbar.make(findViewById(R.id.room_detail_coordinator), customMessage
                        , Snackbar.LENGTH_LONG).show();
    }

    private void setUpdateResult() {

    }
}
