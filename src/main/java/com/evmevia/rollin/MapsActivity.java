/*
 * Shows one route's price range on a slider and lets the user pick a luggage size and a price
 * inside that range. It loads matching posts: rooms when the user is a captain, rollins otherwise.
 * It then either returns the chosen route and price to a caller that started it for a result, or
 * saves a new post and moves on to the share screen. When preferences hold no birth date, a form
 * for birth date and document is shown instead of the publish view. That form must be validated
 * and saved before publishing is offered. The list request (task) and the save request (saveTask)
 * are shared by all callbacks.
 */
package com.evmevia.rollin;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evmevia.rollin.adapters.RollinAdapter;
import com.evmevia.rollin.adapters.RoomAdapter;
import com.evmevia.rollin.interfaces.AutoSearchListener;
import com.evmevia.rollin.interfaces.Cancelable;
import com.evmevia.rollin.interfaces.CreateRollinListener;
import com.evmevia.rollin.interfaces.CreateRoomListener;
import com.evmevia.rollin.interfaces.HasProgressIndicator;
import com.evmevia.rollin.interfaces.InternetErrorInterface;
import com.evmevia.rollin.interfaces.MessageHandler;
import com.evmevia.rollin.interfaces.RollinClickListener;
import com.evmevia.rollin.interfaces.RoomActionListener;
import com.evmevia.rollin.interfaces.RoomsRollinResponse;
import com.evmevia.rollin.interfaces.SimpleRollinResponse;
import com.evmevia.rollin.interfaces.TravelsRollinResponse;
import com.evmevia.rollin.models.Rollin;
import com.evmevia.rollin.models.Room;
import com.evmevia.rollin.models.others.ExtraInfo;
import com.evmevia.rollin.services.PassenService;
import com.evmevia.rollin.services.RoomService;
import com.evmevia.rollin.services.TravelService;
import com.evmevia.rollin.utils.MessageUtils;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.mobsandgeeks.saripaar.Rule;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class MapsActivity extends AppCompatActivity implements
        InternetErrorInterface,
        RollinClickListener,
        AutoSearchListener,
        CreateRoomListener,
        CreateRollinListener,
        DatePickerDialog.OnDateSetListener,
        Validator.ValidationListener,
        RoomActionListener {

    /**
     * The pattern has no currency sign, so "$" and " COP" are literal prefix and suffix text
     * around a grouped integer. With the default locale's grouping separator a comma, 50000 shows
     * as "$50,000 COP".
     */
    private final NumberFormat currencyFormat = new DecimalFormat("$###,### COP");

    private HasProgressIndicator progressIndicator;

    /**
     * Route details decoded from the "extra_info" JSON in onCreate and re-encoded in
     * onSaveInstanceState. Its earn and deltaPrice define the slider range, and cityRouteId and
     * the city names go into saves, results and analytics.
     */
    private ExtraInfo model;
    /**
     * Stays empty until one of the three bag buttons is tapped. The current value goes into
     * saveTravel and onRoomClick as it stands.
     */
    private String luggageRules;

    /**
     * tripDate and filterDate through cityToId are copied from intent extras on every onCreate.
     * seatCount is parsed with Integer.parseInt wherever it is sent to a service, so a missing or
     * non-numeric extra throws there.
     */
    private String tripDate;
    private String filterDate;
    private String seatCount;
    private String cityFromId;
    private String cityToId;
    /**
     * Price picked on the slider, in the same unit as model.earn. The seek bar listener keeps it
     * equal to priceMin plus 1000 per step, and it is kept across recreation through the
     * "custom_earn" key.
     */
    private int customEarn;

    /**
     * Only one of these two is visible at a time: the publish controls, or the personal-data form
     * that must be completed first.
     */
    LinearLayout publishView;
    LinearLayout updateDataView;

    private RoomService roomService;

    private RollinAdapter adapter;
    private RoomAdapter roomAdapter;
    private TravelService service;
    /**
     * The list request in flight, cancelled before a new one is started. responseCallBack sets it
     * back to null when rollins arrive.
     */
    private Cancelable task;

    // for update data view
    @NotEmpty(messageResId = R.string.field_empty)
    private TextInputEditText frgUpdateUserBirthDate;

    /**
     * The NotEmpty annotations on these two fields are what the Saripaar validator checks when
     * save is tapped.
     */
    @NotEmpty(messageResId = R.string.field_empty)
    private TextInputEditText frgUpdateUserDocument;

    private Button frgBtnSave;
    /**
     * Holds whichever save is running, the profile save or the rollin/room save, so onStop can
     * cancel it.
     */
    private Cancelable saveTask;
    private PassenService passenService;
    private MessageHandler messageHandler;
    /**
     * Birth date in yyyy-MM-dd form, set only by onDateSet. It is sent to editPublishProfile and
     * written to preferences once that save succeeds.
     */
    private String birthDate;

    private SeekBar mapSeekBar;
    private TextView mapTxPrice;
    /**
     * True only when the "role" extra equals "CAPTAIN". It chooses the layout, the bag buttons,
     * the list that is loaded and the save path.
     */
    private Boolean isCaptain;
    private TravelService travelService;
    /**
     * Static, so all instances share it. Each onCreate reassigns it before any save callback can
     * log with it.
     */
    private static FirebaseAnalytics firebaseAnalytics;
    private Validator validator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);

        // for loading
        frgRollinLoadingContainer = findViewById(R.id.publish_rollin_loading_container);
        frgRollinLoadingTx = findViewById(R.id.publish_rollin_loading_tx);
        frgRollinLoadingPgr = findViewById(R.id.publish_rollin_loading_pgr);
        frgRollinListRecycler = (RecyclerView) findViewById(R.id.publish_rollin_list_recycler);
        frgRollinRecyclerLoading = (ProgressBar)findViewById(R.id.publish_rollin_recycler_loading);

        mapTxPrice = findViewById(R.id.map_tx_price);
        mapSeekBar = findViewById(R.id.map_seek_bar);
        // rellanes publicacion
        RelativeLayout captainPublishView = (RelativeLayout)findViewById(R.id.publish_view1);
        RelativeLayout partenerPublishView = (RelativeLayout)findViewById(R.id.publish_view2);
        isCaptain = false;

        // Receive extra info details
        if (savedInstanceState == null) {
            // On a first launch the route comes from the intent. customEarn then defaults to
            // model.earn truncated to int when the caller passed no custom price.
            model = new Gson().fromJson(getIntent().getStringExtra("extra_info"), ExtraInfo.class);
            customEarn = getIntent().getIntExtra("custom_earn", (int) model.earn);
        }
        else {
            // On recreation the saved JSON and price replace the intent values, so the slider
            // position survives rotation.
            model = new Gson().fromJson(
                    savedInstanceState.getString("extra_info"),ExtraInfo.class);
            customEarn = savedInstanceState.getInt("custom_earn", (int) model.earn);
        }
        tripDate = getIntent().getStringExtra("trip_date");
        filterDate = getIntent().getStringExtra("filter_date");
        seatCount = getIntent().getStringExtra("seat_count");
        cityFromId = getIntent().getStringExtra("city_from_id");
        cityToId = getIntent().getStringExtra("city_to_id");
        // The role extra must be present: equals is called on it directly.
        String userRole = getIntent().getStringExtra("role");
        if (userRole.equals("CAPTAIN")) isCaptain = true;

        // The allowed range is earn plus or minus deltaPrice percent, rounded inward to whole
        // thousands. With earn 45500 and deltaPrice 10: delta 4550, priceMin ceil(40.95)*1000 =
        // 41000, priceMax floor(50.05)*1000 = 50000.
        float deltaPrice = model.deltaPrice/100.0f * model.earn;
        double priceMin = Math.ceil((model.earn - deltaPrice)/1000.0f) * 1000;
        double priceMax = Math.floor((model.earn + deltaPrice)/1000.0f) * 1000;
        // One seek bar step is 1000. The example above gives (50000 - 41000) / 1000 = 9 steps.
        int maxProgress = ((int)priceMax - (int)priceMin)/1000;
        mapSeekBar.setMax(maxProgress);
        // Integer division truncates toward zero. A customEarn of 45500 in that example starts at
        // step 4, yet the label shows 45500 until the thumb moves.
        int initialProgress = (customEarn - (int)priceMin)/1000;
        mapSeekBar.setProgress(initialProgress);
        mapTxPrice.setText(currencyFormat.format(customEarn));
        mapSeekBar.setOnSeekBarChangeListener(seekBarChange);
        // Empty means no luggage size picked yet.
        luggageRules = "";

        travelService = new TravelService(this);
        roomService = new RoomService(this);
        shareRooms = new ArrayList<>();
        shareRollins = new ArrayList<>();
        listTitle = (TextView)findViewById(R.id.publish_list_tv);
        // Captains see matching rooms through a RoomAdapter. The other branch shows matching
        // rollins through a RollinAdapter. Each branch binds its own bag buttons so the selection
        // methods below style the visible set.
        if (isCaptain){
            captainPublishView.setVisibility(View.VISIBLE);
            partenerPublishView.setVisibility(View.GONE);
            smBagBtn = (Button)findViewById(R.id.publish_sm_bag_captain);
            mdBagBtn = (Button)findViewById(R.id.publish_md_bag_captain);
            lgBagBtn = (Button)findViewById(R.id.publish_lg_bag_captain);
            listTitle.setText(R.string.matching_room_list);
            roomAdapter = new RoomAdapter(getApplicationContext(), new ArrayList<Room>(), this, this, this);
            // RecyclerView
            LinearLayoutManager roomListManager = new LinearLayoutManager(
                    getApplicationContext(),
                    LinearLayoutManager.VERTICAL,
                    false);
            frgRollinListRecycler.setLayoutManager(roomListManager);
            frgRollinListRecycler.setAdapter(roomAdapter);
            // The loading container stays visible and the list invisible until a response callback
            // swaps them.
            frgRollinLoadingContainer.setVisibility(View.VISIBLE);
            frgRollinListRecycler.setVisibility(View.INVISIBLE);
            frgRollinLoadingTx.setText(R.string.loading_rollins);
            frgRollinLoadingPgr.setVisibility(View.VISIBLE);
            if (task != null) task.cancel(true);
            // filterDate is passed as both ends of the date range. Results arrive in
            // roomResponseCallBack.
            task = roomService.list(cityFromId,cityToId,
                    Integer.parseInt(seatCount),filterDate, filterDate,null, false, roomResponseCallBack);
        }
        else {
            captainPublishView.setVisibility(View.GONE);
            partenerPublishView.setVisibility(View.VISIBLE);
            smBagBtn = (Button)findViewById(R.id.publish_sm_bag_partner);
            mdBagBtn = (Button)findViewById(R.id.publish_md_bag_partner);
            lgBagBtn = (Button)findViewById(R.id.publish_lg_bag_partner);
            service = new TravelService(this);
            listTitle.setText(R.string.matching_rollin_list);
            adapter = new RollinAdapter(getApplicationContext(), new ArrayList<Rollin>(), this, this);
            // RecyclerView
            LinearLayoutManager layoutManager = new LinearLayoutManager(
                    getApplicationContext(),
                    LinearLayoutManager.VERTICAL,
                    false);
            frgRollinListRecycler.setLayoutManager(layoutManager);
            frgRollinListRecycler.setAdapter(adapter);
            frgRollinLoadingContainer.setVisibility(View.VISIBLE);
            frgRollinListRecycler.setVisibility(View.INVISIBLE);
            frgRollinLoadingTx.setText(R.string.loading_rollins);
            frgRollinLoadingPgr.setVisibility(View.VISIBLE);
            if (task != null) task.cancel(true);
            // Same route, seats and single-day range as the room query, plus further service
            // flags. Results arrive in responseCallBack.
            task = service.list(cityFromId,cityToId,
                    Integer.parseInt(seatCount),false, filterDate, filterDate,null,true, 1, responseCallBack);
        }

        // for update data
        publishView = (LinearLayout)findViewById(R.id.publish_complete_view);
        updateDataView = (LinearLayout)findViewById(R.id.publish_form_update_data);
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());
        // This local, read from preferences, only decides which view to show. The birthDate field
        // is filled separately by the date picker.
        String birthDate = preferences.getString("birth_date", null);

        // Built before the branch so saveDataClick can validate whenever the form is shown.
        validator = new Validator(this);
        validator.setValidationListener(this);
        if (birthDate != null){
            publishView.setVisibility(View.VISIBLE);
            updateDataView.setVisibility(View.GONE);
        }
        else {
            // The form's views are looked up only in this branch. Otherwise they stay null, which
            // is why onStop and responseError check frgBtnSave for null.
            frgUpdateUserBirthDate = findViewById(R.id.publish_updatedata_iet_birth_date);
            frgUpdateUserDocument = findViewById(R.id.publish_updatedata_iet_document);
            frgBtnSave = findViewById(R.id.publish_update_data_btn_save);
            TextView frgUpdateUserIntroTv = findViewById(R.id.publish_updatedata_tv_intro);

            frgUpdateUserBirthDate.setOnClickListener(datePickerListener);
            frgBtnSave.setOnClickListener(saveDataClick);
            String userName = preferences.getString("first_name", "");
            String introMessage = getString(R.string.update_data);
            // The stored first name is prepended directly to the intro string resource.
            frgUpdateUserIntroTv.setText(userName+introMessage);
            passenService = new PassenService(this);

            publishView.setVisibility(View.GONE);
            updateDataView.setVisibility(View.VISIBLE);
        }
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    /**
     * Opens a date picker seeded with the date already typed in the field, or today when the field
     * is empty or unparsable.
     */
    private final View.OnClickListener datePickerListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Calendar c = Calendar.getInstance();
            // Check if text holds a date
            if (!frgUpdateUserBirthDate.getText().toString().isEmpty()) {
                Locale spanishLocale = Locale.getDefault();
                SimpleDateFormat sdf = new SimpleDateFormat("dd 'de' MMMM 'de' yyyy", spanishLocale);
                try {
                    java.util.Date parsedDate = sdf.parse(frgUpdateUserBirthDate.getText().toString());
                    c.setTime(parsedDate);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
            DatePickerDialog dialog = new DatePickerDialog(MapsActivity.this, MapsActivity.this, year, month, dayOfMonth);
            // Users must be at least 18 years old
            Calendar maxDate = Calendar.getInstance();
            int maxAge = 18;
            maxDate.add(Calendar.YEAR, -maxAge);
            dialog.getDatePicker().setMaxDate(maxDate.getTimeInMillis()); // setting the maximun date
            dialog.show();
        }
    };

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
        // Ignores calls where the picker is not on screen.
        if(!datePicker.isShown()) return;
        Locale spanishLocale = Locale.getDefault();
        // The field shows the long localized date, e.g. "05 de marzo de 1990" in a Spanish locale.
        SimpleDateFormat sdf = new SimpleDateFormat("dd 'de' MMMM 'de' yyyy", spanishLocale);
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, month);
        c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        String dateFormated = sdf.format(c.getTime());
        frgUpdateUserBirthDate.setText(dateFormated);

        // The same day is formatted again as yyyy-MM-dd for the service and preferences.
        sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, month);
        c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        dateFormated = sdf.format(c.getTime());
        birthDate = dateFormated;
    }

    private final View.OnClickListener saveDataClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Runs the NotEmpty checks on both fields. The result arrives in onValidationSucceeded
            // or onValidationFailed.
            validator.validate();
        }
    };

    @Override
    public void onValidationSucceeded() {
        // Despite its name, getExtraInfo sends the profile save.
        getExtraInfo();
    }

    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        // Each failing view shows the message of its first failed rule. Views with a tag are
        // skipped. EditTexts get an inline error, and any other view goes to messageHandler.
        for (ValidationError error : errors) {
            View view = error.getView();
            String message = error.getFailedRules().get(0).getMessage(this);
            if (view.getTag() == null) {
                if (view instanceof EditText) {
                    ((EditText) view).setError(message);
                } else {
                    messageHandler.showCustomMessage(message);
                }
            }
        }
    }

    private void getExtraInfo() {
        // The button stays disabled until onStop or responseError re-enables it.
        frgBtnSave.setEnabled(false); // prevent multiple save clicks
        Log.d("CD TAG Date", birthDate);
        Log.d("CD TAG Document", frgUpdateUserDocument.getText().toString());
        // Sends the document text and the yyyy-MM-dd birth date. modelSaved handles success and
        // responseError handles failure.
        saveTask = passenService.editPublishProfile(frgUpdateUserDocument.getText().toString(), birthDate, modelSaved);
    }

    /**
     * On success, birth_date is persisted so later launches skip the form, and the publish view
     * replaces the form right away.
     */
    private final SimpleRollinResponse modelSaved = new SimpleRollinResponse() {
        @Override
        public void successResponse() {
            Toast.makeText(MapsActivity.this, R.string.personal_information_saved, Toast.LENGTH_SHORT).show();
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MapsActivity.this);
            sharedPreferences.edit()
                    .putString("birth_date", birthDate).apply();
            publishView.setVisibility(View.VISIBLE);
            updateDataView.setVisibility(View.GONE);
        }
    };

    @Override
    protected void onStop() {
        // Cancels whichever save is running and re-enables the form button so the user can retry
        // on return.
        if (saveTask != null) saveTask.cancel(true);
        if (frgBtnSave != null) frgBtnSave.setEnabled(true);
        super.onStop();
    }

    /**
     * Recomputes priceMin exactly as onCreate does, then maps a step to a price. In the earlier
     * example step 4 gives 41000 + 4000 = 45000, and the label is updated on every change.
     */
    private final SeekBar.OnSeekBarChangeListener seekBarChange = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            float deltaPrice = model.deltaPrice/100.0f * model.earn;
            double priceMin = Math.ceil((model.earn - deltaPrice)/1000.0f) * 1000;
            customEarn = (int) priceMin + (progress*1000);
            String formattedPrice = currencyFormat.format(customEarn);
            mapTxPrice.setText(formattedPrice);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the route and chosen price are saved. The other fields are read from the intent
        // again in onCreate.
        outState.putString("extra_info", new Gson().toJson(model));
        outState.putInt("custom_earn", customEarn);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void responseError(final String reason, Object response) {
        if (frgBtnSave != null) frgBtnSave.setEnabled(true);
        switch (reason) {
            case "MAINTENANCE":
                // For MAINTENANCE the response is expected to be a JSONArray holding a title at
                // index 0 and a description at index 1. The resource strings remain if either is
                // missing.
                final JSONArray tempResponse = (JSONArray)response;
                String messageTitle = getString(R.string.maintenance_title);
                String messageDescription = getString(R.string.maintenance_description);
                try{
                    // we obtain maintenance details
                    messageTitle = tempResponse.getString(0);
                    messageDescription = tempResponse.getString(1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                new AlertDialog.Builder(this)
                        .setTitle(messageTitle)
                        .setMessage(messageDescription)
                        .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
                break;
            // The creation-limit message comes from resources only. The response is not read.
            case "ROLLIN_LIMIT":
                new AlertDialog.Builder(this)
                        .setMessage(R.string.rollin_creation_limit)
                        .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
                break;
            default:
                // Every other reason is handed to MessageUtils with the raw response.
                MessageUtils.showErrorMessage(this, reason, response);
                break;
        }
    }

    /**
     * Captains save an offer with the route id and chosen price through TravelService. Others save
     * a search through RoomService, using tripDate as both dates and no price.
     */
    private void saveTravel(){
        if (isCaptain){
            saveTask = travelService.save(luggageRules,null,cityFromId, cityToId, null,
                    0, tripDate, Integer.parseInt(seatCount), false, false,
                    String.valueOf(model.cityRouteId), customEarn, saveResponse);
        } else {
            saveTask = roomService.save(luggageRules, cityFromId, cityToId, null, tripDate, tripDate, Integer.parseInt(seatCount),
                    true, saveRoomResponse);
        }
    }

    /**
     * After an offer is saved, it logs "post_offering" and opens ShareActivity as type ROLLIN. The
     * flags clear the task, so Back does not return here.
     */
    private final SimpleRollinResponse saveResponse = new SimpleRollinResponse() {
        @Override
        public void successResponse() {
            Bundle params = new Bundle();
            params.putString("city_from", model.cityFromName);
            params.putString("city_to", model.cityToName);
            params.putString("rollin_date", tripDate);
            params.putString("seat_count", seatCount);
            firebaseAnalytics.logEvent("post_offering", params);
            Intent shareIntent = new Intent(MapsActivity.this, ShareActivity.class);
            shareIntent.putExtra("from_city", model.cityFromName);
            shareIntent.putExtra("from_city_id", cityFromId);
            shareIntent.putExtra("to_city", model.cityToName);
            shareIntent.putExtra("to_city_id", cityToId);
            shareIntent.putExtra("seats", seatCount);
            shareIntent.putExtra("type","ROLLIN");
            shareIntent.putExtra("filter_date",filterDate);
            shareIntent.putExtra("format_date",tripDate);
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(shareIntent);
        }
    };

    /**
     * Mirrors saveResponse for searches: it logs "post_searching" and opens ShareActivity as type
     * ROOM.
     */
    private final SimpleRollinResponse saveRoomResponse = new SimpleRollinResponse() {
        @Override
        public void successResponse() {
            Bundle params = new Bundle();
            params.putString("city_from", model.cityFromName);
            params.putString("city_to", model.cityToName);
            params.putString("rollin_date", tripDate);
            params.putString("seat_count", seatCount);
            firebaseAnalytics.logEvent("post_searching", params);
            Intent shareIntent = new Intent(MapsActivity.this, ShareActivity.class);
            shareIntent.putExtra("from_city", model.cityFromName);
            shareIntent.putExtra("from_city_id", cityFromId);
            shareIntent.putExtra("to_city", model.cityToName);
            shareIntent.putExtra("to_city_id", cityToId);
            shareIntent.putExtra("seats", seatCount);
            shareIntent.putExtra("type","ROOM");
            shareIntent.putExtra("filter_date",filterDate);
            shareIntent.putExtra("format_date",tripDate);
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(shareIntent);
        }
    };

    /**
     * Clears task so the next list request starts fresh. An empty list leaves the loading
     * container up with a no-match message. Otherwise the adapter gets the whole list, and only
     * unselected rollins are added to shareRollins.
     */
    private TravelsRollinResponse responseCallBack = new TravelsRollinResponse() {
        @Override
        public void successResponse(List<Rollin> list) {
            // We finish or task to further process
            task = null;
            String userName = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("first_name","");
            String titleFormatString = "";
            if (list.size() == 0){
                frgRollinLoadingTx.setText(R.string.not_matching_posts);
                frgRollinLoadingPgr.setVisibility(View.INVISIBLE);
                titleFormatString = userName + ", no encontramos viajes que coincidan con tu ruta.";
                listTitle.setText(titleFormatString);
            }
            else {
                adapter.clearItems();
                for (int i=0; i<list.size(); i++){
                    Rollin tempRollin = list.get(i);
                    if (!tempRollin.selected) shareRollins.add(tempRollin);
                }
                adapter.setItems(list);
                frgRollinLoadingContainer.setVisibility(View.INVISIBLE);
                frgRollinListRecycler.setVisibility(View.VISIBLE);
                int recordCount = list.size();
                // The count is the full list size, selected rollins included.
                titleFormatString = userName+", encontramos " + recordCount + " viajeros ofreciendo cupos en tu ruta y en fechas cercanas:";
                listTitle.setText(titleFormatString);
            }
        }
    };

    /**
     * Rooms not marked selected are appended to shareRooms, and that list, not the raw response,
     * is given to the adapter.
     */
    private RoomsRollinResponse roomResponseCallBack = new RoomsRollinResponse() {
        @Override
        public void successResponse(List<Room> list) {
            String userName = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("first_name","");
            String titleFormatString = "";
            if (list.size() == 0){
                frgRollinLoadingTx.setText(R.string.not_matching_posts);
                frgRollinLoadingPgr.setVisibility(View.INVISIBLE);
                titleFormatString = userName + ", no encontramos viajes que coincidan con tu ruta.";
                listTitle.setText(titleFormatString);
            }
            else {
                roomAdapter.clearItems();
                for (int i=0; i<list.size(); i++){
                    Room tempRoom = list.get(i);
                    if (!tempRoom.selected) shareRooms.add(tempRoom);
                }
                roomAdapter.setItems(shareRooms);
                frgRollinLoadingContainer.setVisibility(View.INVISIBLE);
                frgRollinListRecycler.setVisibility(View.VISIBLE);
                int recordCount = list.size();
                // The title counts every returned room, even the selected ones the adapter does
                // not show.
                titleFormatString = userName+", encontramos " + recordCount + " viajeros buscando cupos en tu ruta y en fechas cercanas:";
                listTitle.setText(titleFormatString);
            }
        }
    };

    @Override
    public void onRollinClick(Rollin rollin) {
        // Show detail of rollin
        Intent rollinIntent = new Intent(this, RollinActivity.class);
        rollinIntent.putExtra("rolli", new Gson().toJson(rollin));
        rollinIntent.putExtra("option",1);
        startActivity(rollinIntent, ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle());
    }

    /**
     * Each bag method stores its luggage text and colours its own button in the primary colour.
     * The other two buttons are greyed, so exactly one looks selected.
     */
    public void smBagSelected(View view) {
        luggageRules = getString(R.string.publish_luggage_sm);
        smBagBtn.setTextColor(getColor(R.color.colorPrimary));
        smBagBtn.setCompoundDrawableTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));
        mdBagBtn.setTextColor(getColor(R.color.dark_gray));
        lgBagBtn.setTextColor(getColor(R.color.dark_gray));
        mdBagBtn.setCompoundDrawableTintList(ColorStateList.valueOf(getResources().getColor(R.color.dark_gray)));
        lgBagBtn.setCompoundDrawableTintList(ColorStateList.valueOf(getResources().getColor(R.color.dark_gray)));
    }

    public void mdBagSelected(View view) {
        luggageRules = getString(R.string.publish_luggage_md);
        mdBagBtn.setTextColor(getColor(R.color.colorPrimary));
        mdBagBtn.setCompoundDrawableTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));
        smBagBtn.setTextColor(getColor(R.color.dark_gray));
        lgBagBtn.setTextColor(getColor(R.color.dark_gray));
        smBagBtn.setCompoundDrawableTintList(ColorStateList.valueOf(getResources().getColor(R.color.dark_gray)));
        lgBagBtn.setCompoundDrawableTintList(ColorStateList.valueOf(getResources().getColor(R.color.dark_gray)));
    }

    public void lgBagSelected(View view) {
        luggageRules = getString(R.string.publish_luggage_lg);
        lgBagBtn.setTextColor(getColor(R.color.colorPrimary));
        lgBagBtn.setCompoundDrawableTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));
        smBagBtn.setTextColor(getColor(R.color.dark_gray));
        mdBagBtn.setTextColor(getColor(R.color.dark_gray));
        smBagBtn.setCompoundDrawableTintList(ColorStateList.valueOf(getResources().getColor(R.color.dark_gray)));
        mdBagBtn.setCompoundDrawableTintList(ColorStateList.valueOf(getResources().getColor(R.color.dark_gray)));
    }

    /**
     * Callers that used startActivityForResult get the route id and chosen price back, and nothing
     * is saved here. Otherwise the post is saved directly.
     */
    public void publishEvent(View view) {
        // Started for a result (CreateRollinFragment): the form saves itself with route and price.
        if (getCallingActivity() != null) {
            setResult(RESULT_OK, new Intent().putExtra("city_route_id", model.cityRouteId).putExtra("custom_earn", customEarn));
            finish();
            return;
        }
        saveTravel();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void createFrom(Rollin rollin, int selectedSeatCount) {
        Intent createRoomIntent = new Intent(this, FastTrackRoomActivity.class);
        createRoomIntent.putExtra("rollin", new Gson().toJson(rollin));
        createRoomIntent.putExtra("seat_selected",selectedSeatCount);
        startActivity(createRoomIntent, ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle());
    }

    @Override
    public void createFrom(Room room, int selectedSeatCount) {
        Intent createRollinIntent = new Intent(this, FastTrackRollinActivity.class);
        createRollinIntent.putExtra("room", new Gson().toJson(room));
        createRollinIntent.putExtra("selectedSeatCount", selectedSeatCount);
        startActivity(createRollinIntent, ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle());
    }

    /**
     * These views are assigned in onCreate before any callback can touch them.
     */
    private RecyclerView frgRollinListRecycler;
    private LinearLayout frgRollinLoadingContainer;
    private TextView frgRollinLoadingTx;
    private ProgressBar frgRollinLoadingPgr, frgRollinRecyclerLoading;
    private Button smBagBtn, mdBagBtn, lgBagBtn;
    private TextView listTitle;
    /**
     * Unselected items collected by the list callbacks. Each successful response appends to them,
     * and they are not cleared.
     */
    List<Rollin> shareRollins;
    List<Room> shareRooms;

    @Override
    public void onRoomClick(Room room) {
        Intent rollinIntent = new Intent(this, RoomActivity.class);
        rollinIntent.putExtra("room", new Gson().toJson(room));
        rollinIntent.putExtra("option",2);
        rollinIntent.putExtra("isfastrack", true);
        rollinIntent.putExtra("price", mapTxPrice.getText());
        rollinIntent.putExtra("earn", customEarn);
        rollinIntent.putExtra("luggage_rules", luggageRules);
        rollinIntent.putExtra("trip_date", tripDate);
        rollinIntent.putExtra("seat_count", seatCount);
        rollinIntent.putExtra("route_id", String.valueOf(model.cityRouteId));
        startActivity(rollinIntent, ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle());
    }

    @Override
    public void autoSearch() {
        // Not used on this screen
    }

    @Override
    public void accept(Room room) {
        // Not used on this screen
    }

    @Override
    public void reject(Room room) {
        // Not used on this screen
    }
}
