/*
 * Shows trip matches and a Facebook share button for a ride the user has just posted or requested,
 * with the mode taken from the "type" intent extra. In "ROLLIN" mode it loads matching rooms
 * through RoomService into a RoomAdapter. In "FASTRACK_REQUEST" mode it shows no list and makes no
 * request. In any other mode it loads matching rollins through TravelService into a RollinAdapter.
 * The `task` and `reloadMatches` fields link the lifecycle methods to the callbacks: onPause
 * cancels a pending request, and onResume re-issues it from the same intent extras.
 */
package com.evmevia.rollin;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evmevia.rollin.adapters.RollinAdapter;
import com.evmevia.rollin.adapters.RoomAdapter;
import com.evmevia.rollin.interfaces.AutoSearchListener;
import com.evmevia.rollin.interfaces.Cancelable;
import com.evmevia.rollin.interfaces.CreateRollinListener;
import com.evmevia.rollin.interfaces.CreateRoomListener;
import com.evmevia.rollin.interfaces.InternetErrorInterface;
import com.evmevia.rollin.interfaces.RollinClickListener;
import com.evmevia.rollin.interfaces.RoomActionListener;
import com.evmevia.rollin.interfaces.RoomsRollinResponse;
import com.evmevia.rollin.interfaces.TravelsRollinResponse;
import com.evmevia.rollin.models.Rollin;
import com.evmevia.rollin.models.Room;
import com.evmevia.rollin.services.RoomService;
import com.evmevia.rollin.services.TravelService;
import com.evmevia.rollin.utils.MessageUtils;
import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareButton;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * Item clicks, seat-selection "createFrom" calls and accept/reject actions come back from the
 * adapters through these interfaces, and request failures arrive through responseError.
 */
public class ShareActivity extends AppCompatActivity implements InternetErrorInterface, RollinClickListener, AutoSearchListener, CreateRoomListener, CreateRollinListener, RoomActionListener {

    private RecyclerView frgRollinListRecycler;
    private ProgressBar frgRollinRecyclerLoading;
    private ProgressBar frgRollinLoadingPgr;
    private TextView frgRollinLoadingTx;
    private LinearLayout frgRollinLoadingContainer;
    private TravelService service;
    private RoomService roomService;
    private RollinAdapter adapter;
    private RoomAdapter roomAdapter;
    /**
     * Holds the request still in flight, or null; both success callbacks and responseError reset
     * it, so non-null means a response is still pending.
     */
    private Cancelable task;
    /**
     * Set only by onPause, when it cancels a pending request, and cleared by onResume before it
     * re-issues that request.
     */
    private boolean reloadMatches;
    /**
     * Collects only the fetched rollins whose `selected` flag is false; nothing in this class
     * clears it.
     */
    List<Rollin> shareRollins;
    /**
     * Collects unselected rooms, and in ROLLIN mode this list, not the raw response, is what the
     * adapter displays.
     */
    List<Room> shareRooms;

