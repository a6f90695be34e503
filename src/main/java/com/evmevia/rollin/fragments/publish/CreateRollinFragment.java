/*
 * Collects the fields of a new trip offer and publishes it in several steps. These are origin and
 * destination cities, a departure day and hour, seats, a luggage option, a finish option, an
 * optional event and an optional pickup place. A save click clears old errors and runs the
 * Saripaar validator. On success, onValidationSucceeded checks the city picks, the enabled
 * destination, distinct cities and a parsable date, then asks TravelService for extra route
 * information. That answer opens MapsActivity for a result, and an accepted result calls
 * saveTravel, whose success opens ShareActivity in a fresh task. Server errors come back through
 * responseError, and the chosen day is held in selectedYear/Month/Day between the date dialog and
 * the hour dialog.
 */
package com.evmevia.rollin.fragments.publish;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evmevia.rollin.EventChooserActivity;
import com.evmevia.rollin.MapsActivity;
import com.evmevia.rollin.R;
import com.evmevia.rollin.ShareActivity;
import com.evmevia.rollin.adapters.CityAdapter;
import com.evmevia.rollin.decorators.AccountMenuNavigation;
import com.evmevia.rollin.fragments.HourPickerDialog;
import com.evmevia.rollin.interfaces.CanSetTitle;
import com.evmevia.rollin.interfaces.Cancelable;
import com.evmevia.rollin.interfaces.ExtraInfoRollinResponse;
import com.evmevia.rollin.interfaces.HasProgressIndicator;
import com.evmevia.rollin.interfaces.HasTitle;
import com.evmevia.rollin.interfaces.InternetErrorInterface;
import com.evmevia.rollin.interfaces.MessageHandler;
import com.evmevia.rollin.interfaces.SimpleRollinResponse;
import com.evmevia.rollin.models.SimpleCity;
import com.evmevia.rollin.models.others.ExtraInfo;
import com.evmevia.rollin.services.TravelService;
import com.evmevia.rollin.utils.GeoLocation;
import com.evmevia.rollin.utils.MessageUtils;
import com.evmevia.rollin.utils.NavigationUtils;
import com.evmevia.rollin.views.DelayNiceAutoCompleteTextView;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.gson.Gson;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own listener for the date dialog, the hour dialog, network errors,
 * validation results and the title query, so all those callbacks land in the methods below.
 */
public class CreateRollinFragment extends Fragment implements DatePickerDialog.OnDateSetListener, HourPickerDialog.onValueChangedListener, InternetErrorInterface, Validator.ValidationListener, HasTitle {
    /**
     * Fields marked NotEmpty are checked by validator.validate(); any that fail reach
     * onValidationFailed with the text of the field_empty string resource.
     */
    @NotEmpty(messageResId = R.string.field_empty)
    private DelayNiceAutoCompleteTextView frgCrRollinAutoCityFrom;
    @NotEmpty(messageResId = R.string.field_empty)
    private DelayNiceAutoCompleteTextView frgCrRollinAutoCityTo;
    @NotEmpty(messageResId = R.string.field_empty)
    private TextInputEditText frgCrRollinIetDateRollin;
    /**
     * The pickup place field: after a Places pick its text is the place name and its tag is the
     * address. saveTravel treats a null tag, or a tag equal to "frg_cr_rollin_til_loc_desc", as no
     * place picked.
     */
    private TextInputEditText frgCrRollinIetLocDesc;
    /**
     * Shows the title of the event picked in EventChooserActivity, while the id is kept in
     * selectedEventId.
     */
    private EditText frgCrRollinEtEvent;
    private CheckBox frgCrRollinChkAllowInter;
    private CheckBox frgCrRollinChkIsPrivate;
    private Button frgCrRollinBtnSave;
    private CityAdapter cityFromAdapter;
    private CityAdapter cityToAdapter;

    /**
     * A dropdown filled from the luggage_options array, despite the name. It carries no NotEmpty
     * rule, and saveTravel sends its empty text as null.
     */
    private MaterialBetterSpinner frgCrRollinIetDesc;
    @NotEmpty(messageResId = R.string.field_empty)
    private MaterialBetterSpinner frgCrRollinSpnSeatCount;
    @NotEmpty(messageResId = R.string.field_empty)
    private MaterialBetterSpinner frgCrRollinSpnFinish;

