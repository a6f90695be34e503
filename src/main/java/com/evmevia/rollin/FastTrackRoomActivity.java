/*
 * Shows a form that turns an existing rollin, received as JSON in the "rollin" extra, into a room
 * request. The cities and any event come prefilled from the rollin, and the user picks the seat
 * count, a description and start and end dates. Each date is picked in two steps: a date dialog,
 * then an hour dialog. fromPickerClicked and selectedYear/Month/Day carry the choice from
 * onDateSet to OnValueChanged. On save, Saripaar checks the annotated fields,
 * onValidationSucceeded checks the dates against the rollin's finish_date, and
 * RoomService.saveWithRollin sends the request. A success returns the rollin as RESULT_OK, and
 * server errors come back through responseError.
 */
package com.evmevia.rollin;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evmevia.rollin.fragments.HourPickerDialog;
import com.evmevia.rollin.interfaces.Cancelable;
import com.evmevia.rollin.interfaces.InternetErrorInterface;
import com.evmevia.rollin.interfaces.SimpleRollinResponse;
import com.evmevia.rollin.models.Rollin;
import com.evmevia.rollin.services.RoomService;
import com.evmevia.rollin.utils.MessageUtils;
import com.evmevia.rollin.utils.NavigationUtils;
import com.google.gson.Gson;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class FastTrackRoomActivity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener, HourPickerDialog.onValueChangedListener, InternetErrorInterface, Validator.ValidationListener {

    /**
     * Request code that lets onActivityResult tell the event chooser's result apart from other
     * results.
     */
    private final int REQUEST_CODE_CHOOSE_EVENT = 3894;
    /**
     * Handle of the pending save request, so onStop can cancel it.
     */
    private Cancelable saveTask;
    private ProgressBar fastTrackRoomProgress;
    private TextInputLayout fastTrackRoomTilCityFrom;
    private TextInputLayout fastTrackRoomTilCityTo;
    private TextInputLayout fastTrackRoomTilDesc;
    private TextInputLayout fastTrackRoomTilDateFrom;
    private TextInputLayout fastTrackRoomTilDateTo;
    private TextInputLayout fastTrackRoomTilEvent;
    private TextInputLayout fastTrackRoomTilSeatCount;

    private TextInputEditText fastTrackRoomAutoCityFrom;
    private TextInputEditText fastTrackRoomAutoCityTo;
    private EditText fastTrackRoomEtEvent;

    @NotEmpty(messageResId = R.string.field_empty)
    private TextInputEditText fastTrackRoomIetDateFrom;
    @NotEmpty(messageResId = R.string.field_empty)
    private TextInputEditText fastTrackRoomIetDateTo;
    private TextInputEditText fastTrackRoomIetDesc;

    @NotEmpty(messageResId = R.string.field_empty)
    private MaterialBetterSpinner fastTrackRoomSpnSeatCount;
    private Button fastTrackRoomBtnSave;

    private RoomService roomService;

    private Rollin rollin;
    /**
     * Seats already chosen for the rollin, 1 by default. It is the lowest seat count offered by
     * getPossibleSeats and is also sent with the save request.
     */
    private int seatSelected;
    private Validator validator;
    /**
     * Date from the date dialog, held until the hour dialog supplies the hour in OnValueChanged.
     */
    private int selectedYear, selectedMonth, selectedDay;
    /**
     * Server format in Locale.US, used to parse rollin.finish_date and, in this same pattern, to
     * format the dates that are sent.
     */
    private final SimpleDateFormat dateFormatFrom = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    /**
     * Display format in the device locale. The date fields hold text in this pattern and are
     * parsed back with it, so changing the pattern breaks every parse of those fields.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd 'de' MMMM, yyyy, hh:mm aa", Locale.getDefault());
    /**
     * True when the start field opened the date dialog. onDateSet and OnValueChanged use it to
     * choose which field to write.
     */
    private boolean fromPickerClicked = false;

    /**
     * Maps field names from server VALIDATION errors to the input views that should show them.
     */
    private HashMap<String, EditText> labels;

    /**
     * -1 means no event is chosen.
     */
    private int selectedEventId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fast_track_room);

        fastTrackRoomProgress = (ProgressBar) findViewById(R.id.fast_track_room_progress);
        fastTrackRoomTilCityFrom = (TextInputLayout) findViewById(R.id.fast_track_room_til_city_from);
        fastTrackRoomAutoCityFrom = (TextInputEditText) findViewById(R.id.fast_track_room_auto_city_from);
        fastTrackRoomTilCityTo = (TextInputLayout) findViewById(R.id.fast_track_room_til_city_to);
        fastTrackRoomAutoCityTo = (TextInputEditText) findViewById(R.id.fast_track_room_auto_city_to);
        fastTrackRoomTilDesc = (TextInputLayout) findViewById(R.id.fast_track_room_til_desc);
        fastTrackRoomIetDesc = (TextInputEditText) findViewById(R.id.fast_track_room_iet_desc);
        fastTrackRoomTilSeatCount = (TextInputLayout) findViewById(R.id.fast_track_room_til_seat_count);
        fastTrackRoomSpnSeatCount = (MaterialBetterSpinner) findViewById(R.id.fast_track_room_spn_seat_count);
        fastTrackRoomTilEvent = (TextInputLayout) findViewById(R.id.fast_track_room_til_event);
        fastTrackRoomEtEvent = (EditText) findViewById(R.id.fast_track_room_et_event);
        fastTrackRoomTilDateFrom = (TextInputLayout) findViewById(R.id.fast_track_room_til_date_from);
        fastTrackRoomIetDateFrom = (TextInputEditText) findViewById(R.id.fast_track_room_iet_date_from);
        fastTrackRoomTilDateTo = (TextInputLayout) findViewById(R.id.fast_track_room_til_date_to);
        fastTrackRoomIetDateTo = (TextInputEditText) findViewById(R.id.fast_track_room_iet_date_to);
        fastTrackRoomBtnSave = (Button) findViewById(R.id.fast_track_room_btn_save);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A saved bundle comes first, so a recreated activity keeps its own state instead of the
        // original intent extras.
        if (savedInstanceState != null) {
            rollin = new Gson().fromJson(savedInstanceState.getString("rollin"), Rollin.class);
            seatSelected = savedInstanceState.getInt("seat_selected", 1);
        } else {
            rollin = new Gson().fromJson(getIntent().getStringExtra("rollin"), Rollin.class);
            seatSelected = getIntent().getIntExtra("seat_selected", 1);
        }
        fastTrackRoomAutoCityFrom.setText(String.format("%s, %s", rollin.cityFrom.name, rollin.cityFrom.state.name));
        fastTrackRoomAutoCityTo.setText(String.format("%s, %s", rollin.cityTo.name, rollin.cityTo.state.name));

        if (rollin.event != null) {
            // The event id is held as a string on the model. Integer.parseInt throws
            // NumberFormatException if it is not numeric.
            selectedEventId = Integer.parseInt(rollin.event.id);
            fastTrackRoomEtEvent.setText(rollin.event.title);
        }

        fastTrackRoomIetDateFrom.setOnClickListener(datePickerListener);
        fastTrackRoomIetDateTo.setOnClickListener(datePickerListener); 

        // The seat choices run from seatSelected up to 2, and the current value is then shown as
        // the spinner text.
        fastTrackRoomSpnSeatCount.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, getPossibleSeats()));
        fastTrackRoomSpnSeatCount.setText(String.valueOf(seatSelected));

        fastTrackRoomEtEvent.setOnClickListener(chooseEvent);

        fastTrackRoomBtnSave.setOnClickListener(saveRoomClick);

        // Keys are the server's field names, and each value is the view that shows that field's
        // error in responseError.
        labels = new HashMap<>();
        labels.put("description", fastTrackRoomIetDesc);
        labels.put("city_from", fastTrackRoomAutoCityFrom);
        labels.put("city_to", fastTrackRoomAutoCityTo);
        labels.put("tentative_start", fastTrackRoomIetDateFrom);
        labels.put("tentative_end", fastTrackRoomIetDateTo);
        labels.put("seat_counts", fastTrackRoomSpnSeatCount);

        roomService = new RoomService(this);
        // validate() reports back through onValidationSucceeded or onValidationFailed on this
        // activity.
        validator = new Validator(this);
        validator.setValidationListener(this);

        // Reattach the listener to an hour picker restored after a configuration change
        HourPickerDialog hourPickerDialog = (HourPickerDialog) getSupportFragmentManager().findFragmentByTag("HOUR_PICKER");
        if (hourPickerDialog != null) {
            hourPickerDialog.setOnValueChangedListener(this);
        }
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

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The rollin is stored as JSON, the same form onCreate reads back.
        outState.putString("rollin", new Gson().toJson(rollin));
        outState.putInt("seat_selected", seatSelected);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_CHOOSE_EVENT:
                if (resultCode == RESULT_OK) {
                    // Uses -1, meaning no event, when the result carries no id.
                    selectedEventId = data.getIntExtra("event_id", -1);
                    fastTrackRoomEtEvent.setText(data.getStringExtra("event_title"));
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    private final View.OnClickListener saveRoomClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clears the old errors first, so only the messages from this validation run stay on
            // screen.
            NavigationUtils.hideKeyboard(FastTrackRoomActivity.this);
            cleanErrors();
            validator.validate();
        }
    };

    private final View.OnClickListener chooseEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(FastTrackRoomActivity.this, EventChooserActivity.class);
            // Sends the destination city's id, so the chooser can work with events for that city.
            intent.putExtra("city_id", rollin.cityTo.id);
            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(FastTrackRoomActivity.this);
            ActivityCompat.startActivityForResult(FastTrackRoomActivity.this, intent, REQUEST_CODE_CHOOSE_EVENT, options.toBundle());
        }
    };

    /**
     * Returns the start of the current hour. For example, 14:37:12 becomes 14:00:00.000 today.
     * Nothing in the body throws ParseException.
     */
    private long getMinDate() throws ParseException {
        Calendar rightNow = Calendar.getInstance();
        rightNow.set(Calendar.MINUTE, 0);
        rightNow.set(Calendar.SECOND, 0);
        rightNow.set(Calendar.MILLISECOND, 0);
        return rightNow.getTimeInMillis();
    }

    /**
     * Returns the last millisecond of the day of rollin.finish_date. For example, "2020-03-05
     * 08:00:00" gives 23:59:59.999 on that date. It throws ParseException if finish_date does not
     * match dateFormatFrom.
     */
    private long getMaxDate() throws ParseException {
        Calendar rightNow = Calendar.getInstance();
        Date parse = dateFormatFrom.parse(rollin.finish_date);
        rightNow.setTime(parse);
        rightNow.set(Calendar.HOUR_OF_DAY, 23);
        rightNow.set(Calendar.MINUTE, 59);
        rightNow.set(Calendar.SECOND, 59);
        rightNow.set(Calendar.MILLISECOND, 999);
        return rightNow.getTimeInMillis();
    }

    /**
     * Returns the last millisecond of the day 60 days from today. This is the latest end date the
     * picker allows.
     */
    private long getToMaxDate() {
        Calendar rightNow = Calendar.getInstance();
        rightNow.add(Calendar.DAY_OF_YEAR, 60);
        rightNow.set(Calendar.HOUR_OF_DAY, 23);
        rightNow.set(Calendar.MINUTE, 59);
        rightNow.set(Calendar.SECOND, 59);
        rightNow.set(Calendar.MILLISECOND, 999);
        return rightNow.getTimeInMillis();
    }

    private final View.OnClickListener datePickerListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TextView iet;
            // Records which field was tapped before opening anything, since later callbacks rely
            // on fromPickerClicked.
            if (v == fastTrackRoomIetDateFrom) {
                fromPickerClicked = true;
                iet = fastTrackRoomIetDateFrom;
            } else {
                fromPickerClicked = false;
                iet = fastTrackRoomIetDateTo;
                // The end date's bounds are computed from the start date, so the dialog is not
                // opened until a start date exists.
                if (fastTrackRoomIetDateFrom.getText().toString().isEmpty()) {
                    showCustomMessage(getString(R.string.must_set_from_date));
                    return;
                }
            }
            DatePickerDialog datePicker;
            DatePickerDialog.OnDateSetListener callBack;
            Calendar calendar = Calendar.getInstance();

            // Opens the dialog on the date already in the field. If the text fails to parse, the
            // calendar stays at now.
            if (!iet.getText().toString().isEmpty()) {
                try {
                    calendar.setTime(dateFormat.parse(iet.getText().toString()));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                callBack = FastTrackRoomActivity.this;
                datePicker = new DatePickerDialog(FastTrackRoomActivity.this, callBack, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

            } else {
                callBack = FastTrackRoomActivity.this;
                datePicker = new DatePickerDialog(FastTrackRoomActivity.this, callBack, -1, -1, -1);
            }

            try {
                // The start is limited to the span from the current hour to the end of the
                // rollin's finish day. The end is limited to at least one day after the later of
                // the start and finish_date, and to at most 60 days from today.
                if (!fromPickerClicked) {
                    Locale locale = Locale.getDefault();
                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd 'de' MMMM, yyyy, hh:mm aa", locale);
                    Date dateFrom = dateFormat.parse(fastTrackRoomIetDateFrom.getText().toString());

                    // The end date must be at least one day after both the start date and the rollin's finish date
                    Date dateRollInMax = dateFormatFrom.parse(rollin.finish_date);
                    if (dateRollInMax.after(dateFrom)) {
                        calendar.setTime(dateRollInMax);
                    } else {
                        calendar.setTime(dateFrom);
                    }
                    // For example, with start 3 March and finish_date 5 March, the earliest end
                    // day is 6 March.
                    calendar.add(Calendar.DAY_OF_YEAR, 1);
                    datePicker.getDatePicker().setMinDate(calendar.getTimeInMillis());
                    datePicker.getDatePicker().setMaxDate(getToMaxDate());
                } else {
                    datePicker.getDatePicker().setMinDate(getMinDate());
                    datePicker.getDatePicker().setMaxDate(getMaxDate());
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }

            datePicker.show();
        }
    };

    @Override
    public void onValidationSucceeded() {
        final SimpleDateFormat dateFormat = new SimpleDateFormat("dd 'de' MMMM, yyyy, hh:mm aa", Locale.getDefault());
        final SimpleDateFormat dateFormatTo = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        try {

            Date dateFrom = dateFormat.parse(fastTrackRoomIetDateFrom.getText().toString());
            Date dateTo = dateFormat.parse(fastTrackRoomIetDateTo.getText().toString());

            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            Date dateRollIn = format.parse(rollin.finish_date);
            if (dateFrom.after(dateRollIn)) {
                fastTrackRoomTilDateFrom.setError(getString(R.string.tentative_start_if_after_rollin_selected));
                return;
            } else {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(dateRollIn);
                if (dateTo.before(dateRollIn)) {
                    fastTrackRoomTilDateTo.setError(getString(R.string.tentative_end_before_rollin_selected));
                    return;
                }
            }

            if (dateFrom.after(dateTo)) {
                showTextError(fastTrackRoomIetDateTo, R.string.date_from_after_date_to);
                return;
            }

            // The button is disabled so no second save can start while one is pending. The button
            // is re-enabled in responseError or onStop.
            fastTrackRoomProgress.setVisibility(View.VISIBLE);
            fastTrackRoomBtnSave.setEnabled(false);

            String date_start = dateFormatTo.format(dateFrom);
            String date_finish = dateFormatTo.format(dateTo);

            saveTask = roomService.saveWithRollin(
                    fastTrackRoomIetDesc.getText().toString(),
                    rollin.cityFrom.id,
                    rollin.cityTo.id,
                    String.valueOf(selectedEventId == -1 ? null : selectedEventId),
                    date_start, date_finish,
                    Integer.parseInt(fastTrackRoomSpnSeatCount.getText().toString()),
                    false,
                    rollin.id,
                    seatSelected,
                    saveResponse);
        } catch (ParseException e) {
            showCustomMessage(getString(R.string.date_format_error));
        }
    }

    /**
     * The returned rollin is marked as selected, so the caller receives the rollin with its
     * selected flag set.
     */
    private final SimpleRollinResponse saveResponse = new SimpleRollinResponse() {
        @Override
        public void successResponse() {
            fastTrackRoomProgress.setVisibility(View.INVISIBLE);
            Intent intent = new Intent();
            rollin.selected = true;
            intent.putExtra("rollin", new Gson().toJson(rollin));
            setResult(RESULT_OK, intent);
            supportFinishAfterTransition();
        }
    };

    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        for (ValidationError error : errors) {
            View view = error.getView();
            String message = error.getFailedRules().get(0).getMessage(this);

            Object tag = view.getTag();
            if (tag == null) {
                if (view instanceof EditText) {
                    ((EditText) view).setError(message);
                } else {
                    showCustomMessage(message);
                }
            } else {
                ((TextInputLayout) findViewById(getResources().getIdentifier(tag.toString(), "id", getPackageName()))).setError(message);
            }
        }
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        // Returns without action when the dialog's picker is not on screen, so only a date set
        // from a visible dialog opens the hour picker.
        if (!datePicker.isShown()) {
            return;
        }

        selectedYear = year;
        selectedMonth = month;
        selectedDay = day;

        TextView iet;
        if (fromPickerClicked) {
            iet = fastTrackRoomIetDateFrom;
        } else {
            iet = fastTrackRoomIetDateTo;
        }

        Calendar calendar = Calendar.getInstance();

        if (!iet.getText().toString().isEmpty()) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd 'de' MMMM, hh:mm aa", Locale.getDefault());
            try {
                calendar.setTime(dateFormat.parse(iet.getText().toString()));
            } catch (ParseException e) {
                e.printStackTrace();
            }

        }

        // The "HOUR_PICKER" tag matches the lookup in onCreate that reattaches this listener after
        // recreation.
        HourPickerDialog hourPickerDialog = new HourPickerDialog();
        hourPickerDialog.setOnValueChangedListener(this);
        hourPickerDialog.show(getSupportFragmentManager(), "HOUR_PICKER");
    }

    @Override
    public void OnValueChanged(int hour) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd 'de' MMMM, yyyy, hh:mm aa", Locale.getDefault());
        Calendar dateSelected = Calendar.getInstance();
        dateSelected.set(Calendar.YEAR, selectedYear);
        dateSelected.set(Calendar.MONTH, selectedMonth);
        dateSelected.set(Calendar.DAY_OF_MONTH, selectedDay);
        dateSelected.set(Calendar.HOUR_OF_DAY, hour);
        dateSelected.set(Calendar.MINUTE, 0);

        TextView iet;

        // Changing the start date invalidates any previously chosen end date
        if (fromPickerClicked) {
            iet = fastTrackRoomIetDateFrom;
            fastTrackRoomIetDateTo.setText("");
        } else {
            iet = fastTrackRoomIetDateTo;
        }

        iet.setText(dateFormat.format(dateSelected.getTime()));
    }

    private void showTextError(View view, int messageResId) {
        showTextError(view, getString(messageResId));
    }

    /**
     * The view's tag, when set, is the resource id name of the TextInputLayout to mark. Without a
     * tag the message goes to a Snackbar.
     */
    private void showTextError(View view, String message) {
        Object errorField = view.getTag();
        if(errorField == null) {
            showCustomMessage(message);
        }else {
            ((TextInputLayout) findViewById(getResources()
                    .getIdentifier(errorField.toString(), "id", getPackageName())))
                    .setError(message);
        }
    }

    private void showCustomMessage(String message) {
        Snackbar.make(findViewById(R.id.fast_track_room_coordinator), message, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void responseError(String responseType, Object response) {
        fastTrackRoomProgress.setVisibility(View.INVISIBLE);
        fastTrackRoomBtnSave.setEnabled(true);
        String errorType;
        // Any type other than the four known ones falls to "OTHER", which shows the raw response
        // in a Snackbar.
        switch (responseType) {
            case "VALIDATION":
                errorType = "VALIDATION";
                break;
            case "ROOM_LIMIT":
                errorType = "ROOM_LIMIT";
                break;
            case "INCOMPLETE_PROFILE":
                errorType = "INCOMPLETE_PROFILE";
                break;
            case "REQUEST_LIMIT":
                errorType = "REQUEST_LIMIT";
                break;
            default:
                errorType = "OTHER";
                break;
        }
        switch (errorType) {
            case "ROOM_LIMIT":
                // The dialog only informs the user. Its button closes it without further action.
                new AlertDialog.Builder(this)
                        .setMessage(R.string.room_creation_limit)
                        .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
                break;
            case "INCOMPLETE_PROFILE":
                // Shows the server's message, as built by MessageUtils, in a titled dialog.
                CharSequence message = MessageUtils.getRolliMessages(response, this);
                new AlertDialog.Builder(this)
                        .setTitle(R.string.room_validation_status)
                        .setMessage(message)
                        .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .show();
                break;
            case "VALIDATION":
                // Each entry holds a field name at index 0 and its message at index 1.
                List<String[]> fieldsAndErrors = MessageUtils.extractFieldsAndErrors(response);
                if (fieldsAndErrors != null) {
                    for (String[] fieldError : fieldsAndErrors) {
                        if (labels.containsKey(fieldError[0])) {
                            // The spinner shows its own error, while the other mapped views show
                            // theirs on the TextInputLayout named by their tag.
                            if (labels.get(fieldError[0]) instanceof MaterialBetterSpinner) {
                                labels.get(fieldError[0]).setError(fieldError[1]);
                            } else {
                                ((TextInputLayout) findViewById(getResources()
                                        .getIdentifier(labels.get(fieldError[0]).getTag()
                                                .toString(), "id", getPackageName())))
                                        .setError(fieldError[1]);
                            }
                        } else {
                            // A field with no matching view falls back to the general error
                            // message, shown once for each such field.
                            MessageUtils.showErrorMessage(this, responseType, response);
                        }
                    }
                }
                break;

            case "REQUEST_LIMIT":
                new AlertDialog.Builder(this)
                        .setMessage(R.string.request_creation_limit)
                        .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Accepting returns RESULT_OK with "request_not" set to true and
                                // closes the screen, so the caller can tell this outcome apart
                                // from a saved room.
                                Intent intent = new Intent();
                                intent.putExtra("request_not", true);
                                setResult(RESULT_OK, intent);
                                supportFinishAfterTransition();
                            }
                        })
                        .show();
                break;
            default:
                Snackbar.make(findViewById(R.id.fast_track_room_coordinator), response.toString(), Snackbar.LENGTH_LONG).show();
                break;

        }
    }

    /**
     * Clears the errors on all seven layouts. onValidationFailed also sets errors directly on
     * untagged EditTexts, and those are not cleared here.
     */
    private void cleanErrors() {
        fastTrackRoomTilCityFrom.setError(null);
        fastTrackRoomTilCityTo.setError(null);
        fastTrackRoomTilDateFrom.setError(null);
        fastTrackRoomTilDateTo.setError(null);
        fastTrackRoomTilDesc.setError(null);
        fastTrackRoomTilEvent.setError(null);
        fastTrackRoomTilSeatCount.setError(null);
    }

    @Override
    public void onStop() {
        if (saveTask != null) {
            saveTask.cancel(true);
            fastTrackRoomProgress.setVisibility(View.INVISIBLE);
            fastTrackRoomBtnSave.setEnabled(true);
        }

        super.onStop();
    }

    /**
     * Lists the seat counts from seatSelected up to 2. seatSelected 1 gives "1" and "2", 2 gives
     * only "2", and a value above 2 gives an empty list.
     */
    public List<String> getPossibleSeats() {
        List<String> seats = new ArrayList<>();
        for (int i = seatSelected; i <= 2; i++) {
            seats.add(String.valueOf(i));
        }
        return seats;
    }
}
