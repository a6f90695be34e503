/*
 * A filter form for a search, shown as a bottom sheet, where each choice unlocks the next: picking
 * an origin city from suggestions reveals the destination field, and picking a destination reveals
 * the event field. setupDialog fills the form from stored SearchParams and wires the listeners.
 * The search button runs Saripaar validation, then onValidationSucceeded checks the cities and
 * dismisses the sheet. Every dismissal, including a swipe down, goes through onDismiss, which
 * writes the form back into SearchParams, saves it and hands it to the SearchListener. The date
 * fields and the event field are filled through a DatePickerDialog and a result from
 * EventChooserActivity.
 */
package com.evmevia.rollin.fragments.home;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.widget.NestedScrollView;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evmevia.rollin.EventChooserActivity;
import com.evmevia.rollin.R;
import com.evmevia.rollin.adapters.CityAdapter;
import com.evmevia.rollin.interfaces.AllowSearchParameters;
import com.evmevia.rollin.interfaces.HomeListener;
import com.evmevia.rollin.interfaces.InternetErrorInterface;
import com.evmevia.rollin.interfaces.SearchListener;
import com.evmevia.rollin.models.others.SearchParams;
import com.evmevia.rollin.services.ResourceService;
import com.evmevia.rollin.utils.AppState;
import com.evmevia.rollin.utils.MessageUtils;
import com.evmevia.rollin.views.DelayNiceAutoCompleteTextView;
import com.evmevia.rollin.views.NiceAutoCompleteTextView;
import com.mobsandgeeks.saripaar.Rule;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.transitionseverywhere.TransitionManager;
import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class FilterBottomSheetFragment extends BottomSheetDialogFragment implements InternetErrorInterface, DatePickerDialog.OnDateSetListener, Validator.ValidationListener, HomeListener, AllowSearchParameters {

    /**
     * onActivityResult uses this code to tell the event chooser's result apart from other results,
     * which it passes to super.
     */
    private static final int REQUEST_CODE_CHOOSE_EVENT = 7898;
    private Validator validator;
    private ResourceService resourceService;
    /**
     * Saripaar reads this annotation when validate() runs, so an empty seat count stops the search
     * and shows this message instead.
     */
    @NotEmpty(messageResId = R.string.field_empty_seat_count)
    private MaterialBetterSpinner frgHomeSpnSeatCount;
    private TextInputLayout frgHomeTilCityTo;
    private DelayNiceAutoCompleteTextView frgHomeAutoCityFrom;
    private CheckBox frgHomeChkAllowInter;
    private LinearLayout frgHomeContainerChkAllow;
    private NestedScrollView frgHomeNested;
    private CityAdapter cityFromAdapter;
    private Button frgHomeBtnSearch;
    /**
     * Set when a date field is tapped and read in onDateSet, since both date fields share one
     * callback and this flag is the only record of which field opened the picker.
     */
    private boolean dateStartPickerClicked = false;
    private EditText frgHomeEtEvent;
    private TextInputEditText frgHomeIetDateStart;
    private TextInputEditText frgHomeIetDateEnd;
    private CityAdapter cityToAdapter;
    private DelayNiceAutoCompleteTextView frgHomeAutoCityTo;
    private TextInputLayout frgHomeTilEvent;
    private SearchParams searchParams;
    /**
     * -1 means no event is chosen; saveBeforeClose turns -1 into a null event id.
     */
    private int selectedEventId = -1;
    /**
     * Defaults to rooms mode; the two published*Selected callbacks change it. It is read only in
     * setupDialog, so a change takes effect the next time the sheet is built.
     */
    private boolean roomSelected = true;
    private SearchListener searchListener;
    private final AdapterView.OnItemClickListener cityFromClicked = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The keyboard is hidden first so the sheet can re-layout while the destination field
            // appears.
            InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(frgHomeAutoCityFrom.getWindowToken(), 0);

            TransitionManager.beginDelayedTransition(frgHomeNested);

            // An item click only counts as a real city when the view reports it came from the
            // popup; otherwise the downstream fields stay hidden. The destination adapter receives
            // the origin id, so its suggestions depend on the origin.
            if (frgHomeAutoCityFrom.isSelectionFromPopUp()) {
                searchParams.setCityFrom(cityFromAdapter.getItem(position));
                cityToAdapter.setCityFromId(searchParams.getCityFrom().id);

                frgHomeTilCityTo.setVisibility(View.VISIBLE);
                frgHomeTilEvent.setVisibility(View.GONE);
            } else {
                frgHomeTilCityTo.setVisibility(View.GONE);
                frgHomeTilEvent.setVisibility(View.GONE);
            }

            // Any new origin makes the earlier destination and event invalid, so both are cleared
            // on every click.
            cleanCityTo();
            cleanEvent();
        }
    };
    private final NiceAutoCompleteTextView.SelectionFromPopUpChangeListener cityFromPopUp = new NiceAutoCompleteTextView.SelectionFromPopUpChangeListener() {
        @Override
        public void SelectionFromPopUpChanged(boolean isSelection) {
            // Editing the text after a popup pick turns the selection off. The origin is then
            // dropped and the whole chain below it is hidden and cleared.
            if (!isSelection) {
                searchParams.setCityFrom(null);
                TransitionManager.beginDelayedTransition(frgHomeNested);
                frgHomeTilCityTo.setVisibility(View.GONE);
                frgHomeTilEvent.setVisibility(View.GONE);

                cleanCityTo();
                cleanEvent();
            }
        }
    };
    private final AdapterView.OnItemClickListener cityToClicked = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(frgHomeAutoCityTo.getWindowToken(), 0);

            TransitionManager.beginDelayedTransition(frgHomeNested);
            if (frgHomeAutoCityTo.isSelectionFromPopUp()) {
                searchParams.setCityTo(cityToAdapter.getItem(position));
                frgHomeTilEvent.setVisibility(View.VISIBLE);
            } else {
                frgHomeTilEvent.setVisibility(View.GONE);
            }

            cleanEvent();
        }
    };
    private final NiceAutoCompleteTextView.SelectionFromPopUpChangeListener cityToPopup = new NiceAutoCompleteTextView.SelectionFromPopUpChangeListener() {
        @Override
        public void SelectionFromPopUpChanged(boolean isSelection) {
            if (!isSelection) {
                searchParams.setCityTo(null);
                // "-1" is the value setupDialog reads as no event, so a stale event is not
                // restored the next time the form is filled.
                searchParams.setEventId("-1");
                searchParams.setEventName("");
                TransitionManager.beginDelayedTransition(frgHomeNested);
                frgHomeTilEvent.setVisibility(View.GONE);

                cleanEvent();
            }
        }
    };
    private BottomSheetBehavior.BottomSheetCallback mBottomSheetBehaviorCallback = new BottomSheetBehavior.BottomSheetCallback() {

        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            // Closes the fragment when the sheet is swiped fully away, which routes the swipe
            // through onDismiss so the form is still saved.
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dismiss();
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {

        }
    };
    private final View.OnClickListener chooseEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The chooser needs a confirmed destination id to pass as "city_id". Typed text alone
            // fails the popup check even when cityTo was set earlier.
            if (searchParams.getCityTo() == null || !frgHomeAutoCityTo.isSelectionFromPopUp()) {
                Toast.makeText(getContext(), R.string.should_select_city_to, Toast.LENGTH_SHORT).show();
            }
            else {
                // The old event is cleared before the chooser opens. A cancelled choice therefore
                // leaves the field empty, and so does onActivityResult.
                cleanEvent();
                Intent intent = new Intent(getContext(), EventChooserActivity.class);
                intent.putExtra("city_id", searchParams.getCityTo().id);
                ActivityOptionsCompat options=ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity());
                startActivityForResult(intent,REQUEST_CODE_CHOOSE_EVENT, options.toBundle());
            }
        }
    };
    private final View.OnClickListener searchClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only starts validation; the result arrives through onValidationSucceeded or
            // onValidationFailed.
            validator.validate();
        }
    };
    private final View.OnClickListener datePickerListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            final TextView field;
            if (v == frgHomeIetDateStart) {
                dateStartPickerClicked = true;
                field = frgHomeIetDateStart;
            } else {
                dateStartPickerClicked = false;
                field = frgHomeIetDateEnd;
                // The end date is bounded by the start date, so the end picker refuses to open
                // until a start date exists.
                if(frgHomeIetDateStart.getText().toString().isEmpty()){
                    Toast.makeText(getContext(),R.string.must_select_finish_date,Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            Calendar now = Calendar.getInstance();
            // The picker opens on the field's current date by parsing the displayed text back with
            // the display pattern. If the text does not parse, the stack trace is printed and the
            // picker opens on today.
            if (!field.getText().toString().isEmpty()) {
                SimpleDateFormat sdf = new SimpleDateFormat("dd 'de' MMMM, yyyy", Locale.getDefault());
                try {
                    now.setTime(sdf.parse(field.getText().toString()));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            final DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(),
                    FilterBottomSheetFragment.this, now.get(Calendar.YEAR),
                    now.get(Calendar.MONTH),
                    now.get(Calendar.DAY_OF_MONTH));

            DatePicker datePicker = datePickerDialog.getDatePicker();
            // The end date may range from the start date to 60 days after it. Adding 60 to
            // DAY_OF_YEAR rolls over months and years: a start on day 350 of a 365-day year gives
            // a maximum on day 45 of the next year.
            if(!dateStartPickerClicked) {
                SimpleDateFormat sdf2 = new SimpleDateFormat("dd 'de' MMMM, yyyy", Locale.getDefault());
                try {
                    now.setTime(sdf2.parse(frgHomeIetDateStart.getText().toString()));
                    datePicker.setMinDate(now.getTimeInMillis());
                    now.add(Calendar.DAY_OF_YEAR,60);
                    datePicker.setMaxDate(now.getTimeInMillis());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                // The minimum is set one second before now, which keeps today selectable while
                // ruling out earlier days.
                Calendar oneSecondAgo = Calendar.getInstance();
                oneSecondAgo.add(Calendar.SECOND, -1);
                datePicker.setMinDate(oneSecondAgo.getTimeInMillis());
            }
            datePickerDialog.show();
            // Opening the start picker clears both fields right away, so the end date is always
            // picked again after a new start date.
            if (v == frgHomeIetDateStart) {
                field.setText("");
                frgHomeIetDateEnd.setText("");
            }
        }
    };

    /**
     * Returns a new fragment on every call; the dialog is built later, in setupDialog.
     */
    public static FilterBottomSheetFragment getInstance() {
        return new FilterBottomSheetFragment();
    }

    /**
     * Must be set before the sheet is dismissed, because onDismiss calls the listener without a
     * null check.
     */
    public void setSearchListener(SearchListener searchListener) {
        this.searchListener = searchListener;
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        View contentView = View.inflate(getContext(), R.layout.fragment_filter_bottom_sheet, null);
        frgHomeNested = contentView.findViewById(R.id.frg_home_nested);
        frgHomeAutoCityFrom = contentView.findViewById(R.id.frg_home_auto_city_from);
        frgHomeAutoCityTo = contentView.findViewById(R.id.frg_home_auto_city_to);
        frgHomeSpnSeatCount = contentView.findViewById(R.id.frg_home_spn_seat_count);
        frgHomeEtEvent = contentView.findViewById(R.id.frg_home_et_event);
        // The date fields are bound by these ids. frgHomeIetDateStart is the field used as the
        // lower bound in datePickerListener.
        frgHomeIetDateStart = contentView.findViewById(R.id.frg_home_iet_date_finish);
        frgHomeIetDateEnd = contentView.findViewById(R.id.frg_home_iet_date_rollin);
        frgHomeChkAllowInter = contentView.findViewById(R.id.frg_home_chk_allow_inter);
        frgHomeBtnSearch = contentView.findViewById(R.id.frg_home_btn_search);
        frgHomeContainerChkAllow = contentView.findViewById(R.id.frg_home_container_chk_allow);
        frgHomeTilCityTo = contentView.findViewById(R.id.frg_home_til_city_to);
        frgHomeTilEvent = contentView.findViewById(R.id.frg_home_til_event);
        // Open the bottom sheet fully expanded
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                BottomSheetDialog d = (BottomSheetDialog) dialogInterface;
                FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
                BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                // Expanding in onShow is needed because the sheet view and its behavior only exist
                // once the dialog is shown.
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        // TYPE_NULL stops the keyboard from opening on the event field, so a tap only opens the
        // event chooser.
        frgHomeEtEvent.setInputType(InputType.TYPE_NULL);

        // Loaded only on the first setup. If setupDialog runs again on the same instance, it keeps
        // the in-memory params, which may hold unsaved edits.
        if (searchParams == null) {
            searchParams = SearchParams.load(getContext());
        }

        if (searchParams.getCityFrom() != null) {
            frgHomeAutoCityFrom.setText(searchParams.getCityFrom().full_name);
            // Restored cities are marked as popup selections, so the validity checks treat them
            // like fresh picks.
            frgHomeAutoCityFrom.setSelectionFromPopUp(true);
        } else {
            frgHomeAutoCityFrom.setText("");
        }
        if (searchParams.getCityTo() != null) {
            frgHomeAutoCityTo.setText(searchParams.getCityTo().full_name);
            frgHomeAutoCityTo.setSelectionFromPopUp(true);
        } else {
            frgHomeAutoCityTo.setText("");
        }

        // Both "-1" and null mean no event. Only another id is parsed as an int and restored along
        // with its name, and an id that is not numeric throws NumberFormatException.
        if ("-1".equals(searchParams.getEventId())) {
            frgHomeEtEvent.setText("");
        } else if (searchParams.getEventId() != null) {
            selectedEventId = Integer.parseInt(searchParams.getEventId());
            frgHomeEtEvent.setText(searchParams.getEventName());
        }

        // The fields start hidden when the level above them is empty, matching what the click
        // listeners would show.
        if (searchParams.getCityFrom() == null) {
            frgHomeTilCityTo.setVisibility(View.GONE);
        }

        if (searchParams.getCityTo() == null) {
            frgHomeTilEvent.setVisibility(View.GONE);
        }

        cityFromAdapter = new CityAdapter(getContext(), this);
        frgHomeAutoCityFrom.setAdapter(cityFromAdapter);

        cityToAdapter = new CityAdapter(getContext(), this);
        // An empty string is passed when there is no origin, which leaves the destination adapter
        // without an origin id.
        cityToAdapter.setCityFromId(searchParams.getCityFrom() == null ? "" : searchParams.getCityFrom().id);
        frgHomeAutoCityTo.setAdapter(cityToAdapter);

        frgHomeAutoCityFrom.setOnItemClickListener(cityFromClicked);
        frgHomeAutoCityFrom.setSelectionFromPopUpChangeListener(cityFromPopUp);
        frgHomeAutoCityTo.setOnItemClickListener(cityToClicked);
        frgHomeAutoCityTo.setSelectionFromPopUpChangeListener(cityToPopup);

        frgHomeIetDateStart.setOnClickListener(datePickerListener);
        frgHomeIetDateEnd.setOnClickListener(datePickerListener);

        frgHomeSpnSeatCount.setAdapter(ArrayAdapter.createFromResource(getContext(), R.array.seats_count_room, android.R.layout.simple_dropdown_item_1line));

        frgHomeEtEvent.setOnClickListener(chooseEvent);

        frgHomeBtnSearch.setOnClickListener(searchClick);
        dialog.setContentView(contentView);
        // Runs after setContentView because the content view only gets its bottom sheet parent
        // once it is placed in the dialog.
        BottomSheetBehavior.from((View) contentView.getParent()).setBottomSheetCallback(mBottomSheetBehaviorCallback);
        frgHomeChkAllowInter.setChecked(searchParams.allowIntermediateCities());

        // Dates are stored as yyyy-MM-dd and shown as the long localized pattern, and
        // saveBeforeClose converts them back. If the start date fails to parse, the end date is
        // left as it was.
        SimpleDateFormat sdfDateFormatted = new SimpleDateFormat("dd 'de' MMMM, yyyy", Locale.getDefault());
        SimpleDateFormat sdfDateWService = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        try {
            if (searchParams.getDateFrom() != null && !searchParams.getDateFrom().isEmpty()) {
                frgHomeIetDateStart.setText(sdfDateFormatted.format(sdfDateWService.parse(searchParams.getDateFrom())));
            } else {
                frgHomeIetDateStart.setText("");
            }
            if (searchParams.getDateTo() != null && !searchParams.getDateTo().isEmpty()) {
                frgHomeIetDateEnd.setText(sdfDateFormatted.format(sdfDateWService.parse(searchParams.getDateTo())));
            } else {
                frgHomeIetDateEnd.setText("");
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        frgHomeSpnSeatCount.setText(String.valueOf(searchParams.getSeatCount()));
        // The service and validator are created once per fragment instance. Validator(this) scans
        // this fragment's annotated fields, so it must be built on the fragment that owns
        // frgHomeSpnSeatCount.
        if (resourceService == null) {
            resourceService = new ResourceService(this);
            validator = new Validator(this);
            validator.setValidationListener(this);
        }
        // Rooms mode and rollin mode use different seat count lists. Only rollin mode shows the
        // option to allow intermediate cities.
        if (roomSelected) {
            if (null != frgHomeSpnSeatCount) {
                frgHomeSpnSeatCount.setAdapter(ArrayAdapter.createFromResource(getContext(), R.array.seats_count_room, android.R.layout.simple_dropdown_item_1line));
                if (frgHomeSpnSeatCount.getText().toString().equals("3")) {
                    // Rooms: a seat count of 3 is replaced by 2
                    frgHomeSpnSeatCount.setText("2");
                }
            }
            if (null != frgHomeContainerChkAllow) {
                frgHomeContainerChkAllow.setVisibility(View.GONE);
            }
        } else {
            if (null != frgHomeSpnSeatCount) {
                frgHomeSpnSeatCount.setAdapter(ArrayAdapter.createFromResource(getContext(), R.array.seats_count_rollin, android.R.layout.simple_dropdown_item_1line));
            }
            if (null != frgHomeContainerChkAllow) {
                frgHomeContainerChkAllow.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The form is saved before the listener runs, so the listener and the stored params see
        // the same values.
        saveBeforeClose();
        searchListener.search(searchParams);
        super.onDismiss(dialog);
    }

    /**
     * Copies the form into searchParams and saves it. The seat count text must be an integer: an
     * empty or non-numeric value throws NumberFormatException.
     */
    private void saveBeforeClose() {
        final SimpleDateFormat sfdFormatted = new SimpleDateFormat("dd 'de' MMMM, yyyy", Locale.getDefault());
        final SimpleDateFormat sfdWithService = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        searchParams.setSeatCount(Integer.parseInt(frgHomeSpnSeatCount.getText().toString()));
        searchParams.setAllowIntermediateCities(frgHomeChkAllowInter.isChecked());
        searchParams.setEventId(selectedEventId == -1 ? null : String.valueOf(selectedEventId));

        searchParams.setEventName(frgHomeEtEvent.getText().toString());
        try {
            String dateStart = frgHomeIetDateStart.getText().toString();
            String dateFinish = frgHomeIetDateEnd.getText().toString();
            // Display dates are turned back into service format; an empty field stores null rather
            // than an empty string. A parse failure skips any assignment still left in the try
            // block.
            if (!dateStart.isEmpty()) {
                searchParams.setDateFrom(sfdWithService.format(sfdFormatted.parse(dateStart)));
            } else {
                searchParams.setDateFrom(null);
            }
            if (!dateFinish.isEmpty()) {
                searchParams.setDateTo(sfdWithService.format(sfdFormatted.parse(dateFinish)));
            } else {
                searchParams.setDateTo(null);
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }
        searchParams.setEventName(frgHomeEtEvent.getText().toString());
        // Saves through the application context from AppState rather than the fragment's own
        // context.
        searchParams.save(AppState.getInstance().getApplicationContext());
    }

    /**
     * Clears only the text and the model value. The destination and event fields keep their
     * visibility, which the caller sets.
     */
    private void cleanCityTo() {
        frgHomeAutoCityTo.setText("");
        searchParams.setCityTo(null);
    }

    private void cleanEvent() {
        frgHomeEtEvent.setText("");
        selectedEventId = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_CHOOSE_EVENT) {
            if (resultCode == Activity.RESULT_OK) {
                // The chooser returns "event_id" and "event_title". A missing id falls back to -1,
                // which counts as no event. Any other result code clears the event.
                selectedEventId = data.getIntExtra("event_id", -1);
                frgHomeEtEvent.setText(data.getStringExtra("event_title"));
            } else {
                selectedEventId = -1;
                frgHomeEtEvent.setText("");
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // Callbacks that arrive while the picker view is not on screen are ignored, so they cannot
        // overwrite a field.
        if (!view.isShown()) {
            return;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("dd 'de' MMMM, yyyy", Locale.getDefault());
        Calendar calDate = Calendar.getInstance();
        calDate.set(Calendar.YEAR, year);
        calDate.set(Calendar.MONTH, month);
        calDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        TextView textField;
        // A new start date always clears the end date, because the end's allowed range depends on
        // the start.
        if (dateStartPickerClicked) {
            textField = frgHomeIetDateStart;
            frgHomeIetDateEnd.setText("");
        } else {
            textField = frgHomeIetDateEnd;
        }
        textField.setText(sdf.format(calDate.getTime()));
    }

    @Override
    public void onValidationSucceeded() {
        // Typed text that never came from the popup is discarded so only confirmed cities are
        // searched. Both fields are cleared this way before the checks below.
        if (!frgHomeAutoCityFrom.isSelectionFromPopUp()) {
            frgHomeAutoCityFrom.setText("");
            searchParams.setCityFrom(null);
        }
        if (!frgHomeAutoCityTo.isSelectionFromPopUp()) {
            frgHomeAutoCityTo.setText("");
            searchParams.setCityTo(null);
        }
        // A destination with working == 0 blocks the search with a message. So do equal origin and
        // destination ids: both "12" shows same_city. A missing destination compares the id with
        // null, which is false, so the sheet is dismissed.
        if (searchParams.getCityTo() != null && searchParams.getCityTo().working == 0) {
            Toast.makeText(getContext(), R.string.city_to_not_enabled, Toast.LENGTH_SHORT).show();
        } else if (searchParams.getCityFrom() != null && searchParams.getCityFrom().id.equals((searchParams.getCityTo() != null ? searchParams.getCityTo().id : null))) {
            Toast.makeText(getContext(), R.string.same_city, Toast.LENGTH_SHORT).show();
        } else {
            dismiss();
        }
    }

    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        // Only the first failed rule of the first error is shown; the break stops further
        // messages.
        for (ValidationError error : errors) {
            List<Rule> rules = error.getFailedRules();
            String message = rules.get(0).getMessage(getContext());
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
            break;
        }
    }

    @Override
    public void responseError(String message, Object errorDescription) {
        // Error reporting is handed to MessageUtils with the fragment's context.
        MessageUtils.showErrorMessage(getContext(), message, errorDescription);
    }

    @Override
    public void publishedRollinsSelected() {
        // Switches the next built form to rollin mode, with the rollin seat list and the
        // intermediate city option.
        roomSelected = false;
    }

    @Override
    public void publishedRoomsSelected() {
        // Switches the next built form back to rooms mode, which hides the intermediate city
        // option.
        roomSelected = true;
    }

    @Override
    public void setParams(SearchParams searchParams) {

    }
}
