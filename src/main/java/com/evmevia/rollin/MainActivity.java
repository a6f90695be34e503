/*
 * Main screen that hosts the bottom navigation, profile loading and a three-step trip publishing
 * form. The user picks origin and destination cities from autocomplete popups, and publishStep2
 * saves them into SearchParams and refreshes the home wall. Tapping the date field opens a date
 * picker limited to today through 60 days ahead; onDateSet stores the day and opens a time picker,
 * whose listener rejects past times and fills formattedTripDate and filterDate. publishStep3 needs
 * that date and starts getExtraInfo, whose success opens MapsActivity with the collected values.
 * Server requests are held as Cancelable fields that onStop cancels, and onStart restarts the
 * profile and extra-info requests when needed.
 */
package com.evmevia.rollin;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import co.ceryle.segmentedbutton.SegmentedButtonGroup;

import com.evmevia.rollin.adapters.CityAdapter;
import com.evmevia.rollin.decorators.AccountMenuNavigation;
import com.evmevia.rollin.fragments.HourPickerDialog;
import com.evmevia.rollin.fragments.dialogs.MaintenanceFragment;
import com.evmevia.rollin.fragments.home.MainHomeFragment;
import com.evmevia.rollin.interfaces.CanSetTitle;
import com.evmevia.rollin.interfaces.Cancelable;
import com.evmevia.rollin.interfaces.ExtraInfoRollinResponse;
import com.evmevia.rollin.interfaces.HasProgressIndicator;
import com.evmevia.rollin.interfaces.MessageHandler;
import com.evmevia.rollin.interfaces.PassenRollinResponse;
import com.evmevia.rollin.interfaces.ProfileTracker;
import com.evmevia.rollin.interfaces.RollerRollinResponse;
import com.evmevia.rollin.interfaces.UploadProgressListener;
import com.evmevia.rollin.models.Payment;
import com.evmevia.rollin.models.Roller;
import com.evmevia.rollin.models.Rolli;
import com.evmevia.rollin.models.SimpleCity;
import com.evmevia.rollin.models.others.ExtraInfo;
import com.evmevia.rollin.models.others.SearchParams;
import com.evmevia.rollin.services.ResourceService;
import com.evmevia.rollin.services.RollerService;
import com.evmevia.rollin.services.TravelService;
import com.evmevia.rollin.tours.ConfirmationTour;
import com.evmevia.rollin.utils.CustomTimePickerDialog;
import com.evmevia.rollin.utils.DebugUtils;
import com.evmevia.rollin.utils.NavigationUtils;
import com.evmevia.rollin.views.DelayNiceAutoCompleteTextView;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.transitionseverywhere.Slide;
import com.transitionseverywhere.Transition;
import com.transitionseverywhere.TransitionManager;
import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import ss.com.bannerslider.views.BannerSlider;

