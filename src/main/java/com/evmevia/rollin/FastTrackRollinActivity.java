/*
 * Lets a user set a trip price within a band around a suggested earning, choose a luggage size and
 * seat count, and submit the trip through TravelService. onCreate reads an ExtraInfo JSON and
 * other trip fields from the launching intent, rounds the allowed price range to thousands and
 * maps it onto the seek bar's steps. The seek bar listener and the bag buttons write customEarn
 * and luggageRules, which saveTravel later sends. The result comes back either to saveResponse,
 * which opens MainActivity, or to responseError, which shows a dialog or snackbar; both clear the
 * saving flag.
 */
package com.evmevia.rollin;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evmevia.rollin.interfaces.Cancelable;
import com.evmevia.rollin.interfaces.InternetErrorInterface;
import com.evmevia.rollin.interfaces.SimpleRollinResponse;
import com.evmevia.rollin.models.others.ExtraInfo;
import com.evmevia.rollin.services.TravelService;
import com.evmevia.rollin.utils.MessageUtils;
import com.google.gson.Gson;
import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class FastTrackRollinActivity extends AppCompatActivity implements InternetErrorInterface {

    private TravelService travelService;

    private Button smBagBtn, mdBagBtn, lgBagBtn;
    private TextView mapTxPrice;

    private ProgressBar fastTrackRollinProgress;
    private MaterialBetterSpinner spnSeatCount;
    private SeekBar mapSeekBar;

    /**
     * Each handle is cancelled in onStop when non-null, which stops a pending request after the
     * screen is hidden.
     */
    private Cancelable saveTask, extraTask;

    /**
     * Set just before the save request and cleared on success, on error and in onStop, so repeated
     * taps on publish send only one request.
     */
    private boolean saving;

    private final int REQUEST_CODE_CHOOSE_EVENT = 3894,
            REQUEST_CODE_ACCEPT_MAP = 3895,
            REQUEST_CODE_PLACE_AUTOCOMPLETE = 3896;

    private String cityFromId,
            cityToId,
            tripDate,
            luggageRules,
            roomId,
            seatCount;

    /**
     * Price that will be submitted; starts from the intent or model.earn and afterwards only moves
     * in whole thousands from the band's minimum.
     */
    private int customEarn;

    private ExtraInfo model;


    /**
     * Formats prices for display, e.g. 52000 becomes "$52,000 COP", with the grouping separator
     * taken from the default locale.
     */
    private final NumberFormat currencyFormat = new DecimalFormat("$###,### COP");

    private final SimpleDateFormat dateFormatFrom = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()),
            dateFormatTo = new SimpleDateFormat("dd 'de' MMMM, yyyy, hh:mm aa", Locale.getDefault());

    private String filterDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fast_track_rollin);

        fastTrackRollinProgress = findViewById(R.id.fast_track_rollin_progress);
        smBagBtn = findViewById(R.id.fast_track_rollin_sm_bag);
        mdBagBtn = findViewById(R.id.fast_track_rollin_md_bag);
        lgBagBtn = findViewById(R.id.fast_track_rollin_lg_bag);
        mapTxPrice = findViewById(R.id.fast_track_rollin_tx_price);
        mapSeekBar = findViewById(R.id.fast_track_rollin_seek_bar);
        spnSeatCount = findViewById(R.id.fast_track_rollin_spn_seat_count);

        // Stays empty until a bag button is tapped; saveTravel sends whatever value it holds.
        luggageRules = "";

        // The "extra_info" extra must be present, since the lines below read model.earn and
        // model.deltaPrice without a null check.
        model = new Gson().fromJson(getIntent().getStringExtra("extra_info"), ExtraInfo.class);
        customEarn = getIntent().getIntExtra("custom_earn", (int) model.earn);
        tripDate = getIntent().getStringExtra("trip_date");
        seatCount = String.valueOf(getIntent().getIntExtra("seat_count", 1));
        cityFromId = getIntent().getStringExtra("city_from_id");
        cityToId = getIntent().getStringExtra("city_to_id");
        roomId = getIntent().getStringExtra("room_id");

        // Half-width of the price band, as deltaPrice percent of earn; e.g. earn 52300 with
        // deltaPrice 10 gives 5230.
        float maxPrice = (model.deltaPrice / 100f) * model.earn;

        // The minimum rounds up and the maximum rounds down to thousands so both ends stay inside
        // the band: 47070 becomes 48000 and 57530 becomes 57000.
        int minValue = (int) (Math.ceil((model.earn - maxPrice) / 1000f) * 1000),
            maxValue = (int) (Math.floor((model.earn + maxPrice) / 1000f) * 1000);

        // One seek bar step per 1000; the example band gives 9 steps, i.e. 10 positions from 48000
        // to 57000.
        int maxProgress = (maxValue - minValue) / 1000;

        mapSeekBar.setMax(maxProgress);
        // Integer division truncates, so a customEarn of 52300 puts the thumb at step 4 (52000)
        // while the text still shows 52300 until the bar is moved.
        mapSeekBar.setProgress((customEarn - minValue) / 1000);
        mapTxPrice.setText(currencyFormat.format(customEarn));

        mapSeekBar.setOnSeekBarChangeListener(seekBarChange);

        // A seat count of exactly "2" selects a different list of seat options from any other
        // value.
        if (seatCount.equals("2"))
            spnSeatCount.setAdapter(ArrayAdapter.createFromResource(this, R.array.seats_count_fastrack, android.R.layout.simple_dropdown_item_1line));
        else
            spnSeatCount.setAdapter(ArrayAdapter.createFromResource(this, R.array.seats_count_rollin, android.R.layout.simple_dropdown_item_1line));

        // saveTravel parses this text back into a number, so it must stay a plain integer.
        spnSeatCount.setText(seatCount);

        // The activity itself is passed in; it implements InternetErrorInterface, whose
        // responseError is defined below.
        travelService = new TravelService(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                supportFinishAfterTransition();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private final SeekBar.OnSeekBarChangeListener seekBarChange = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Recomputes the same minimum as onCreate; the two formulas must stay identical or
            // progress would map to a different price. With minimum 48000, progress 3 gives 51000.
            float maxPrice = (model.deltaPrice / 100f) * model.earn;

            int minValue = (int) (Math.ceil((model.earn - maxPrice) / 1000f) * 1000);

            customEarn = minValue + (progress * 1000);

            mapTxPrice.setText(currencyFormat.format(customEarn));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /**
     * Each bag handler stores its own luggage string and highlights its button in colorPrimary
     * while graying the other two, so only one size appears selected.
     */
    public void smBagSelected(View v) {
        luggageRules = getString(R.string.publish_luggage_sm);

        smBagBtn.setTextColor(getColor(R.color.colorPrimary));
        smBagBtn.setCompoundDrawableTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));

        mdBagBtn.setTextColor(getColor(R.color.dark_gray));
        lgBagBtn.setTextColor(getColor(R.color.dark_gray));

        mdBagBtn.setCompoundDrawableTintList(ColorStateList.valueOf(getResources().getColor(R.color.dark_gray)));
        lgBagBtn.setCompoundDrawableTintList(ColorStateList.valueOf(getResources().getColor(R.color.dark_gray)));
    }

    public void mdBagSelected(View v) {
        luggageRules = getString(R.string.publish_luggage_md);

        mdBagBtn.setTextColor(getColor(R.color.colorPrimary));
        mdBagBtn.setCompoundDrawableTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));

        smBagBtn.setTextColor(getColor(R.color.dark_gray));
        lgBagBtn.setTextColor(getColor(R.color.dark_gray));

        smBagBtn.setCompoundDrawableTintList(ColorStateList.valueOf(getResources().getColor(R.color.dark_gray)));
        lgBagBtn.setCompoundDrawableTintList(ColorStateList.valueOf(getResources().getColor(R.color.dark_gray)));
    }

    public void lgBagSelected(View v) {
        luggageRules = getString(R.string.publish_luggage_lg);

        lgBagBtn.setTextColor(getColor(R.color.colorPrimary));
        lgBagBtn.setCompoundDrawableTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));

        smBagBtn.setTextColor(getColor(R.color.dark_gray));
        mdBagBtn.setTextColor(getColor(R.color.dark_gray));

        smBagBtn.setCompoundDrawableTintList(ColorStateList.valueOf(getResources().getColor(R.color.dark_gray)));
        mdBagBtn.setCompoundDrawableTintList(ColorStateList.valueOf(getResources().getColor(R.color.dark_gray)));
    }

    /**
     * Entry point for the publish action; all checks and the request live in saveTravel.
     */
    public void publishEvent(View v) {
        saveTravel();
    }

    private void saveTravel() {
        // Ignores the call while a request is already running.
        if (saving)
            return;
        fastTrackRollinProgress.setVisibility(View.VISIBLE);

        // Integer.valueOf throws NumberFormatException if the spinner text is not an integer; that
        // happens before saving is set, so the flag is not left stuck.
        int seatCount = Integer.valueOf(String.valueOf(spnSeatCount.getText()));

        saving = true;
        // The chosen price goes in as customEarn and the route id as a string; the answer arrives
        // at saveResponse or at responseError.
        saveTask = travelService.saveWithRoom(luggageRules, null, cityFromId, cityToId, null, 0,
                tripDate, seatCount, false, false, String.valueOf(model.cityRouteId),
                customEarn, roomId, saveResponse);
    }

    /**
     * On success the flag and spinner are reset, a toast confirms, and MainActivity starts with
     * NEW_TASK and CLEAR_TASK, which removes this screen and the rest of the back stack.
     */
    private final SimpleRollinResponse saveResponse = new SimpleRollinResponse() {
        @Override
        public void successResponse() {
            saving = false;
            fastTrackRollinProgress.setVisibility(View.INVISIBLE);
            Toast.makeText(getApplicationContext(), "Invitación enviada exitosamente.", Toast.LENGTH_LONG).show();

            Intent newActivity = new Intent(FastTrackRollinActivity.this, MainActivity.class);
            newActivity.putExtra("from_fastrack_create", true);
            newActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(newActivity);
        }
    };

    @Override
    public void responseError(String requestName, Object error) {
        saving = false;
        fastTrackRollinProgress.setVisibility(View.INVISIBLE);
        switch (requestName) {
            case "INCOMPLETE_PROFILE":
                // Builds the dialog text from the error object through MessageUtils.
                CharSequence message = MessageUtils.getRollerMessages(error, this);

                new AlertDialog.Builder(this)
                        .setTitle(R.string.rollin_validation_status)
                        .setMessage(message)
                        .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .show();
                break;
            case "ROLLIN_LIMIT":
                new AlertDialog.Builder(this)
                        .setMessage(R.string.rollin_creation_limit)
                        .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                supportFinishAfterTransition();
                            }
                        })
                        .show();
                break;
            case "INVITATION_LIMIT":
                new AlertDialog.Builder(this)
                        .setMessage(R.string.rollin_success_but_invitation_creation_limit)
                        .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intentReturn = new Intent();
                                intentReturn.putExtra("invitation_not", true);
                                setResult(Activity.RESULT_OK, intentReturn);
                                supportFinishAfterTransition();
                            }
                        })
                        .show();
                break;
            default:
                // The coordinator layout is used as the snackbar's anchor view.
                View rootView = findViewById(R.id.fast_track_rollin_coordinator);
                Snackbar.make(rootView, error.toString(), Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    public void onStop() {
        if (saveTask != null)
            saveTask.cancel(true);
        if (extraTask != null)
            extraTask.cancel(true);
        saving = false;
        super.onStop();
    }
}