    /**
     * The three request codes tell the three activity results apart in onActivityResult.
     */
    private final int REQUEST_CODE_CHOOSE_EVENT = 3894;
    private final int REQUEST_CODE_ACCEPT_MAP = 3895;
    private static final int REQUEST_CODE_PLACE_AUTOCOMPLETE = 3896;
    /**
     * -1 means no event; saveTravel then sends null, and cleanEvent sets it back to -1 whenever
     * either city changes.
     */
    private int selectedEventId = -1;
    private TravelService travelService;
    /**
     * Both task handles are cancelled in onStop so a late reply does not reach a stopped fragment.
     */
    private Cancelable saveTask;
    private Cancelable extraTask;
    private MessageHandler messageHandler;
    private HasProgressIndicator progressIndicator;
    /**
     * Maps field names from a VALIDATION error reply to the view that shows the message; names not
     * in this map fall back to a generic error message.
     */
    private HashMap<String,EditText> labels;
    private Validator validator;

    /**
     * Set only when the user picks from the autocomplete popup, and read by the event chooser, the
     * place bias, validation, saving and the share screen.
     */
    private SimpleCity cityTo;
    private SimpleCity cityFrom;
    /**
     * Holds the parsed start date from saveTravel so saveResponse can pass it on as yyyy-MM-dd.
     */
    private Date filterDate;

