/*
 * Edits an existing rollin received as JSON in the "rolli" extra: its description, meeting place,
 * seat count and, for private rollins, a checkbox that makes it public. The meeting place is
 * chosen with Places autocomplete and stored in location_description as JSON holding name and
 * address. onStart loads the roller profile unless one was restored, and modelLoaded then builds
 * the seat choices and enables saving. Saving writes the form into the rollin, sends it with
 * TravelService, and returns it as JSON with option "UPDATE". Both models survive recreation as
 * JSON, and onStop cancels pending requests.
 */
package com.evmevia.rollin;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.evmevia.rollin.interfaces.Cancelable;
import com.evmevia.rollin.interfaces.InternetErrorInterface;
import com.evmevia.rollin.interfaces.RollerRollinResponse;
import com.evmevia.rollin.interfaces.SimpleRollinResponse;
import com.evmevia.rollin.models.Roller;
import com.evmevia.rollin.models.Rollin;
import com.evmevia.rollin.services.RollerService;
import com.evmevia.rollin.services.TravelService;
import com.evmevia.rollin.utils.DebugUtils;
import com.evmevia.rollin.utils.GeoLocation;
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
import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class EditRollinActivity extends AppCompatActivity implements InternetErrorInterface {

    /**
     * This request code ties the autocomplete result back to onActivityResult.
     */
    private final static int REQUEST_CODE_PLACE_AUTOCOMPLETE = 3897;
    private TextInputEditText editRollinIetDesc;
    private TextInputEditText editRollinIetLocDesc;
    private MaterialBetterSpinner editRollinSpnSeatCount;
    private CheckBox editRollinChkIsPrivate;
    private ProgressBar editRollinProgress;
    private Button editRollinBtnSave;
    /**
     * The model is edited in place: saveAction copies the form into it, and the same object is
     * returned to the caller.
     */
    private Rollin rollin;
    private TravelService travelService;
    private RollerService rollerService;
    private Cancelable task;
    /**
     * This stays null until the profile loads or is restored, and onStart uses that to decide
     * whether to request it.
     */
    private Roller roller;

    private final View.OnClickListener descLocDescListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // Suggestions are limited to establishments in country "CO".
                PlaceAutocomplete.IntentBuilder builder = new PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_FULLSCREEN).setFilter(
                        new AutocompleteFilter.Builder().setCountry("CO")
                                .setTypeFilter(AutocompleteFilter.TYPE_FILTER_ESTABLISHMENT).build());
                // The coordinates are split at the comma into the two numbers passed to
                // GeoLocation.fromDegrees, and bounds[0] and bounds[1] become the corners of the
                // bias box.
                String[] coordinates = rollin.cityFrom.coordinates.split(",");
                // Bias the suggestions to a 10 km box around the departure city
                LatLng[] bounds = GeoLocation.fromDegrees(Double.parseDouble(coordinates[0]),
                        Double.parseDouble(coordinates[1])).boundingCoordinates(10, "km");
                Intent intent = builder.setBoundsBias(new LatLngBounds.Builder()
                        .include(bounds[0]).include(bounds[1]).build()
                ).build(EditRollinActivity.this);
                startActivityForResult(intent, REQUEST_CODE_PLACE_AUTOCOMPLETE);
            } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
                // The message shown comes from the current availability code, not from the caught
                // exception.
                GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
                Toast.makeText(EditRollinActivity.this, availability.getErrorString(
                        availability.isGooglePlayServicesAvailable(EditRollinActivity.this)), Toast.LENGTH_LONG).show();
            }
        }
    };
    private final View.OnClickListener saveClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Choosing fewer seats than currently set asks for confirmation first; for example, 3
            // to 2 shows the dialog, while 3 to 3 or 4 saves at once.
            if (Integer.parseInt(editRollinSpnSeatCount.getText().toString()) < rollin.seat_count) {
                new AlertDialog.Builder(EditRollinActivity.this)
                        .setTitle(R.string.warning)
                        .setMessage(R.string.warning_less_seat_count_when_edit_rollin)
                        .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Accepting saves; the negative button leaves the form unchanged.
                                saveAction();
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // nothing to do
                            }
                        })
                        .show();
            } else {
                saveAction();
            }
        }
    };
    private SimpleRollinResponse responseCallBack = new SimpleRollinResponse() {
        @Override
        public void successResponse() {
            // The caller receives option "UPDATE" and the updated rollin as JSON.
            Intent result = new Intent();
            result.putExtra("option", "UPDATE");
            result.putExtra("rolli", new Gson().toJson(rollin));
            setResult(RESULT_OK, result);
            supportFinishAfterTransition();
        }
    };
    private final RollerRollinResponse profileResponse = new RollerRollinResponse() {
        @Override
        public void successResponse(Roller data) {
            // The profile is kept so onSaveInstanceState can store it, and then the seat choices
            // are built.
            roller = data;
            modelLoaded();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_rollin);
        editRollinIetDesc = findViewById(R.id.edit_rollin_iet_desc);
        editRollinIetLocDesc = findViewById(R.id.edit_rollin_iet_loc_desc);
        editRollinSpnSeatCount = findViewById(R.id.edit_rollin_spn_seat_count);
        editRollinChkIsPrivate = findViewById(R.id.edit_rollin_chk_is_private);
        editRollinProgress = findViewById(R.id.edit_rollin_progress);
        editRollinBtnSave = findViewById(R.id.edit_rollin_btn_save);

        editRollinIetLocDesc.setOnClickListener(descLocDescListener);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        Gson gson = new Gson();
        // After recreation the saved copies are used instead of the intent, and a restored roller
        // lets onStart skip the profile request.
        if (savedInstanceState != null) {
            rollin = gson.fromJson(savedInstanceState.getString("rolli"), Rollin.class);
            roller = gson.fromJson(savedInstanceState.getString("roller"), Roller.class);
        } else {
            rollin = gson.fromJson(getIntent().getStringExtra("rolli"), Rollin.class);
        }
        if (rollin.description != null) {
            editRollinIetDesc.setText(rollin.description);
        }
        if (rollin.location_description != null) {
            // A value starting with "{" comes from an earlier place pick; for example,
            // {"name":"Cafe","address":"Calle 1"} shows "Cafe" and keeps "Calle 1" in the tag. A
            // parse failure leaves the field empty.
            if (rollin.location_description.startsWith("{")) {
                try {
                    JSONObject values = new JSONObject(rollin.location_description);
                    editRollinIetLocDesc.setTag(values.getString("address"));
                    editRollinIetLocDesc.setText(values.getString("name"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // Plain text is shown as it is, and the tag is left untouched.
                editRollinIetLocDesc.setText(rollin.location_description);
            }
        }
        // The checkbox is the inverse of is_private: checked means the rollin should become
        // public.
        editRollinChkIsPrivate.setChecked(!rollin.is_private);
        editRollinBtnSave.setOnClickListener(saveClick);
        // Saving stays disabled until modelLoaded fills the seat field, which saveClick parses as
        // an integer.
        editRollinBtnSave.setEnabled(false);
        // This empty adapter is a placeholder until modelLoaded builds the real choices.
        ArrayAdapter<String> reportTypeAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_dropdown_item_1line, new ArrayList<String>());
        editRollinSpnSeatCount.setAdapter(reportTypeAdapter);

        travelService = new TravelService(this);
        rollerService = new RollerService(this);

        // The checkbox section is shown only for private rollins, matching saveAction, which reads
        // it only when is_private is true.
        if (!rollin.is_private) {
            findViewById(R.id.edit_rollin_private_container).setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            supportFinishAfterTransition();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check that the result was from the autocomplete widget.
        if (requestCode == REQUEST_CODE_PLACE_AUTOCOMPLETE) {
            if (resultCode == RESULT_OK) {
                // Get the user's selected place from the Intent.
                Place place = PlaceAutocomplete.getPlace(this, data);

                // The name is shown and the address is kept in the tag; saveAction combines them
                // into JSON.
                editRollinIetLocDesc.setText(place.getName());
                editRollinIetLocDesc.setTag(place.getAddress());
            } else if (resultCode == PlaceAutocomplete.RESULT_ERROR) {
                Status status = PlaceAutocomplete.getStatus(this, data);
                Toast.makeText(this, status.getStatusMessage(), Toast.LENGTH_LONG).show();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void saveAction() {
        editRollinProgress.setVisibility(View.VISIBLE);
        rollin.description = editRollinIetDesc.getText().toString();
        rollin.location_description = editRollinIetLocDesc.getText().toString();
        // Seats already taken are preserved. For example, a count of 4 with 1 left means 3 are
        // reserved, and a new count of 3 gives 0 left. Because modelLoaded starts its choices at
        // the reserved count, seats left does not go below zero.
        int reservedSeats = rollin.seat_count - rollin.seat_left;
        rollin.seat_count = Integer.parseInt(editRollinSpnSeatCount.getText().toString());
        rollin.seat_left = rollin.seat_count - reservedSeats;
        // A public rollin cannot be made private here; a private one becomes public when the box
        // is checked.
        if (rollin.is_private) {
            rollin.is_private = !editRollinChkIsPrivate.isChecked();
        }
        // When the tag is set and is not the literal "edit_rollin_til_loc_desc", the name and
        // address are stored as JSON; otherwise the text is sent as shown.
        if (editRollinIetLocDesc.getTag() != null && !editRollinIetLocDesc.getTag().equals("edit_rollin_til_loc_desc")) {
            String name = editRollinIetLocDesc.getText().toString();
            String address = editRollinIetLocDesc.getTag().toString();

            JSONObject values = new JSONObject();
            try {
                values.put("address", address);
                values.put("name", name);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            rollin.location_description = values.toString();
        }
        // Only these five values are sent, so seat_left changes only in the local copy returned to
        // the caller. Success goes to responseCallBack and failure to responseError.
        task = travelService.update(rollin.id, rollin.description, rollin.location_description, rollin.is_private, rollin.seat_count, responseCallBack);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The profile is requested only while roller is null; after a load or restore, modelLoaded
        // runs directly.
        if (roller == null) {
            editRollinProgress.setVisibility(View.VISIBLE);
            task = rollerService.getProfile(profileResponse);
        } else {
            modelLoaded();
        }
    }

    @Override
    protected void onStop() {
        // Cancelling here covers both the profile and the update request, and if roller is still
        // null, onStart asks again.
        if (task != null) {
            task.cancel(true);
        }
        super.onStop();
    }

    private void modelLoaded() {
        editRollinProgress.setVisibility(View.INVISIBLE);
        ArrayList<String> seatOptions = new ArrayList<>();
        // Choices run from the reserved count (at least 1) up to getMaxSupported; for example, 2
        // reserved gives "2" and "3", and none reserved gives "1" to "3".
        int seatOption = rollin.seat_count - rollin.seat_left;
        if (seatOption == 0) {
            seatOption = 1;
        }
        for (; seatOption <= getMaxSupported(); seatOption++) {
            seatOptions.add(String.valueOf(seatOption));
        }
        ArrayAdapter<String> reportTypeAdapter = new ArrayAdapter<>(
                this, android.R.layout.simple_dropdown_item_1line, seatOptions
        );
        editRollinSpnSeatCount.setAdapter(reportTypeAdapter);
        // An existing selection, such as one kept across a restart, is left alone, and the field
        // is filled with the current count only when empty.
        if (editRollinSpnSeatCount.getText().length() == 0) {
            editRollinSpnSeatCount.setText(String.valueOf(rollin.seat_count));
        }
        editRollinBtnSave.setEnabled(true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // A null roller is written as the JSON "null", which Gson reads back as null.
        outState.putString("rolli", new Gson().toJson(rollin));
        outState.putString("roller", new Gson().toJson(roller));
        super.onSaveInstanceState(outState);
    }

    @Override
    public void responseError(String type, Object errorObject) {
        // Hiding the progress bar lets the user try again while the parsed error is shown.
        editRollinProgress.setVisibility(View.INVISIBLE);
        Snackbar.make(findViewById(R.id.edit_rollin_coordinator), DebugUtils.parseError(type, errorObject), Snackbar.LENGTH_LONG).show();
    }

    /**
     * can be overridden to allow more than 3 seats
     */
    public int getMaxSupported() {
        // This is the inclusive upper bound of the seat-choice loop in modelLoaded.
        return 3;
    }
}
