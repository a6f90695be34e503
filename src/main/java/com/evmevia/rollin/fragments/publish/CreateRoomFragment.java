/*
 * Builds a form that publishes a room: origin and destination cities picked from autocomplete
 * lists, a luggage option, a start date and hour, a seat count and an optional event. A save click
 * runs the Saripaar annotation checks, then the local checks in onValidationSucceeded, then
 * RoomService.save. On success saveResponse opens ShareActivity, while responseError maps server
 * failures onto fields or dialogs. The date goes from the date picker through onDateSet into the
 * hour picker and OnValueChanged, which writes the field text that the save step later parses back
 * with the same pattern.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.evmevia.rollin.EventChooserActivity;
import com.evmevia.rollin.R;
import com.evmevia.rollin.ShareActivity;
import com.evmevia.rollin.adapters.CityAdapter;
import com.evmevia.rollin.decorators.AccountMenuNavigation;
import com.evmevia.rollin.fragments.HourPickerDialog;
import com.evmevia.rollin.interfaces.CanSetTitle;
import com.evmevia.rollin.interfaces.Cancelable;
import com.evmevia.rollin.interfaces.HasProgressIndicator;
import com.evmevia.rollin.interfaces.HasTitle;
import com.evmevia.rollin.interfaces.InternetErrorInterface;
import com.evmevia.rollin.interfaces.MessageHandler;
import com.evmevia.rollin.interfaces.SimpleRollinResponse;
import com.evmevia.rollin.models.SimpleCity;
import com.evmevia.rollin.services.RoomService;
import com.evmevia.rollin.utils.MessageUtils;
import com.evmevia.rollin.utils.NavigationUtils;
import com.evmevia.rollin.views.DelayNiceAutoCompleteTextView;
import com.mobsandgeeks.saripaar.Rule;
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

public class CreateRoomFragment extends Fragment implements DatePickerDialog.OnDateSetListener,
        HourPickerDialog.onValueChangedListener, InternetErrorInterface, Validator.ValidationListener, HasTitle {

    /**
     * Lets onActivityResult tell the event chooser's result apart from other activity results.
     */
    private final int REQUEST_CODE_CHOOSE_EVENT = 3894;

    private MaterialBetterSpinner frgCrIetDesc;

    /**
     * Filled only through the date and hour pickers, so this rule fails until an hour has been
     * chosen.
     */
    @NotEmpty(messageResId = R.string.field_empty)
    private TextInputEditText frgCrIetDateFrom;

    private DelayNiceAutoCompleteTextView frgCrAutoCityFrom;

    private DelayNiceAutoCompleteTextView frgCrAutoCityTo;

    @NotEmpty(messageResId = R.string.field_empty)
    private MaterialBetterSpinner frgCrSpnSeatCount;

    private EditText frgCrEtEvent;

    private Button frgCrBtnSave;

    /**
     * Set only when an entry is picked from a popup list, so both stay null until then; later code
     * reads their id, working and full_name.
     */
    private SimpleCity cityFrom;
    private SimpleCity cityTo;

    private CityAdapter cityFromAdapter;
    private CityAdapter cityToAdapter;

    private RoomService roomService;
    private Validator validator;

    private HasProgressIndicator progressIndicator;
    private MessageHandler messageHandler;

    /**
     * -1 means no event is attached; cleanEvent resets to it whenever either city changes.
     */
    private int selectedEventId = -1;

    /**
     * Holds the picked day between onDateSet and OnValueChanged, because the hour picker reports
     * only the hour.
     */
    private int selectedYear;
    private int selectedMonth;
    private int selectedDay;

    /**
     * Kept as a field because successResponse formats it again after the asynchronous save
     * returns.
     */
    private Date dateFrom;

    /**
     * Handle of the pending save request, cancelled in onStop.
     */
    private Cancelable saveTask;
    /**
     * Maps the field names used in server validation errors to the views that show them.
     */
    private HashMap<String, EditText> labels;

    /**
     * Set at the start of every date field click.
     */
    private boolean fromPickerClicked = false;

    public CreateRoomFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement MessageHandler, HasProgressIndicator and CanSetTitle,
        // or these casts throw ClassCastException.
        messageHandler = (MessageHandler) getActivity();
        progressIndicator = (HasProgressIndicator) getActivity();
        // Customize title
        ((CanSetTitle) getActivity()).setCustomTitle(getTitle());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_create_room, container, false);

        frgCrIetDesc = view.findViewById(R.id.frg_cr_iet_desc);
        frgCrIetDateFrom = view.findViewById(R.id.frg_cr_iet_date_from);
        frgCrAutoCityFrom = view.findViewById(R.id.frg_cr_auto_city_from);
        frgCrAutoCityTo = view.findViewById(R.id.frg_cr_auto_city_to);
        frgCrSpnSeatCount = view.findViewById(R.id.frg_cr_spn_seat_count);
        frgCrEtEvent = view.findViewById(R.id.frg_cr_et_event);
        frgCrBtnSave = view.findViewById(R.id.frg_cr_btn_save);

        // Only the event id is restored here; the two city objects are not saved in the bundle.
        if (savedInstanceState != null) {
            selectedEventId = savedInstanceState.getInt("selected_event_id");
        }

        cityFromAdapter = new CityAdapter(getContext(), this);
        frgCrAutoCityFrom.setAdapter(cityFromAdapter);

        cityToAdapter = new CityAdapter(getContext(), this);
        // Gives the destination list an empty origin id until an origin is picked.
        cityToAdapter.setCityFromId("");

        frgCrAutoCityTo.setAdapter(cityToAdapter);

        frgCrAutoCityFrom.setOnItemClickListener(cityFromClicked);
        frgCrAutoCityTo.setOnItemClickListener(cityToClicked);

        frgCrIetDesc.setAdapter(ArrayAdapter.createFromResource(getContext(), R.array.luggage_options, android.R.layout.simple_dropdown_item_1line));

        frgCrIetDateFrom.setOnClickListener(datePickerListener);

        frgCrSpnSeatCount.setAdapter(ArrayAdapter.createFromResource(getContext(), R.array.seats_count_room, android.R.layout.simple_dropdown_item_1line));

        frgCrEtEvent.setOnClickListener(chooseEvent);
        frgCrBtnSave.setOnClickListener(saveRoomClick);

        labels = new HashMap<>();
        labels.put("description", frgCrIetDesc);
        labels.put("city_from", frgCrAutoCityFrom);
        labels.put("city_to", frgCrAutoCityTo);
        labels.put("tentative_start", frgCrIetDateFrom);
        // Both server date fields point at the one date field, so an error on either shows there.
        labels.put("tentative_end", frgCrIetDateFrom);
        labels.put("seat_counts", frgCrSpnSeatCount);

        roomService = new RoomService(this);

        validator = new Validator(this);
        validator.setValidationListener(this);

        // An hour picker still held by the child fragment manager, for example after recreation,
        // is rebound to this fragment so its result still reaches OnValueChanged.
        HourPickerDialog hourPickerDialog = (HourPickerDialog) getChildFragmentManager().findFragmentByTag("HOUR_PICKER");
        if (hourPickerDialog != null) {
            hourPickerDialog.setOnValueChangedListener(this);
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("selected_event_id", selectedEventId);

        super.onSaveInstanceState(outState);
    }

    private final AdapterView.OnItemClickListener cityFromClicked = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // Typed text that was not picked from the list does not change the chosen city.
            if (frgCrAutoCityFrom.isSelectionFromPopUp()) {
                cityFrom = cityFromAdapter.getItem(i);
                // Hands the new origin id to the destination adapter, and drops any event, since
                // events are looked up by city.
                cityToAdapter.setCityFromId(cityFrom.id);
                cleanEvent();
            }
        }
    };

    private final AdapterView.OnItemClickListener cityToClicked = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            if (frgCrAutoCityTo.isSelectionFromPopUp()) {
                cityTo = cityToAdapter.getItem(i);
                cleanEvent();
            }
        }
    };

    private final View.OnClickListener saveRoomClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NavigationUtils.hideKeyboard(getActivity());
            // Old errors are cleared first so only the results of this validation run stay
            // visible.
            cleanErrors();
            validator.validate();
        }
    };

    private void cleanEvent() {
        frgCrEtEvent.setText("");
        selectedEventId = -1;
    }

    private final View.OnClickListener chooseEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The event chooser is started with the destination city id, so a destination must be
            // picked first.
            if (cityTo == null) {
                messageHandler.showCustomMessage(getString(R.string.should_select_city_to));
            } else {

                Intent chooseEventIntent = new Intent(getContext(), EventChooserActivity.class);
                chooseEventIntent.putExtra("city_id", cityTo.id);

                ActivityOptionsCompat options =
                        ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity());
                startActivityForResult(chooseEventIntent, REQUEST_CODE_CHOOSE_EVENT, options.toBundle());

            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_CHOOSE_EVENT) {
            if (resultCode == Activity.RESULT_OK) {
                // A result without an event id stores -1, the same as having no event.
                selectedEventId = data.getIntExtra("event_id", -1);
                frgCrEtEvent.setText(data.getStringExtra("event_title"));
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    private final View.OnClickListener datePickerListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            fromPickerClicked = true;

            TextView tv = frgCrIetDateFrom;
            int year, month, day;
            final Calendar calendar = Calendar.getInstance();

            DatePickerDialog datePickerDialog;

            // When the field already holds a date, the picker opens on that day, parsed with the
            // same pattern OnValueChanged writes.
            if (!tv.getText().toString().isEmpty()) {

                SimpleDateFormat sdf = new SimpleDateFormat("dd 'de' MMMM, yyyy, hh:mm aa", Locale.getDefault());

                try {
                    calendar.setTime(sdf.parse(tv.getText().toString()));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                year = calendar.get(Calendar.YEAR);
                month = calendar.get(Calendar.MONTH);
                day = calendar.get(Calendar.DAY_OF_MONTH);

                datePickerDialog = new DatePickerDialog(getContext(), CreateRoomFragment.this, year, month, day);
            } else {
                year = -1;
                month = -1;
                day = -1;

                datePickerDialog = new DatePickerDialog(getContext(), CreateRoomFragment.this, year, month, day);
            }

            if (!fromPickerClicked) {
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat("dd 'de' MMMM, yyyy, hh:mm aa", Locale.getDefault());

                    calendar.setTime(sdf.parse(frgCrIetDateFrom.getText().toString()));

                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                    datePickerDialog.getDatePicker().setMinDate(calendar.getTimeInMillis());

                    calendar.add(Calendar.DAY_OF_YEAR, 60);
                    calendar.set(Calendar.HOUR_OF_DAY, 23);
                    calendar.set(Calendar.MINUTE, 59);
                    calendar.set(Calendar.SECOND, 59);
                    calendar.set(Calendar.MILLISECOND, 999);
                    datePickerDialog.getDatePicker().setMaxDate(calendar.getTimeInMillis());

                } catch (ParseException e) {
                    e.printStackTrace();
                }

            } else {
                // The allowed range runs from now to the end of the day 60 days ahead; picking on
                // day 1 allows up to 23:59:59.999 on day 61.
                Calendar currentCalendar = Calendar.getInstance();
                calendar.setTimeInMillis(currentCalendar.getTimeInMillis());

                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                datePickerDialog.getDatePicker().setMinDate(currentCalendar.getTimeInMillis());

                calendar.add(Calendar.DAY_OF_YEAR, 60);
                calendar.set(Calendar.HOUR_OF_DAY, 23);
                calendar.set(Calendar.MINUTE, 59);
                calendar.set(Calendar.SECOND, 59);
                calendar.set(Calendar.MILLISECOND, 999);
                datePickerDialog.getDatePicker().setMaxDate(calendar.getTimeInMillis());

            }

            // Picking a day calls onDateSet on this fragment, which then asks for the hour.
            datePickerDialog.show();
        }
    };


    @Override
    public void onValidationSucceeded() {

        // Checked in order: origin picked from the list, destination picked from the list,
        // destination marked working, and two different cities; the first failure stops the save.
        if (!frgCrAutoCityFrom.isSelectionFromPopUp()) {

            showTextError(frgCrAutoCityFrom, R.string.should_select_city_from);
        } else if (!frgCrAutoCityTo.isSelectionFromPopUp()) {

            showTextError(frgCrAutoCityTo, R.string.should_select_city_to);
        } else if (cityTo.working == 0) {
            messageHandler.showCustomMessage(getString(R.string.city_to_not_enabled));
        } else if (cityFrom.id.equals(cityTo.id)) {
            messageHandler.showCustomMessage(getString(R.string.same_city));
        } else {

            // The loading bar and disabled button stop a second save until saveResponse or
            // responseError runs.
            progressIndicator.showLoadingBar();
            frgCrBtnSave.setEnabled(false);

            SimpleDateFormat inputFormat = new SimpleDateFormat("dd 'de' MMMM, yyyy, hh:mm aa", Locale.getDefault());
            // The server receives 24-hour text, so a field showing 02:00 with the PM marker is
            // sent as 14:00:00.
            SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());


            try {
                dateFrom = inputFormat.parse(frgCrIetDateFrom.getText().toString());

                Date dateTo = inputFormat.parse(frgCrIetDateFrom.getText().toString());

                if (dateFrom.after(dateTo)) {
                    showTextError(frgCrIetDateFrom, R.string.date_from_after_date_to);
                } else {

                    // With no event the ternary yields a null Integer, so String.valueOf sends the
                    // text "null" as the event id; seat count text comes from the seats array and
                    // is parsed to an int.
                    saveTask = roomService.save(frgCrIetDesc.getText().toString(),
                            cityFrom.id, cityTo.id,
                            String.valueOf(selectedEventId == -1 ? null : selectedEventId),
                            outputFormat.format(dateFrom), outputFormat.format(dateTo),
                            Integer.parseInt(frgCrSpnSeatCount.getText().toString()), true,
                            saveResponse);

                }

            } catch (ParseException e) {
                // A date text that does not match the pattern ends here without calling the
                // service.
                messageHandler.showCustomMessage(getString(R.string.date_format_error));
            }
        }
    }

    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        // Only the message of the first failed rule for each view is shown.
        for (ValidationError error : errors) {
            View view = error.getView();
            String message = error.getFailedRules().get(0).getMessage(getContext());

            Object tag = view.getTag();
            if (tag == null) {
                if (view instanceof EditText) {
                    ((EditText) view).setError(message);
                } else {
                    messageHandler.showCustomMessage(message);
                }
            } else {
                // A tagged view's tag holds the resource id name of its TextInputLayout, which is
                // looked up so the error shows on the layout.
                int identifier = getResources().getIdentifier(tag.toString(), "id", getContext().getPackageName());
                TextInputLayout til = getView().findViewById(identifier);
                til.setError(message);
            }
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {

        // Only a callback from a picker that is still shown goes on to the hour step.
        if (!view.isShown()) {

        } else {
            selectedYear = year;
            selectedMonth = month;
            selectedDay = day;
            TextView tv = frgCrIetDateFrom;

            final Calendar calendar = Calendar.getInstance();
            if (!tv.getText().toString().isEmpty()) {

                SimpleDateFormat sdf = new SimpleDateFormat("dd 'de' MMMM, hh:mm aa", Locale.getDefault());

                try {
                    calendar.setTime(sdf.parse(tv.getText().toString()));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            // The tag HOUR_PICKER is the one onCreateView looks up to rebind the listener.
            HourPickerDialog timePickerFragment = new HourPickerDialog();

            timePickerFragment.setOnValueChangedListener(this);
            timePickerFragment.show(getChildFragmentManager(), "HOUR_PICKER");
        }
    }

    @Override
    public void OnValueChanged(int hourOfDay) {
        // Uses the same pattern the date picker and the save step parse, so the text written here
        // can be read back.
        SimpleDateFormat sdf = new SimpleDateFormat("dd 'de' MMMM, yyyy, hh:mm aa", Locale.getDefault());

        Calendar calendar = Calendar.getInstance();

        calendar.set(Calendar.YEAR, selectedYear);
        calendar.set(Calendar.MONTH, selectedMonth);
        calendar.set(Calendar.DAY_OF_MONTH, selectedDay);
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        // Minutes are always zero, so only whole hours can be chosen.
        calendar.set(Calendar.MINUTE, 0);

        frgCrIetDateFrom.setText(sdf.format(calendar.getTime()));
    }

    private void showTextError(View view, int message) {
        showTextError(view, getString(message));
    }

    /**
     * Views without a tag get a general message; tagged views get the error on their
     * TextInputLayout, which is then scrolled to the top.
     */
    private void showTextError(View view, String message) {

        Object tag = view.getTag();
        if (tag == null) {
            messageHandler.showCustomMessage(message);
        } else {

            int identifier = getResources().getIdentifier(tag.toString(), "id", getContext().getPackageName());

            TextInputLayout til = getView().findViewById(identifier);
            til.setError(message);
            // scroll to the view error
            View scrollView = getActivity().findViewById(R.id.frg_publish_scroll);
            View firstError = til;
            // getTop is measured within the layout's parent, so the scroll lines up only when that
            // parent starts at the top of the scroll content.
            scrollView.scrollTo(0, firstError.getTop());
        }
    }

    @Override
    public void responseError(String type, Object params) {

        // Every server error first clears old field errors, hides the loading bar and enables the
        // save button again.
        cleanErrors();

        progressIndicator.hideLoadingBar();
        frgCrBtnSave.setEnabled(true);

        if (type.equals("VALIDATION")) {

            // Each entry pairs a server field name with its message.
            List<String[]> fieldAndError = MessageUtils.extractFieldsAndErrors(params);

            if (fieldAndError != null) {
                for (String[] errors : fieldAndError) {
                    if (labels.containsKey(errors[0])) {

                        // Spinners show the error on themselves; other views show it on the
                        // TextInputLayout named by their tag.
                        if (labels.get(errors[0]) instanceof MaterialBetterSpinner) {
                            labels.get(errors[0]).setError(errors[1]);

                        } else {
                            int identifier = getResources().getIdentifier(labels.get(errors[0]).getTag().toString(), "id", getContext().getPackageName());

                            TextInputLayout til = getView().findViewById(identifier);

                            til.setError(errors[1]);
                        }
                    } else {
                        // A field name not in labels falls back to the general error message for
                        // the whole response.
                        MessageUtils.showErrorMessage(getContext(), type, params);
                    }
                }
            }

        } else if (type.equals("ROOM_LIMIT")) {

            // Both the room limit and incomplete profile dialogs send the user to the account
            // screen when the host supports account navigation.
            new android.support.v7.app.AlertDialog.Builder(getContext())
                    .setMessage(R.string.room_creation_limit)
                    .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            if (getActivity() instanceof AccountMenuNavigation)
                                ((AccountMenuNavigation) getActivity()).forceSelection(R.id.nav_my_account);

                        }
                    }).show();

        } else if (type.equals("INCOMPLETE_PROFILE")) {

            CharSequence message = MessageUtils.getRolliMessages(params, getContext());

            new android.support.v7.app.AlertDialog.Builder(getContext())
                    .setTitle(R.string.room_validation_status)
                    .setMessage(message)
                    .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (getActivity() instanceof AccountMenuNavigation)
                                ((AccountMenuNavigation) getActivity()).forceSelection(R.id.nav_my_account);
                        }
                    }).show();


        } else if (type.equals("MAINTENANCE")) {

            // The params for this type are read as a JSON array of title then description; if
            // reading fails, the defaults still in place are shown.
            JSONArray title = (JSONArray) params;
            String titleMessage = getString(R.string.maintenance_title);
            String description = getString(R.string.maintenance_description);

            try {
                titleMessage = title.getString(0);
                description = title.getString(1);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            new android.support.v7.app.AlertDialog.Builder(getContext())
                    .setTitle(titleMessage)
                    .setMessage(description)
                    .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    }).show();

        } else {
            // Any other error type goes to the host activity when it handles internet errors, else
            // to the general error message.
            if (getActivity() instanceof InternetErrorInterface) {

                ((InternetErrorInterface) getActivity()).responseError(type, params);

            } else {
                MessageUtils.showErrorMessage(getContext(), type, params);
            }
        }
    }

    /**
     * Needs the fragment view to exist, since each layout is found through getView.
     */
    private void cleanErrors() {

        TextInputLayout til = getView().findViewById(R.id.frg_cr_til_event);
        til.setError(null);

        til = getView().findViewById(R.id.frg_cr_til_seat_count);
        til.setError(null);

        til = getView().findViewById(R.id.frg_cr_til_city_from);
        til.setError(null);

        til = getView().findViewById(R.id.frg_cr_til_city_to);
        til.setError(null);

        til = getView().findViewById(R.id.frg_cr_til_desc);
        til.setError(null);

        til = getView().findViewById(R.id.frg_cr_til_date_from);
        til.setError(null);
    }

    /**
     * The share screen gets both cities, the seat count and the start date in two formats: a
     * yyyy-MM-dd filter date and a readable date text.
     */
    private final SimpleRollinResponse saveResponse = new SimpleRollinResponse() {
        @Override
        public void successResponse() {

            progressIndicator.hideLoadingBar();

            SimpleDateFormat filterDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            SimpleDateFormat formatedDate = new SimpleDateFormat("dd 'de' MMMM 'a las' hh:mm aa", Locale.getDefault());


            Intent shareIntent = new Intent(getActivity(), ShareActivity.class);

            shareIntent.putExtra("from_city", cityFrom.full_name);
            shareIntent.putExtra("from_city_id", cityFrom.id);
            shareIntent.putExtra("to_city", cityTo.full_name);
            shareIntent.putExtra("to_city_id", cityTo.id);
            shareIntent.putExtra("seats", frgCrSpnSeatCount.getText().toString());
            shareIntent.putExtra("type", "ROOM");
            shareIntent.putExtra("filter_date", String.valueOf(filterDate.format(dateFrom)));
            shareIntent.putExtra("format_date", String.valueOf(formatedDate.format(dateFrom)));
            // Clearing the task removes the publishing screens, so going back from the share
            // screen does not return to this form.
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                    Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(shareIntent);
        }
    };


    @Override
    public void onStop() {
        // Cancels any save still in progress so its callbacks do not run after the fragment stops.
        if (saveTask != null)
            saveTask.cancel(true);

        super.onStop();
    }

    @Override
    public String getTitle() {
        return getString(R.string.create_room__title);
    }
}