    // Datepicker
    private int selectedYear;
    /**
     * Written by onDateSet and read by OnValueChanged when the hour arrives. The month is
     * zero-based, as DatePicker and Calendar.MONTH both use it.
     */
    private int selectedMonth;
    private int selectedDay;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        messageHandler = (MessageHandler)getActivity();
        progressIndicator = (HasProgressIndicator)getActivity();
        ((CanSetTitle)getActivity())
                .setCustomTitle(getTitle());
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_create_rollin, container, false);
        frgCrRollinIetDesc = (MaterialBetterSpinner)view.findViewById(R.id.frg_cr_rollin_iet_desc);
        frgCrRollinIetLocDesc = (TextInputEditText)view.findViewById(R.id.frg_cr_rollin_iet_loc_desc);
        frgCrRollinAutoCityFrom = (DelayNiceAutoCompleteTextView)view.findViewById(R.id.frg_cr_rollin_auto_city_from);
        frgCrRollinAutoCityTo = (DelayNiceAutoCompleteTextView)view.findViewById(R.id.frg_cr_rollin_auto_city_to);
        frgCrRollinSpnSeatCount = (MaterialBetterSpinner)view.findViewById(R.id.frg_cr_rollin_spn_seat_count);
        frgCrRollinEtEvent = (EditText)view.findViewById(R.id.frg_cr_rollin_et_event);
        frgCrRollinSpnFinish = (MaterialBetterSpinner)view.findViewById(R.id.frg_cr_rollin_spn_finish);
        frgCrRollinIetDateRollin = (TextInputEditText)view.findViewById(R.id.frg_cr_rollin_iet_date_rollin);
        frgCrRollinChkAllowInter = (CheckBox)view.findViewById(R.id.frg_cr_rollin_chk_allow_inter);
        frgCrRollinChkIsPrivate = (CheckBox)view.findViewById(R.id.frg_cr_rollin_chk_is_private);
        frgCrRollinBtnSave = (Button)view.findViewById(R.id.frg_cr_rollin_btn_save);

        // Listeners
        frgCrRollinIetLocDesc.setOnClickListener(descLocDescListener);
        // With no input type the keyboard never opens for this field, so it is filled only through
        // the event chooser.
        frgCrRollinEtEvent.setInputType(InputType.TYPE_NULL);

        cityFromAdapter = new CityAdapter(getContext(), this);
        frgCrRollinAutoCityFrom.setAdapter(cityFromAdapter);
        cityToAdapter = new CityAdapter(getContext(),this);
        // The destination adapter starts with an empty origin id; cityFromClicked replaces it with
        // the real id once an origin is picked.
        cityToAdapter.setCityFromId("");
        frgCrRollinAutoCityTo.setAdapter(cityToAdapter);

        frgCrRollinAutoCityFrom.setOnItemClickListener(cityFromClicked);
        frgCrRollinAutoCityTo.setOnItemClickListener(cityToClicked);

        frgCrRollinIetDesc.setAdapter(ArrayAdapter.createFromResource(getContext(),R.array.luggage_options,
                android.R.layout.simple_dropdown_item_1line));
        frgCrRollinSpnFinish.setAdapter(ArrayAdapter.createFromResource(getContext(), R.array.date_finish_options,
                android.R.layout.simple_dropdown_item_1line));
        frgCrRollinIetDateRollin.setOnClickListener(datePickerListener);
        frgCrRollinSpnSeatCount.setAdapter(ArrayAdapter.createFromResource(getContext(), R.array.seats_count_rollin,
                android.R.layout.simple_dropdown_item_1line));
        frgCrRollinEtEvent.setOnClickListener(chooseEvent);
        frgCrRollinBtnSave.setOnClickListener(saveTravelClick);

        // Only the event id and the picked day survive recreation through the bundle; the city
        // objects are not stored in it.
        if (savedInstanceState!=null){
            selectedEventId = savedInstanceState.getInt("selected_event_id");
            selectedYear = savedInstanceState.getInt("selected_year");
            selectedMonth = savedInstanceState.getInt("selected_month");
            selectedDay = savedInstanceState.getInt("selected_day");
        }

        // Keys are the field names a VALIDATION reply may use. Seat count is not among them, so an
        // error on it goes to the generic message.
        labels = new HashMap<>();
        labels.put("description",frgCrRollinIetDesc);
        labels.put("location_description", frgCrRollinIetLocDesc);
        labels.put("city_from",frgCrRollinAutoCityFrom);
        labels.put("city_to",frgCrRollinAutoCityTo);
        labels.put("event_id",frgCrRollinEtEvent);
        labels.put("finish_date",frgCrRollinSpnFinish);
        labels.put("rollin_date",frgCrRollinIetDateRollin);

        travelService = new TravelService(this);
        validator = new Validator(this);
        validator.setValidationListener(this);

        // An hour picker that still exists under the "HOUR_PICKER" tag after recreation gets this
        // fragment as its listener again, so an hour picked afterwards still reaches
        // OnValueChanged.
        HourPickerDialog hourPicker = (HourPickerDialog) getChildFragmentManager()
                .findFragmentByTag("HOUR_PICKER");
        if (hourPicker != null)
            hourPicker.setOnValueChangedListener(this);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the same four keys that onCreateView reads back.
        outState.putInt("selected_event_id",selectedEventId);
        outState.putInt("selected_year", selectedYear);
        outState.putInt("selected_month", selectedMonth);
        outState.putInt("selected_day", selectedDay);
        super.onSaveInstanceState(outState);
    }

    private final AdapterView.OnItemClickListener cityFromClicked = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view,
                                int position, long l) {
            // Only a pick from the popup counts. It stores the city, narrows destination
            // suggestions by the origin id and drops any chosen event, since the event list
            // depends on the cities.
            if (frgCrRollinAutoCityFrom.isSelectionFromPopUp()) {
                cityFrom = cityFromAdapter.getItem(position);
                cityToAdapter.setCityFromId(cityFrom.id);
                cleanEvent();
            }

        }
    };

    private final AdapterView.OnItemClickListener cityToClicked = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view,
                                int position, long l) {
            // Drops the event because EventChooserActivity is opened with cityTo.id, so an event
            // chosen for an older destination no longer fits.
            if (frgCrRollinAutoCityTo.isSelectionFromPopUp()) {
                cityTo = cityToAdapter.getItem(position);
                cleanEvent();
            }
        }
    };


    private final View.OnClickListener descLocDescListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (getActivity()!=null) {
                // Opens Google Places autocomplete in full screen, limited to establishments in
                // country code "CO".
                PlaceAutocomplete.IntentBuilder builder =  new PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_FULLSCREEN)
                        .setFilter(new AutocompleteFilter.Builder()
                                .setCountry("CO")
                                .setTypeFilter(AutocompleteFilter.TYPE_FILTER_ESTABLISHMENT)
                                .build());
                // coordinates is expected as "lat,lng". For "4.6,-74.1" the split gives 4.6 and
                // -74.1, and the results are biased to a box 10 km around that point, built from
                // the two corners boundingCoordinates returns. A string without a comma or with
                // non-numeric parts throws here instead of opening the picker.
                if (cityFrom != null) {
                    String[] cityFromLatLng = cityFrom.coordinates.split(",");
                    double latitude = Double.parseDouble(cityFromLatLng[0]);
                    double longitude = Double.parseDouble(cityFromLatLng[1]);
                    GeoLocation cityCoordinates =
                            GeoLocation.fromDegrees(latitude,longitude);
                    LatLng[] box = cityCoordinates.boundingCoordinates(10, "km");

                    builder = builder.setBoundsBias(new LatLngBounds.Builder()
                            .include(box[0])
                            .include(box[1])
                            .build());
                }
                // If Play Services is missing or needs repair, a toast shows the library's error
                // string for the current availability code and no picker opens.
                try {
                    Intent intent = builder.build(getActivity());
                    startActivityForResult(intent, REQUEST_CODE_PLACE_AUTOCOMPLETE);
                } catch (GooglePlayServicesRepairableException
                        | GooglePlayServicesNotAvailableException e) {
                    GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
                    Toast.makeText(getContext(), availability.getErrorString(
                            availability.isGooglePlayServicesAvailable(getContext())), Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    private final View.OnClickListener saveTravelClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Clears old messages before validating so only the errors of this attempt stay.
            // validate() then calls onValidationSucceeded or onValidationFailed.
            NavigationUtils.hideKeyboard(getActivity());
            cleanErrors();
            validator.validate();
        }
    };


    private final View.OnClickListener chooseEvent = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // An event can be chosen only after a destination, because the chooser is given the
            // destination city id.
            if (cityTo == null){
                messageHandler.showCustomMessage(
                        getString(R.string.should_select_city_to));
            } else {
                Intent intent = new Intent(getContext(), EventChooserActivity.class);
                intent.putExtra("city_id", cityTo.id);
                ActivityOptionsCompat options = ActivityOptionsCompat.
                        makeSceneTransitionAnimation(getActivity());
                startActivityForResult(intent, REQUEST_CODE_CHOOSE_EVENT, options.toBundle());
            }
        }
    };

    private final View.OnClickListener datePickerListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            TextView textView = frgCrRollinIetDateRollin;
            DatePickerDialog datePicker = null;

            // Opens the dialog on the day already in the field, by parsing the same display
            // pattern used throughout. On a ParseException it falls back to the dialog built
            // below.
            if (!textView.getText().toString().isEmpty()) {
                Calendar selectedDate = Calendar.getInstance();
                // Month names and AM/PM markers come from the default locale, so text written
                // under one locale may fail to parse under another.
                SimpleDateFormat format = new SimpleDateFormat("dd 'de' MMMM, yyyy, hh:mm aa",
                        Locale.getDefault());
                try {
                    selectedDate.setTime(format.parse(textView.getText().toString()));
                    datePicker = new DatePickerDialog(getContext(), CreateRollinFragment.this,
                            selectedDate.get(Calendar.YEAR), selectedDate.get(Calendar.MONTH),
                            selectedDate.get(Calendar.DATE));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

            }
            if (datePicker == null) {
                datePicker = new DatePickerDialog(getContext(), CreateRollinFragment.this,
                        -1, -1, -1);
            }
            DatePicker picker = datePicker.getDatePicker();
            // The allowed range runs from today at 00:00:00.000 to 60 days later at 23:59:59.999.
            // The same Calendar is moved forward for the upper bound after the lower bound has
            // been applied.
            Calendar minDate = Calendar.getInstance();
            minDate.set(Calendar.HOUR_OF_DAY,0);
            minDate.set(Calendar.MINUTE,0);
            minDate.set(Calendar.SECOND,0);
            minDate.set(Calendar.MILLISECOND, 0);

            picker.setMinDate(minDate.getTimeInMillis());
            minDate.add(Calendar.DAY_OF_YEAR, 60);
            minDate.set(Calendar.HOUR_OF_DAY, 23);
            minDate.set(Calendar.MINUTE, 59);
            minDate.set(Calendar.SECOND, 59);
            minDate.set(Calendar.MILLISECOND, 999);
            picker.setMaxDate(minDate.getTimeInMillis());
            datePicker.show();

        }
    };

    @Override
    public void responseError(String errorCode, Object error) {
        // Every error undoes the submit state: old messages are cleared, the loading bar is hidden
        // and the save button that getExtraInfo disabled is enabled again.
        cleanErrors();
        progressIndicator.hideLoadingBar();
        frgCrRollinBtnSave.setEnabled(true);

        switch (errorCode) {
            case "MAINTENANCE":
                // The error is expected to be a JSONArray with the title at index 0 and the
                // message at 1. If only index 1 is missing, the title is replaced but the default
                // message stays.
                JSONArray messages = (JSONArray) error;
                String title = getString(R.string.maintenance_title);
                String dialogMessage = getString(R.string.maintenance_description);
                try {
                    title = messages.getString(0);
                    dialogMessage = messages.getString(1);
                } catch (JSONException e){
                    e.printStackTrace();
                }
                new AlertDialog.Builder(getContext())
                        .setTitle(title)
                        .setMessage(dialogMessage)
                        .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        }).show();
                break;
            // After the limit notice, accepting moves the menu to the account section when the
            // host supports AccountMenuNavigation; otherwise the dialog just closes.
            case "ROLLIN_LIMIT":
                new AlertDialog.Builder(getContext())
                        .setMessage(R.string.rollin_creation_limit)
                        .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (getActivity() instanceof AccountMenuNavigation){
                                    ((AccountMenuNavigation)getActivity()).forceSelection(R.id.nav_my_account);
                                }
                            }
                        }).show();
                break;
            case "INCOMPLETE_PROFILE":
                CharSequence message = MessageUtils.getRollerMessages(error, getContext());
                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.rollin_validation_status)
                        .setMessage(message)
                        .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (getActivity() instanceof AccountMenuNavigation){
                                    ((AccountMenuNavigation)getActivity()).forceSelection(R.id.nav_my_account);
                                }
                            }
                        }).show();

                break;
            case "VALIDATION":
                // Each entry is a field name and a message. Dropdowns take the error directly.
                // Other views find their TextInputLayout through an id named by their tag, except
                // the place field, whose tag may hold an address. Each unknown field name shows
                // the generic message once, and a null list shows nothing.
                List<String[]> errorList = MessageUtils.extractFieldsAndErrors(error);
                if (errorList!=null) {
                    for (String[] errorInfo : errorList) {
                        if (labels.containsKey(errorInfo[0])) {
                            if (labels.get(errorInfo[0]) instanceof MaterialBetterSpinner) {
                                ((MaterialBetterSpinner) labels.get(errorInfo[0])).setError(errorInfo[1]);
                            } else {
                                int id = labels.get(errorInfo[0]) == frgCrRollinIetLocDesc
                                        ? R.id.frg_cr_rollin_til_loc_desc
                                        : this.getResources().getIdentifier(labels.get(errorInfo[0]).getTag().toString(), "id", getContext().getPackageName());
                                ((TextInputLayout) getView().findViewById(id)).setError(errorInfo[1]);
                            }
                        } else {
                            MessageUtils.showErrorMessage(getContext(), errorCode, error);
                        }
                    }
                }
                break;
            // Other codes go to the host activity when it handles network errors, or else to a
            // generic message.
            default:
                if (getActivity() instanceof  InternetErrorInterface){
                    ((InternetErrorInterface) getActivity()).responseError(errorCode, error);
                } else {
                    MessageUtils.showErrorMessage(getContext(), errorCode, error);
                }
        }

    }

    /**
     * Clears both the shown title and the id, so a stale event is neither displayed nor sent.
     */
    private void cleanEvent(){
        frgCrRollinEtEvent.setText("");
        selectedEventId = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode==REQUEST_CODE_CHOOSE_EVENT){
            if (resultCode== Activity.RESULT_OK) {
                // A missing "event_id" extra gives -1, which means no event.
                selectedEventId = data.getIntExtra("event_id",-1);
                frgCrRollinEtEvent.setText(data.getStringExtra("event_title"));
            }
        } else if (requestCode==REQUEST_CODE_ACCEPT_MAP){
            // Accepting the map calls saveTravel. A missing route id is sent as the string "-1",
            // and a custom_earn of 0 is sent as null. A cancel only enables the save button again.
            if (resultCode==Activity.RESULT_OK){
                progressIndicator.showLoadingBar();
                saveTravel(String.valueOf(data.getIntExtra("city_route_id",-1)),
                        data.getIntExtra("custom_earn",0));
            } else {
                frgCrRollinBtnSave.setEnabled(true);
            }
        } else if (requestCode==REQUEST_CODE_PLACE_AUTOCOMPLETE){
            if (resultCode == Activity.RESULT_OK) {
                // The name goes in the text and the address in the tag; saveTravel reads both back
                // to build the location JSON.
                Place place = PlaceAutocomplete.getPlace(getContext(), data);
                frgCrRollinIetLocDesc.setText(place.getName());
                frgCrRollinIetLocDesc.setTag(place.getAddress());
            } else if (resultCode == PlaceAutocomplete.RESULT_ERROR) {
                Status status = PlaceAutocomplete.getStatus(getContext(), data);
                Toast.makeText(getContext(), status.getStatusMessage(), Toast.LENGTH_LONG).show();

            }
        } else {
            // Request codes not handled here go to the base Fragment.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /* Called when a date is picked; then asks for the hour */
    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        // Ignores calls made while the picker view is not on screen, so no hour dialog opens for
        // them.
        if (!datePicker.isShown()){
            return;
        }
        selectedYear = year;
        selectedMonth = month;
        selectedDay = day;
        TextView textView = frgCrRollinIetDateRollin;
        Calendar newDataTime = Calendar.getInstance();
        if (!textView.getText().toString().isEmpty()) {
            SimpleDateFormat format = new SimpleDateFormat("dd 'de' MMMM, yyyy, hh:mm aa",
                    Locale.getDefault());
            try {
                newDataTime.setTime(format.parse(textView.getText().toString()));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // The tag "HOUR_PICKER" is what onCreateView searches for to reattach the listener after
        // recreation.
        HourPickerDialog hourPicker = new HourPickerDialog();
        hourPicker.setOnValueChangedListener(this);
        hourPicker.show(getChildFragmentManager(),"HOUR_PICKER");
    }

    @Override
    public void OnValueChanged(int hour) {
        // Builds the departure time from the stored day and the given hour, with minutes set to 0.
        // With an English locale, hour 15 is written as "03:00 PM" by the hh:mm aa part. Seconds
        // from the current clock remain but are not shown.
        SimpleDateFormat format = new SimpleDateFormat("dd 'de' MMMM, yyyy, hh:mm aa",
                Locale.getDefault());
        Calendar newDataTime = Calendar.getInstance();
        newDataTime.set(Calendar.YEAR, selectedYear);
        newDataTime.set(Calendar.MONTH, selectedMonth);
        newDataTime.set(Calendar.DAY_OF_MONTH, selectedDay);
        newDataTime.set(Calendar.HOUR_OF_DAY, hour);
        newDataTime.set(Calendar.MINUTE, 0);
        String finalDate = format.format(newDataTime.getTime());
        frgCrRollinIetDateRollin.setText(finalDate);
    }


    @Override
    public void onValidationSucceeded() {
        /* Validate selections from adapters */
        if (!frgCrRollinAutoCityFrom.isSelectionFromPopUp()){
            showTextError(frgCrRollinAutoCityFrom, R.string.should_select_city_from);
            return;
        }
        if (!frgCrRollinAutoCityTo.isSelectionFromPopUp()){
            showTextError(frgCrRollinAutoCityTo, R.string.should_select_city_to);
            return;
        }
        /* Validate city enabled */
        if (cityTo.working==0){
            messageHandler.showCustomMessage(getString(R.string.city_to_not_enabled));
            return;
        }
        if (cityFrom.id.equals(cityTo.id)){
            messageHandler.showCustomMessage(getString(R.string.same_city));
            return;
        }
        // The field may hold text typed or left from another locale, so it is parsed once more. On
        // failure the error is shown on the date field and nothing is sent.
        SimpleDateFormat format = new SimpleDateFormat("dd 'de' MMMM, yyyy, hh:mm aa", Locale.getDefault());
        Calendar newDataTime = Calendar.getInstance();
        try {
            newDataTime.setTime(
                    format.parse(frgCrRollinIetDateRollin.getText().toString()));
        } catch (ParseException e) {
            showTextError(frgCrRollinIetDateRollin,R.string.date_format_error);
            return;
        }
        getExtraInfo();
    }

    private void getExtraInfo(){
        // Disabling the button blocks a second submit until responseError or a cancelled map
        // enables it again.
        frgCrRollinBtnSave.setEnabled(false);
        progressIndicator.showLoadingBar();
        extraTask = travelService.getExtraTravelInformation(cityFrom.id,cityTo.id,extraInfoRollinResponse);
    }

    /**
     * Returns the position of the chosen text in date_finish_options, or 0 when it is not found.
     * With three options and the third chosen, the result is 2; if an option appears twice, the
     * later index wins.
     */
    private int getSelectedDateFinishIndex(){
        String[] stringArray = getContext().getResources().getStringArray(R.array.date_finish_options);
        String selectedItem = frgCrRollinSpnFinish.getText().toString();
        int index = 0;
        for (int i=0; i < stringArray.length; i++) {
            if (selectedItem.equals(stringArray[i]))
                index = i;
        }
        return index;
    }

    /**
     * Can only be reached after the map screen returns OK, so cityFrom and cityTo are already set.
     */
    private void saveTravel(String cityRouteId, int customEarn){
        progressIndicator.showLoadingBar();
        SimpleDateFormat format = new SimpleDateFormat("dd 'de' MMMM, yyyy, hh:mm aa", Locale.getDefault());
        SimpleDateFormat longFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String description = frgCrRollinIetDesc.getText().toString();
        String location = "";
        String address = "";
        // With a place picked, location becomes a JSON object holding "address" and "name";
        // otherwise it stays empty and is sent as null.
        if (frgCrRollinIetLocDesc.getTag()!= null &&
                !frgCrRollinIetLocDesc.getTag().equals("frg_cr_rollin_til_loc_desc")) {
            location = frgCrRollinIetLocDesc.getText().toString();
            address = frgCrRollinIetLocDesc.getTag().toString();
            JSONObject jsonLocation = new JSONObject();
            try {
                jsonLocation.put("address", address);
                jsonLocation.put("name", location);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            location = jsonLocation.toString();
        }
        Date startDate = null;
        try {
             // The start date is kept in filterDate for the share screen. The server gets the same
             // time in 24-hour form, so "03:00 PM" becomes "15:00:00". A ParseException skips the
             // save request.
             startDate = format.parse(frgCrRollinIetDateRollin.getText().toString());
             this.filterDate = startDate;
            saveTask = travelService.save(
                    description.isEmpty() ? null : description,
                    location.isEmpty() ? null : location,
                    cityFrom.id,
                    cityTo.id,
                    (selectedEventId == -1) ? null : String.valueOf(selectedEventId),
                    getSelectedDateFinishIndex(),
                    longFormat.format(format.parse(frgCrRollinIetDateRollin.getText().toString())),
                    Integer.parseInt(frgCrRollinSpnSeatCount.getText().toString()),
                    frgCrRollinChkAllowInter.isChecked(),
                    frgCrRollinChkIsPrivate.isChecked(),
                    cityRouteId,
                    (customEarn==0) ? null : customEarn,
                    saveResponse);

        } catch (ParseException e) {
            e.printStackTrace();
        }
    }


    private ExtraInfoRollinResponse extraInfoRollinResponse = new ExtraInfoRollinResponse() {
        @Override
        public void successResponse(ExtraInfo extraInfo) {
            // The extra information is sent to MapsActivity as JSON through Gson, together with
            // the seats and both city ids; the result comes back under REQUEST_CODE_ACCEPT_MAP.
            progressIndicator.hideLoadingBar();
            Intent intent = new Intent(getContext(),MapsActivity.class);
            intent.putExtra("extra_info", new Gson().toJson(extraInfo));
            // MapsActivity reads the role and lists the matching rooms for these seats and cities.
            intent.putExtra("role", "CAPTAIN");
            intent.putExtra("seat_count", frgCrRollinSpnSeatCount.getText().toString());
            intent.putExtra("city_from_id", cityFrom.id);
            intent.putExtra("city_to_id", cityTo.id);
            ActivityOptionsCompat options = ActivityOptionsCompat.
                    makeSceneTransitionAnimation(getActivity());
            startActivityForResult(intent, REQUEST_CODE_ACCEPT_MAP, options.toBundle());
        }
    };


    private final SimpleRollinResponse saveResponse = new SimpleRollinResponse() {
        @Override
        public void successResponse() {
            // After a successful save ShareActivity opens. NEW_TASK with CLEAR_TASK removes the
            // current task, so Back cannot return to this form.
            progressIndicator.hideLoadingBar();
            SimpleDateFormat filterDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            Intent intent = new Intent(getContext(),ShareActivity.class);
            intent.putExtra("from_city", cityFrom.full_name);
            intent.putExtra("from_city_id", cityFrom.id);
            intent.putExtra("to_city", cityTo.full_name);
            intent.putExtra("to_city_id", cityTo.id);
            intent.putExtra("seats", frgCrRollinSpnSeatCount.getText().toString());
            intent.putExtra("type","ROLLIN");
            intent.putExtra("filter_date",String.valueOf(filterDateFormat.format(filterDate)));
            intent.putExtra("format_date", frgCrRollinIetDateRollin.getText().toString());

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    };

    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        for (ValidationError validationError: errors){
            View clicked = validationError.getView();
            String message = validationError.getFailedRules().get(0).getMessage(getContext());
            Object tag = clicked.getTag();

            if (tag != null) {
                int id = this.getResources().getIdentifier(tag.toString(),"id", getContext().getPackageName());
                TextInputLayout inputLayout = (TextInputLayout) getView().findViewById(id);
                inputLayout.setError(message);
                if (errors.indexOf(validationError)==errors.size()-1){
                    getActivity().findViewById(R.id.frg_publish_scroll)
                            .scrollTo(0,inputLayout.getTop());
                }
            } else {
                if (clicked instanceof  EditText){
                    ((EditText)clicked).setError(message);
                } else {
                    messageHandler.showCustomMessage(message);
                }
            }
        }
    }

    private void showTextError(View control, int stringResourceId){
        showTextError(control, getString(stringResourceId));
    }

    /**
     * A view without a tag gets a host message. A tagged view shows the error on the
     * TextInputLayout named by its tag, and the page scrolls to that layout.
     */
    private void showTextError(View control, String errorMessage){
        Object tag = control.getTag();
        if (tag == null){
            messageHandler.showCustomMessage(errorMessage);

        } else {
            int id = this.getResources().getIdentifier(tag.toString(),"id", getContext().getPackageName());
            TextInputLayout inputLayout = (TextInputLayout) getView().findViewById(id);
            inputLayout.setError(errorMessage);
            getActivity().findViewById(R.id.frg_publish_scroll)
                    .scrollTo(0,inputLayout.getTop());
        }
    }

    /**
     * Clears all eight input layouts, which must exist in the inflated layout. It runs before each
     * validation and at the start of responseError.
     */
    private void cleanErrors(){
        ((TextInputLayout)getView().findViewById(R.id.frg_cr_rollin_til_event)).setError(null);
        ((TextInputLayout)getView().findViewById(R.id.frg_cr_rollin_til_seat_count)).setError(null);
        ((TextInputLayout)getView().findViewById(R.id.frg_cr_rollin_til_city_from)).setError(null);
        ((TextInputLayout)getView().findViewById(R.id.frg_cr_rollin_til_city_to)).setError(null);
        ((TextInputLayout)getView().findViewById(R.id.frg_cr_rollin_til_desc)).setError(null);
        ((TextInputLayout)getView().findViewById(R.id.frg_cr_rollin_til_loc_desc)).setError(null);
        ((TextInputLayout)getView().findViewById(R.id.frg_cr_rollin_til_date_rollin)).setError(null);
        ((TextInputLayout)getView().findViewById(R.id.frg_cr_rollin_til_date_finish)).setError(null);
    }

    @Override
    public void onStop() {
        if (saveTask != null)
            saveTask.cancel(true);
        if (extraTask != null)
            extraTask.cancel(true);
        super.onStop();
    }

    @Override
    public String getTitle() {
        return getString(R.string.create_rollin_title);
    }
}