public class MainActivity extends AccountMenuNavigation
        implements NavigationView.OnNavigationItemSelectedListener, ProfileTracker,
        MessageHandler, UploadProgressListener, HasProgressIndicator,
        FragmentManager.OnBackStackChangedListener, CanSetTitle, DrawerLayout.DrawerListener,
        DatePickerDialog.OnDateSetListener, HourPickerDialog.onValueChangedListener {

    private static final String ROLLER_TAG = "roller";
    /**
     * Request code handed to startResolutionForResult when the location settings need user action;
     * onActivityResult only forwards it to super.
     */
    private static final int REQUEST_CHECK_SETTINGS = 5698;
    private Handler mHandler;
    private DrawerLayout drawer;
    private Toolbar toolbar;
    private CircleImageView headerProfileImg;
    private TextView headerName;
    private TextView headerLine1;

    private BottomNavigationView navigationView;

    private DelayNiceAutoCompleteTextView publishCityFrom;
    private TextInputEditText frgCrRollinIetDateRollin;
    private DelayNiceAutoCompleteTextView publishCityTo;
    private MaterialBetterSpinner frgCrRollinSpnSeatCount;
    private TextView dateDayLabel;
    private TextView dateHourLabel;
    private RelativeLayout publishForm;
    private RelativeLayout publishStep2View;
    private RelativeLayout publishStep1View;

    private ProgressBar progressBar;
    private ProgressBar normalProgressBar;
    private BannerSlider mainBannerSlider;
    /**
     * Last profile delivered by passenProfileResponse; while it is null, onStart asks for the
     * profile again.
     */
    private Rolli profileUser;
    private ResourceService resourceService;
    private RollerService rollerService;
    /**
     * Pending profile request, stored so onStop can cancel it.
     */
    private Cancelable task;
    private Cancelable advertisementTask;
    /**
     * Non-null while the extra-info request is pending; cleared on success and in responseError,
     * so a value left after onStop makes onStart send the request again.
     */
    private Cancelable extraTask;
    private TravelService travelService;
    private ViewGroup tabs;
    private ActionBarDrawerToggle toggle;
    private CityAdapter cityFromAdapter;
    private CityAdapter cityToAdapter;
    /**
     * Both cities are set only by a pick from the suggestion popup, and clearCities resets them to
     * null; publishStep2 refuses to continue while either is null.
     */
    private SimpleCity cityFrom;
    private SimpleCity cityTo;
    /**
     * True when the first segment (captain) is chosen; extraInfoRollinResponse turns it into the
     * role "CAPTAIN" or "PARTNER".
     */
    private Boolean isCaptainPublish;
    /**
     * Trip date as "yyyy-MM-dd HH:mm:ss", written only by timeSetListener after a future time is
     * accepted; publishStep3 stays blocked while it is null.
     */
    private String formattedTripDate;
    /**
     * Same moment as formattedTripDate but date only ("yyyy-MM-dd"); sent to MapsActivity as
     * filter_date.
     */
    private String filterDate;
    private ConfirmationTour confirmationTour;

    /**
     * Only a pick from the popup changes cityFrom, so typed text that matches nothing keeps the
     * previous selection. The focus is cleared and the keyboard hidden in either case.
     */
    private final AdapterView.OnItemClickListener cityFromClicked = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (publishCityFrom.isSelectionFromPopUp()) {
                cityFrom = cityFromAdapter.getItem(position);
                // The destination adapter gets the chosen origin's id, so its suggestions can
                // depend on the origin.
                cityToAdapter.setCityFromId(cityFrom.id);
            }
            publishCityFrom.clearFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // getSystemService may return null, so the keyboard is hidden only when a manager is
            // available.
            if (imm != null)
                imm.hideSoftInputFromWindow(publishCityFrom.getWindowToken(), 0);
        }
    };

    private final AdapterView.OnItemClickListener cityToClicked = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // As with the origin, typed text alone never sets cityTo.
            if (publishCityTo.isSelectionFromPopUp())
                cityTo = cityToAdapter.getItem(position);
            publishCityTo.clearFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.hideSoftInputFromWindow(publishCityTo.getWindowToken(), 0);
        }
    };

    /**
     * Opens the date picker for the trip. Its callback is the activity's onDateSet, which then
     * chains into the time picker.
     */
    private final View.OnClickListener datePickerListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            TextInputEditText iet = frgCrRollinIetDateRollin;
            DatePickerDialog dpd = null;
            if (!iet.getText().toString().isEmpty()) {
                // Start the picker on the date already entered
                Calendar c = Calendar.getInstance();
                // This pattern must match the text OnValueChanged writes into the field; if
                // parsing fails the stack trace is printed and dpd stays null.
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd 'de' MMMM, yyyy, hh:mm aa", Locale.getDefault());
                try {
                    c.setTime(dateFormat.parse(iet.getText().toString()));
                    dpd = new DatePickerDialog(MainActivity.this, MainActivity.this,
                            c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            // When the field is empty or could not be parsed, the dialog is built with -1 for
            // year, month and day.
            if (dpd == null)
                dpd = new DatePickerDialog(MainActivity.this, MainActivity.this, -1, -1, -1);

            DatePicker picker = dpd.getDatePicker();

            // Allow dates from today up to 60 days ahead
            final Calendar minCalendar = Calendar.getInstance();
            // Clearing the time fields moves the minimum to midnight at the start of today, so the
            // whole current day stays selectable.
            minCalendar.set(Calendar.HOUR_OF_DAY, 0);
            minCalendar.set(Calendar.MINUTE, 0);
            minCalendar.set(Calendar.SECOND, 0);
            minCalendar.set(Calendar.MILLISECOND, 0);
            picker.setMinDate(minCalendar.getTimeInMillis());

            // The same Calendar is reused for the maximum after setMinDate has already read its
            // millis. For example, starting from today's midnight it becomes 23:59:59.999 on the
            // day 60 days later.
            minCalendar.add(Calendar.DAY_OF_YEAR, 60);
            minCalendar.set(Calendar.HOUR_OF_DAY, 23);
            minCalendar.set(Calendar.MINUTE, 59);
            minCalendar.set(Calendar.SECOND, 59);
            minCalendar.set(Calendar.MILLISECOND, 999);
            picker.setMaxDate(minCalendar.getTimeInMillis());

            dpd.show();
        }
    };

    /**
     * Date chosen in onDateSet, with the month zero-based as in Calendar; read later by
     * timeSetListener and OnValueChanged.
     */
    private int selectedYear;
    private int selectedMonth;
    private int selectedDay;

    /**
     * Combines the stored day with the picked hour and minute, turns down times that are already
     * past, and otherwise fills the labels and the two date strings.
     */
    private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
            SimpleDateFormat format = new SimpleDateFormat("dd 'de' MMMM, yyyy, hh:mm aa", Locale.getDefault());
            // Seconds and milliseconds are never reset, so they keep the values from the moment
            // this Calendar was created, and the seconds appear in formattedTripDate.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.YEAR, selectedYear);
            calendar.set(Calendar.MONTH, selectedMonth);
            calendar.set(Calendar.DAY_OF_MONTH, selectedDay);
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calendar.set(Calendar.MINUTE, minute);

            // A rejected time only shows the message, so formattedTripDate and the labels keep
            // whatever an earlier accepted pick left in them.
            if (Calendar.getInstance().getTimeInMillis() > calendar.getTimeInMillis()) {
                Snackbar.make(findViewById(R.id.main_coordinator), "Debes escoger una hora mayor a este momento.", Snackbar.LENGTH_LONG).show();
            } else {
                // Debug text built from the raw fields, so the zero-based month shows January as
                // 0.
                String date = "Fecha: " + selectedYear + "-" + selectedMonth + "-" + selectedDay + " " + hourOfDay + ":" + minute;
                Log.d("DATE SELECTED", format.format(calendar.getTime()));
                Log.d("DATE SELECTED", date);
                // The hour label uses a 12-hour clock with an AM/PM marker: hour 17, minute 5
                // shows as 05:05 plus the locale's PM marker, while formattedTripDate keeps the
                // 24-hour form 17:05.
                format = new SimpleDateFormat("hh:mm aa", Locale.getDefault());
                dateHourLabel.setText(format.format(calendar.getTime()));
                format = new SimpleDateFormat("dd 'de' MMM", Locale.getDefault());
                dateDayLabel.setText(format.format(calendar.getTime()));
                format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                formattedTripDate = format.format(calendar.getTime());
                format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                filterDate = format.format(calendar.getTime());
            }
        }
    };
    /**
     * Keeps the downloaded profile and caches its fields in the default SharedPreferences. The
     * cached "birth_date" is what validateUserCompleteData checks. profile_image_id is the first
     * image's id, or null when the list is null or empty. Any pending payment opens the payment
     * screen right away.
     */
    private final PassenRollinResponse passenProfileResponse = new PassenRollinResponse() {
        @Override
        public void successResponse(Rolli rolli) {
            profileUser = rolli;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
            prefs.edit()
                    .putString("user_id", rolli.id)
                    .putString("first_name", rolli.first_name)
                    .putString("full_name", rolli.first_name + " " + rolli.last_name)
                    .putString("profile_image_id", rolli.profileImages != null && !rolli.profileImages.isEmpty() ? String.valueOf(rolli.profileImages.get(0).id) : null)
                    .putString("birth_date", rolli.birth_date)
                    .putString("email", rolli.email)
                    .apply();


            if (rolli.pendingPayments != null) {
                Log.d("TAG PAY PAY MF", rolli.pendingPayments.bill);
                showPaymentView(rolli.pendingPayments);
            }
        }
    };


    /**
     * A Roller is passed straight into the passenger handler so the shared fields are cached.
     * max_seat is then stored as the vehicle's maxSeatCount, or 4 when the roller or its nested
     * vehicle is null.
     */
    private final RollerRollinResponse rollerProfileResponse = new RollerRollinResponse() {
        @Override
        public void successResponse(Roller roller) {
            passenProfileResponse.successResponse(roller);
            // Set maximum seat count allowed per vehicle
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
            prefs.edit()
                    .putInt("max_seat", roller.vehicle != null && roller.vehicle.vehicle != null ? roller.vehicle.vehicle.maxSeatCount : 4)
                    .apply();
        }
    };

    private final MaintenanceFragment.MaintenanceListener maintenanceListener = new MaintenanceFragment.MaintenanceListener() {
        @Override
        public void onCloseMaintenance() {
            // Closing the maintenance dialog ends this activity.
            supportFinishAfterTransition();
        }
    };


    /**
     * Binds the views, wires the publish form and bottom navigation, and starts the location
     * settings check. Selecting home happens before the bottom listener is registered.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        this.progressBar = (ProgressBar) findViewById(R.id.main_pgr);
        this.toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        this.normalProgressBar = (ProgressBar) findViewById(R.id.main_pgr_normal);
        this.tabs = (ViewGroup) findViewById(R.id.main_tabs);
        this.publishForm = (RelativeLayout) findViewById(R.id.publish_form_view);
        this.publishStep1View = (RelativeLayout) findViewById(R.id.main_publish_view1);
        this.publishStep2View = (RelativeLayout) findViewById(R.id.main_publish_view2);
        this.frgCrRollinSpnSeatCount = (MaterialBetterSpinner) findViewById(R.id.publish_spn_seat_count);
        this.frgCrRollinIetDateRollin = (TextInputEditText) findViewById(R.id.publish_date_rollin);
        this.dateDayLabel = (TextView) findViewById(R.id.publish_date_day);
        this.dateHourLabel = (TextView) findViewById(R.id.publish_date_hour);

        setSupportActionBar(toolbar);


        /****** PUBLISH ******/

        // Cities from and to
        this.publishCityFrom = (DelayNiceAutoCompleteTextView) findViewById(R.id.publish_city_from);
        this.publishCityTo = (DelayNiceAutoCompleteTextView) findViewById(R.id.publish_city_to);
        this.cityFromAdapter = new CityAdapter(MainActivity.this, MainActivity.this);
        this.publishCityFrom.setAdapter(cityFromAdapter);
        this.cityToAdapter = new CityAdapter(MainActivity.this, MainActivity.this);
        // The destination adapter starts with an empty origin id; cityFromClicked replaces it once
        // an origin is picked.
        this.cityToAdapter.setCityFromId("");
        this.publishCityTo.setAdapter(cityToAdapter);
        this.publishCityFrom.setOnItemClickListener(cityFromClicked);
        this.publishCityTo.setOnItemClickListener(cityToClicked);

        // Puts the focus on the form container instead of leaving it in a city field.
        publishForm.requestFocus();

        resourceService = new ResourceService(MainActivity.this);
        // Lets onBackStackChanged switch the up arrow and the bottom navigation whenever fragments
        // are pushed or popped.
        getSupportFragmentManager().addOnBackStackChangedListener(this);
        setCustomTitle(getString(R.string.publish_title));

        checkLocationSettings();

        /******* HANDLER ******/
        mHandler = new Handler(this.getMainLooper());
        confirmationTour = new ConfirmationTour(this);

        // Runs before navigationView is assigned and before the bottom listener exists, so only
        // the drawer-style onNavigationItemSelected reacts (openHome and showAds), and clearCities
        // is not called for this first selection.
        forceSelection(R.id.nav_home);

        // Bottom Navigation
        this.navigationView = (BottomNavigationView) findViewById(R.id.bottom_navigation);
        navigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // Every tap on a bottom tab, including tapping home again, empties both city
                // fields and removes the cities from the saved SearchParams.
                clearCities();

                switch (item.getItemId()) {
                    // Only the home tab shows the publish form; every other tab hides it along
                    // with the driver/passenger tabs.
                    case R.id.nav_home:
                        hideTabs();
                        openHome();
                        showAds();

                        break;
                    case R.id.nav_my_rollins:
                        hideTabs();
                        hideAds();
                        openMyRollins();
                        break;
                    case R.id.nav_allies:
                        hideTabs();
                        hideAds();
                        openAllies();
                        break;
                    case R.id.nav_more:
                        hideTabs();
                        hideAds();
                        openMore();
                        break;
                    case R.id.nav_my_account:
                        hideTabs();
                        hideAds();
                        openAccountMenu();
                        break;
                }
                return true;
            }
        });

        // Defaults to captain to match the first segment, with the captain seat list loaded below.
        this.isCaptainPublish = true;
        // Seat count options depend on the traveller type
        final TextView typeLabel = (TextView) findViewById(R.id.publish_traveller_type_label);
        final TextView seatsTypeLabel = (TextView) findViewById(R.id.publish_seats_type);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.seats_count_rollin, android.R.layout.simple_dropdown_item_1line);
        frgCrRollinSpnSeatCount.setAdapter(adapter);
        // Seat count starts at "1" and is set back to "1" on every role change, so a value from
        // the other list is never kept.
        frgCrRollinSpnSeatCount.setText("1");
        ((SegmentedButtonGroup) findViewById(R.id.publish_traveller_type)).setOnClickedButtonListener(new SegmentedButtonGroup.OnClickedButtonListener() {
            @Override
            public void onClickedButton(int position) {
                ArrayAdapter<CharSequence> adapter;
                frgCrRollinSpnSeatCount.setText("1");
                // Position 0 is captain; any other position is treated as partner and gets a
                // different seat list.
                if (position == 0) {
                    typeLabel.setText(R.string.publish_traveler_captain);
                    seatsTypeLabel.setText(R.string.publish_seats_type_captain);
                    isCaptainPublish = true;
                    adapter = ArrayAdapter.createFromResource(getApplicationContext(),
                            R.array.seats_count_rollin, android.R.layout.simple_dropdown_item_1line);
                } else {
                    typeLabel.setText(R.string.publish_traveler_partner);
                    seatsTypeLabel.setText(R.string.publish_seats_type_partner);
                    isCaptainPublish = false;
                    adapter = ArrayAdapter.createFromResource(getApplicationContext(),
                            R.array.seats_count_room, android.R.layout.simple_dropdown_item_1line);
                }
                frgCrRollinSpnSeatCount.setAdapter(adapter);
            }
        });

        frgCrRollinIetDateRollin.setOnClickListener(datePickerListener);
        travelService = new TravelService(this);
    }

    /**
     * Returns the form to step 1 with no cities selected and removes both cities from the stored
     * search parameters.
     */
    private void clearCities() {
        publishCityFrom.setText("");
        publishCityTo.setText("");
        cityTo = null;
        cityFrom = null;
        publishStep1View.setVisibility(View.VISIBLE);
        publishStep2View.setVisibility(View.GONE);

        SearchParams params = SearchParams.load(this);
        params.setCityFrom(null);
        params.setCityTo(null);
        params.save(this);
    }

    /**
     * Runs when a date is confirmed in the picker from datePickerListener. It stores the day, then
     * opens the time picker at the time already in the field, or at the current time.
     */
    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        // The callback is ignored when the picker view is not shown.
        if (!datePicker.isShown()) {
            return;
        }

        selectedYear = year;
        selectedMonth = month;
        selectedDay = day;

        TextInputEditText iet = frgCrRollinIetDateRollin;
        Calendar calendar = Calendar.getInstance();
        // With an empty field or a parse failure, the calendar keeps the current time as the
        // starting value.
        if (!iet.getText().toString().isEmpty()) {
            SimpleDateFormat format = new SimpleDateFormat("dd 'de' MMMM, yyyy, hh:mm aa", Locale.getDefault());
            try {
                calendar.setTime(format.parse(iet.getText().toString()));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        TimePickerDialog timePicker = new CustomTimePickerDialog(this, timeSetListener,
                calendar.get(Calendar.HOUR_OF_DAY),
                CustomTimePickerDialog.getRoundedMinute(calendar.get(Calendar.MINUTE) + 30), false);

        timePicker.show();
    }

    /**
     * Writes the chosen whole hour on the stored day into the date field, with minutes fixed at 0,
     * in the same pattern datePickerListener and onDateSet parse. For example, hour 14 gives "...
     * 02:00" plus the PM marker.
     */
    @Override
    public void OnValueChanged(int hour) {
        SimpleDateFormat format = new SimpleDateFormat("dd 'de' MMMM, yyyy, hh:mm aa", Locale.getDefault());
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, selectedYear);
        calendar.set(Calendar.MONTH, selectedMonth);
        calendar.set(Calendar.DAY_OF_MONTH, selectedDay);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, 0);

        String formattedDate = format.format(calendar.getTime());
        frgCrRollinIetDateRollin.setText(formattedDate);
    }

    /**
     * A cached birth_date counts as complete data: the driver/passenger tabs and the publish
     * screen open. Without it the publish form is hidden and the update-data screen opens.
     */
    public void validateUserCompleteData() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String birthDate = prefs.getString("birth_date", null);
        if (birthDate != null) {
            showTabs();
            openPublish();
        } else {
            hideAds();
            openUpdateData();
        }
    }

    public void validateFastrackData() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Marks in preferences that the update-data screen was reached through this path before
        // opening it.
        prefs.edit()
                .putBoolean("from_fastrack", true)
                .apply();

        hideAds();
        openUpdateData();
    }

    public void fastrackDataUpdated() {
        openHome();
        showAds();
    }

    /**
     * Creates RollerService on first use and keeps the request in task so onStop can cancel it;
     * rollerProfileResponse handles the result.
     */
    @Override
    public void updateProfile() {
        if (rollerService == null) rollerService = new RollerService(this);
        // Try to download ROLLER object
        task = rollerService.getProfile(rollerProfileResponse);
    }

    /**
     * Binds the drawer header views; tapping the header's profile container opens ProfileActivity.
     */
    private void setNavigationViews(NavigationView navigationView) {
        View hView = navigationView.getHeaderView(0);
        headerProfileImg = (CircleImageView) hView.findViewById(R.id.header_profile_img);
        headerName = (TextView) hView.findViewById(R.id.header_name);
        headerLine1 = (TextView) hView.findViewById(R.id.header_line1);
        hView.findViewById(R.id.header_profile_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavigationUtils.startActivity(MainActivity.this, ProfileActivity.class);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Fetches the profile on the first start, and again if no response arrived before an
        // earlier onStop.
        if (profileUser == null) {
            updateProfile();
        }
        // A step-3 request cancelled in onStop is sent again.
        if (extraTask != null) {
            // Sends again with the cityFrom and cityTo still held, since only success or
            // responseError clear extraTask.
            getExtraInfo();
        }
    }

    @Override
    protected void onStop() {
        // All three pending requests are cancelled before super.onStop; the cancelled extraTask
        // stays non-null so onStart can send it again.
        if (task != null)
            task.cancel(true);
        if (advertisementTask != null)
            advertisementTask.cancel(true);
        if (extraTask != null)
            extraTask.cancel(true);
        super.onStop();
    }

    @Override
    public void showLoadingBar() {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideLoadingBar() {
        progressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void addProgress(int amount) {
        // Adds to the current value, so setNormalLoadingBarTotal must be called first to reset it;
        // with a total of 3, three calls of addProgress(1) fill the bar.
        normalProgressBar.setProgress(normalProgressBar.getProgress() + amount);
    }

    @Override
    public void setNormalLoadingBarTotal(int totalAmount) {
        normalProgressBar.setVisibility(View.VISIBLE);
        normalProgressBar.setProgress(0);
        normalProgressBar.setMax(totalAmount);
    }

    @Override
    public void hideNormalLoadingBar() {
        normalProgressBar.setVisibility(View.GONE);
    }

    /**
     * Back closes an open drawer first, then pops one fragment, and finishes the activity only
     * when the back stack was empty.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (!getSupportFragmentManager().popBackStackImmediate()) {

            finish();
        }
    }

    @Override
    public void onBackStackChanged() {
        // While any fragment is on the back stack, the up arrow is shown and the bottom navigation
        // hidden; at zero entries both are restored.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setSupportActionBar(this.toolbar);
            hideMainTabs();
        } else {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            showMainTabs();
        }
    }

    /**
     * Drawer menu handler, also called by forceSelection. It reacts to three item ids; for any
     * other id it only returns true.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.nav_home:
                hideTabs();
                openHome();
                showAds();
                break;
            case R.id.nav_my_account:
                hideTabs();
                openAccountMenu();
                hideAds();
                break;
            case R.id.nav_my_rollins:
                hideTabs();
                openMyRollins();
                hideAds();
                break;
        }
        return true;
    }

    /**
     * Shows the publish form; hideAds hides the same view.
     */
    private void showAds() {
        this.publishForm.setVisibility(View.VISIBLE);
    }

    /**
     * Opens the payment screen, passing bill, value, description and response as separate extras.
     */
    public void showPaymentView(Payment payment) {
        Intent intent = new Intent(MainActivity.this, CaptainPaymentActivity.class);
        intent.putExtra("bill", payment.bill);
        intent.putExtra("amount", payment.value);
        intent.putExtra("description", payment.description);
        intent.putExtra("response", payment.response);
        startActivity(intent);
    }

    private void hideAds() {
        this.publishForm.setVisibility(View.GONE);
    }

    @Override
    public void showCustomMessage(String message) {
        // Free-form messages are formatted through DebugUtils under the "UNESPECIFIED" code.
        Snackbar.make(findViewById(R.id.main_coordinator), DebugUtils.parseError("UNESPECIFIED", message),
                Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void responseError(String statusCode, Object parsedErrors) {
        // Cleared before anything else so a failed extra-info request is not sent again by
        // onStart.
        extraTask = null;
        if (statusCode != null) {
            switch (statusCode) {
                case "VALIDATION":
                    Snackbar.make(findViewById(R.id.main_coordinator),
                            DebugUtils.parseError(statusCode, parsedErrors),
                            Snackbar.LENGTH_LONG).show();
                    return;
                case "MAINTENANCE":
                    // Looking up the tag first keeps a second maintenance dialog from stacking on
                    // an open one.
                    MaintenanceFragment maintenance = (MaintenanceFragment) getSupportFragmentManager().findFragmentByTag("maintenance_app");

                    if (maintenance == null) {
                        maintenance = MaintenanceFragment.getInstance(null);
                        maintenance.show(getSupportFragmentManager(), "maintenance_app");
                        maintenance.setMaintenanceListener(maintenanceListener);
                    }
                    return;
            }
        }
        // Null codes and any other code go to the superclass handler.
        super.responseError(statusCode, parsedErrors);
    }

    @Override
    public void forceSelection(int menuSelectId) {
        // Looks up the bottom bar itself instead of using the field, so it also works in onCreate
        // before navigationView is assigned.
        BottomNavigationView navigationView = (BottomNavigationView) findViewById(R.id.bottom_navigation);
        navigationView.setSelectedItemId(menuSelectId);
        onNavigationItemSelected(navigationView.getMenu().findItem(menuSelectId));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Restyles the driver tab as active (icon plus highlight color) and the passenger tab as
     * inactive, then calls driverSelected.
     */
    public void driverAction(View v) {
        ImageView driver = (ImageView) findViewById(R.id.main_btn_driver);
        driver.setImageResource(R.drawable.tab_driver_active);
        ImageView passenger = (ImageView) findViewById(R.id.main_btn_passenger);
        passenger.setImageResource(R.drawable.tab_passenger);

        TextView driverTx = (TextView) findViewById(R.id.main_tx_driver);
        driverTx.setTextColor(Color.parseColor("#ce342e"));
        TextView passTx = (TextView) findViewById(R.id.main_tx_passenger);
        passTx.setTextColor(Color.parseColor("#777777"));

        driverSelected();
    }

    /**
     * Mirror of driverAction: highlights the passenger tab and calls passengerSelected.
     */
    public void passengerAction(View v) {
        ImageView driver = (ImageView) findViewById(R.id.main_btn_driver);
        driver.setImageResource(R.drawable.tab_driver);
        ImageView passenger = (ImageView) findViewById(R.id.main_btn_passenger);
        passenger.setImageResource(R.drawable.tab_passenger_active);

        TextView driverTx = (TextView) findViewById(R.id.main_tx_driver);
        driverTx.setTextColor(Color.parseColor("#777777"));
        TextView passTx = (TextView) findViewById(R.id.main_tx_passenger);
        passTx.setTextColor(Color.parseColor("#ce342e"));

        passengerSelected();
    }

    /*
     * Animate and hide tabs
     * */
    private void hideTabs() {
        // The slide animation runs only when the tabs are visible, so repeated calls do nothing.
        if (this.tabs.getVisibility() == View.VISIBLE) {
            Transition transition = new Slide(Gravity.BOTTOM);
            TransitionManager.beginDelayedTransition(this.tabs, transition);
            this.tabs.setVisibility(View.GONE);
        }
    }

    /*
     * Show tabs and re-sets DRIVER as selected tab
     * */
    protected void showTabs() {
        // Set DRIVER as default
        ImageView driver = (ImageView) findViewById(R.id.main_btn_driver);
        driver.setImageResource(R.drawable.tab_driver_active);
        ImageView passenger = (ImageView) findViewById(R.id.main_btn_passenger);
        passenger.setImageResource(R.drawable.tab_passenger);

        TextView driverTx = (TextView) findViewById(R.id.main_tx_driver);
        driverTx.setTextColor(Color.parseColor("#ce342e"));
        TextView passTx = (TextView) findViewById(R.id.main_tx_passenger);
        passTx.setTextColor(Color.parseColor("#777777"));


        // Animate tabs
        Transition transition = new Slide(Gravity.BOTTOM);
        TransitionManager.beginDelayedTransition(this.tabs, transition);
        this.tabs.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the bottom navigation bar, which is separate from the driver/passenger tabs handled by
     * hideTabs.
     */
    private void hideMainTabs() {
        this.navigationView.setVisibility(View.GONE);
    }

    private void showMainTabs() {
        this.navigationView.setVisibility(View.VISIBLE);
    }

    @Override
    public void setCustomTitle(String title) {
        if (toolbar != null)
            toolbar.setTitle(title);
    }

    @Override
    public void onDrawerClosed(View view) {

    }

    @Override
    public void onDrawerOpened(View view) {
        // Hides the soft keyboard for whichever view has focus when the drawer opens.
        View v = getCurrentFocus();
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    @Override
    public void onDrawerSlide(View view, float v) {

    }

    @Override
    public void onDrawerStateChanged(int i) {
    }

    /**
     * Returns the form to step 1 and refreshes the home wall without cities. The visible fragment
     * must be a MainHomeFragment for the cast.
     */
    public void publishStep1(View view) {
        publishStep1View.setVisibility(View.VISIBLE);
        publishStep2View.setVisibility(View.GONE);

        MainHomeFragment fragment = (MainHomeFragment) getSupportFragmentManager().findFragmentByTag(getVisibleFragmentTag());
        SearchParams search = SearchParams.load(this);
        search.setCityFrom(null);
        search.setCityTo(null);
        search.save(this);
        fragment.refreshWall(search);
    }

    public void publishStep2(View view) {
        // Both cities must come from popup picks; typed text alone leaves them null and stops
        // here.
        if (cityFrom == null || cityTo == null) {
            Snackbar.make(findViewById(R.id.main_coordinator), "Debes seleccionar la ciudad origen y destino para continuar.", Snackbar.LENGTH_LONG).show();
            return;
        } else {
            publishStep1View.setVisibility(View.GONE);
            publishStep2View.setVisibility(View.VISIBLE);
            // Saves the chosen cities into SearchParams before refreshing the wall with them; the
            // cast expects the visible fragment to be MainHomeFragment.
            MainHomeFragment fragment = (MainHomeFragment) getSupportFragmentManager().findFragmentByTag(getVisibleFragmentTag());
            SearchParams search = SearchParams.load(this);
            search.setCityFrom(cityFrom);
            search.setCityTo(cityTo);
            search.save(this);
            fragment.refreshWall(search);
        }
    }

    public void publishStep3(View view) {
        // Checks only formattedTripDate, which exists only after an accepted future time.
        if (formattedTripDate == null) {
            Snackbar.make(findViewById(R.id.main_coordinator), "Debes seleccionar la fecha del viaje para continuar.", Snackbar.LENGTH_LONG).show();
        } else {
            getExtraInfo();
        }
    }

    /**
     * Needs cityFrom and cityTo set, as publishStep2 ensures; the request is kept in extraTask so
     * onStop can cancel it and onStart can send it again.
     */
    private void getExtraInfo() {
        extraTask = travelService.getExtraTravelInformation(cityFrom.id, cityTo.id, extraInfoRollinResponse);
    }

    /**
     * On success, clears extraTask and opens MapsActivity with the extra info serialized by Gson
     * as JSON, plus the seat count text, both date strings, both city ids and the role string.
     */
    private ExtraInfoRollinResponse extraInfoRollinResponse = new ExtraInfoRollinResponse() {
        @Override
        public void successResponse(ExtraInfo object) {
            extraTask = null;
            String roleStr = !isCaptainPublish ? "PARTNER" : "CAPTAIN";
            // The spinner's text is sent as is, for example "1" when the user never changed it.
            String seatCount = String.valueOf(frgCrRollinSpnSeatCount.getText());

            Intent intent = new Intent(MainActivity.this, MapsActivity.class);

            Gson gson = new Gson();
            intent.putExtra("extra_info", gson.toJson(object));
            intent.putExtra("seat_count", seatCount);
            intent.putExtra("trip_date", formattedTripDate);
            intent.putExtra("filter_date", filterDate);
            intent.putExtra("city_from_id", cityFrom.id);
            intent.putExtra("city_to_id", cityTo.id);
            intent.putExtra("role", roleStr);

            startActivity(intent);
        }
    };

    private void checkLocationSettings() {
        // Asks Play Services whether device settings allow high-accuracy updates with a 10000 ms
        // interval and a 5000 ms fastest interval.
        LocationRequest locationRequest = LocationRequest.create()
                .setInterval(10000)
                .setFastestInterval(5000)
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);

        SettingsClient client = LocationServices.getSettingsClient(this);
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

        // Only failures are handled; success leaves nothing to do.
        task.addOnFailureListener(this, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // The cast assumes every failure is an ApiException.
                int statusCode = ((ApiException) e).getStatusCode();
                switch (statusCode) {
                    // RESOLUTION_REQUIRED starts the system dialog for changing settings, tagged
                    // with REQUEST_CHECK_SETTINGS; every other status code is ignored.
                    case CommonStatusCodes.RESOLUTION_REQUIRED:
                        try {
                            ResolvableApiException resolvable = (ResolvableApiException) e;
                            resolvable.startResolutionForResult(MainActivity.this,
                                    REQUEST_CHECK_SETTINGS);
                        } catch (IntentSender.SendIntentException sendEx) {
                            // Ignore the error.
                        }
                        break;
                }
            }
        });
    }
}