    private final static int REQUEST_CODE_FAST_TRACK = 3433;
    private final static int REQUEST_CODE_REQUEST = 5687;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);

        frgRollinLoadingContainer = (LinearLayout) findViewById(R.id.share_rollin_loading_container);
        frgRollinLoadingTx = (TextView) findViewById(R.id.share_rollin_loading_tx);
        frgRollinLoadingPgr = (ProgressBar) findViewById(R.id.share_rollin_loading_pgr);

        frgRollinListRecycler = (RecyclerView) findViewById(R.id.share_rollin_list_recycler);
        frgRollinRecyclerLoading = (ProgressBar) findViewById(R.id.share_rollin_recycler_loading);

        // In both list modes "seats" must hold a decimal integer, because Integer.parseInt throws
        // NumberFormatException on anything else, such as an empty string.
        Intent intent = getIntent();
        String type = intent.getStringExtra("type");
        String seats = intent.getStringExtra("seats");
        String fromCity = intent.getStringExtra("from_city");
        String toCity = intent.getStringExtra("to_city");
        String from_id = intent.getStringExtra("from_city_id");
        String to_id = intent.getStringExtra("to_city_id");
        String formattedTime = intent.getStringExtra("format_date");
        String filterDate = intent.getStringExtra("filter_date");

        shareRooms = new ArrayList<>();
        shareRollins = new ArrayList<>();

        String shareMsg = "";

        TextView listTv = (TextView) findViewById(R.id.share_list_tv);

        service = new TravelService(this);

        // Picks one of three modes. The message passed to the share button depends on the branch
        // taken: one text offers seats and the other two ask for a seat.
        if (type.equals("ROLLIN")) {
            listTv.setText(R.string.matching_room_list);
            shareMsg = "Estoy ofreciendo " + seats + " cupo(s) para viajar " + fromCity + " - " + toCity + " el " + formattedTime + " en Rollin. ¿Estás buscando cupos? Ingresa al App y solicita los cupos que necesites.";

            roomService = new RoomService(this);
            // The activity is passed three times so the adapter can reach it as its click,
            // seat-selection and accept/reject listener.
            roomAdapter = new RoomAdapter(this.getApplicationContext(), new ArrayList<Room>(), this, this, this);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this.getApplicationContext(), LinearLayoutManager.VERTICAL, false);
            frgRollinListRecycler.setLayoutManager(linearLayoutManager);
            frgRollinListRecycler.setAdapter(roomAdapter);

            // The loading container covers the list until a callback fires. The list itself stays
            // INVISIBLE, not GONE, so it keeps its layout space.
            frgRollinLoadingContainer.setVisibility(View.VISIBLE);
            frgRollinListRecycler.setVisibility(View.INVISIBLE);
            frgRollinLoadingTx.setText(R.string.loading_rollins);
            frgRollinLoadingPgr.setVisibility(View.VISIBLE);

            if (task != null) {
                task.cancel(true);
            }

            // For example, seats "2" is sent as the integer 2. The same filterDate value fills
            // both date arguments, so the query covers that one date.
            task = roomService.matchList(from_id, to_id, Integer.parseInt(seats), filterDate, filterDate, false, 1, roomResponseCallBack);
        } else if (type.equals("FASTRACK_REQUEST")) {
            listTv.setText(R.string.share_fastrack_title);

            shareMsg = "Estoy buscando cupo para viajar " + fromCity + " - " + toCity + " el " + formattedTime + " en Rollin. ¿Tienes cupo en tu carro? Ingresa al App e invítame";

            // No request is made here, so `task` stays null and neither onPause nor onResume has
            // anything to cancel or reload in this mode.
            frgRollinLoadingContainer.setVisibility(View.INVISIBLE);
            frgRollinListRecycler.setVisibility(View.INVISIBLE);
            frgRollinLoadingPgr.setVisibility(View.INVISIBLE);
        } else {
            listTv.setText(R.string.matching_rollin_list);

            shareMsg = "Estoy buscando cupo para viajar " + fromCity + " - " + toCity + " el " + formattedTime + " en Rollin. ¿Tienes cupo en tu carro? Ingresa al App e invítame";

            adapter = new RollinAdapter(this.getApplicationContext(), new ArrayList<Rollin>(), this, this);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this.getApplicationContext(), LinearLayoutManager.VERTICAL, false);
            frgRollinListRecycler.setLayoutManager(linearLayoutManager);
            frgRollinListRecycler.setAdapter(adapter);

            frgRollinLoadingContainer.setVisibility(View.VISIBLE);
            frgRollinListRecycler.setVisibility(View.INVISIBLE);
            frgRollinLoadingTx.setText(R.string.loading_rollins);
            frgRollinLoadingPgr.setVisibility(View.VISIBLE);

            if (task != null) {
                task.cancel(true);
            }

            // The request runs once per activity instance. It is re-issued on resume if onPause
            // cancels it.
            task = service.matchList(from_id, to_id, Integer.parseInt(seats), filterDate, filterDate, false, true, 1, responseCallBack);
        }

        ShareButton shareButton = (ShareButton) findViewById(R.id.share_fb_btn);

        // The link content carries the mode-specific message as its quote and a fixed hashtag. The
        // ShareButton uses it whenever it is tapped, whether or not the match list has loaded.
        ShareLinkContent linkContent = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse("http://onelink.to/6ahnbh"))
                .setShareHashtag(new ShareHashtag.Builder()
                        .setHashtag("#Rollin")
                        .build())
                .setQuote(shareMsg)
                .build();

        shareButton.setShareContent(linkContent);
    }

    /**
     * Runs when the rollin match request succeeds; `task` is cleared first so onPause no longer
     * treats the request as pending.
     */
    private TravelsRollinResponse responseCallBack = new TravelsRollinResponse() {
        @Override
        public void successResponse(List<Rollin> items) {
            task = null;
            // When the list is empty, the loading container stays visible and its text becomes a
            // no-matches message, with the spinner hidden.
            if (items.size() == 0) {
                frgRollinLoadingTx.setText(R.string.not_matching_posts);
                frgRollinLoadingPgr.setVisibility(View.INVISIBLE);
            } else {
                // Any previous rows are cleared before new ones are set, so a reload after resume
                // replaces the list rather than appending to it.
                adapter.clearItems();
                for (int i = 0; i < items.size(); i++) {
                    Rollin rollin = items.get(i);
                    // Unselected rollins are copied into shareRollins, but the adapter below is
                    // given every item, selected or not.
                    if (!rollin.selected)
                        shareRollins.add(rollin);
                }
                adapter.setItems(items);

                frgRollinLoadingContainer.setVisibility(View.INVISIBLE);
                frgRollinListRecycler.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Runs when the room match request succeeds and follows the same empty/non-empty handling as
     * the rollin callback.
     */
    private RoomsRollinResponse roomResponseCallBack = new RoomsRollinResponse() {
        @Override
        public void successResponse(List<Room> items) {
            task = null;
            if (items.size() == 0) {
                frgRollinLoadingTx.setText(R.string.not_matching_posts);
                frgRollinLoadingPgr.setVisibility(View.INVISIBLE);
            } else {
                roomAdapter.clearItems();

                for (int i = 0; i < items.size(); i++) {
                    Room room = items.get(i);
                    // Only rooms whose `selected` flag is false are added. If all three of three
                    // rooms are selected, shareRooms stays empty and the list shows no rows.
                    if (!room.selected)
                        shareRooms.add(room);
                }
                roomAdapter.setItems(shareRooms);

                frgRollinLoadingContainer.setVisibility(View.INVISIBLE);
                frgRollinListRecycler.setVisibility(View.VISIBLE);
            }
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.share, menu);
        return true;
    }

    @Override
    public void onPause() {
        // Cancelling here stops the callbacks from touching views after the user leaves. The list
        // is requested again on resume.
        if (task != null) {
            task.cancel(true);
            // The flag is raised only when a request was actually cancelled, so a list that
            // already loaded is not fetched again on resume.
            reloadMatches = true;
        }
        task = null;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Extras are re-read from the launch intent, so the reload uses the same cities, seats and
        // date as onCreate.
        if (reloadMatches) {
            reloadMatches = false;
            Intent intent = getIntent();
            String type = intent.getStringExtra("type");
            String seats = intent.getStringExtra("seats");
            String from_id = intent.getStringExtra("from_city_id");
            String to_id = intent.getStringExtra("to_city_id");
            String filterDate = intent.getStringExtra("filter_date");
            // Comparing against the constant keeps these checks from throwing when the "type"
            // extra is missing.
            if ("ROLLIN".equals(type)) {
                task = roomService.matchList(from_id, to_id, Integer.parseInt(seats), filterDate, filterDate, false, 1, roomResponseCallBack);
            } else if (!"FASTRACK_REQUEST".equals(type)) {
                task = service.matchList(from_id, to_id, Integer.parseInt(seats), filterDate, filterDate, false, true, 1, responseCallBack);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.nav_accept) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("from_share", true);
            // NEW_TASK together with CLEAR_TASK clears the existing task, including this activity,
            // so pressing back from MainActivity does not return here.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRollinClick(Rollin rollin) {

        Intent intent = new Intent(this, RollinActivity.class);
        // The rollin is sent as a Gson JSON string under the key "rolli", and option 1 is passed
        // to RollinActivity.
        intent.putExtra("rolli", new Gson().toJson(rollin));
        intent.putExtra("option", 1);
        startActivity(intent, ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle());
    }

    @Override
    public void autoSearch() {
        //Do Nothing
    }

    @Override
    public void responseError(String error, Object response) {
        // Clearing `task` keeps onPause from scheduling a reload after a failure. The loading
        // container stays visible and now shows the error text.
        task = null;

        frgRollinLoadingTx.setText(R.string.frg_rollins_error);
        frgRollinLoadingPgr.setVisibility(View.INVISIBLE);

        MessageUtils.showErrorMessage(this.getApplicationContext(), error, response);
    }

    @Override
    public void createFrom(Rollin rollin, int seatSelected) {
        // Choosing seats on a rollin opens the room fast-track screen, with the rollin as JSON and
        // the seat count.
        Intent intent = new Intent(this, FastTrackRoomActivity.class);
        Gson gson = new Gson();
        intent.putExtra("rollin", gson.toJson(rollin));
        intent.putExtra("seat_selected", seatSelected);

        startActivity(intent, ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle());
    }

    @Override
    public void createFrom(Room room, int selectedSeatCount) {
        // The reverse pairing: a room with its selected seat count opens the rollin fast-track
        // screen.
        Intent intent = new Intent(this, FastTrackRollinActivity.class);

        Gson gson = new Gson();

        intent.putExtra("room", gson.toJson(room));
        intent.putExtra("selectedSeatCount", selectedSeatCount);

        startActivity(intent, ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle());
    }

    @Override
    public void accept(Room room) {
        //Do Nothing
    }

    @Override
    public void reject(Room room) {
        //Do Nothing
    }

    @Override
    public void onRoomClick(Room Room) {
        // Mirrors onRollinClick but uses the key "room" and option 2.
        Intent intent = new Intent(this, RoomActivity.class);
        intent.putExtra("room", new Gson().toJson(Room));
        intent.putExtra("option", 2);

        startActivity(intent, ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle());
    }
}
