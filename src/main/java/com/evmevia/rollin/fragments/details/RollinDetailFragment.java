/*
 * Shows a read-only detail view of one Rollin model. The caller creates the fragment with
 * getInstance, passing an integer option, and hands the model over with setRollin.
 * fillViewFromModel copies model values into the text fields and shows or hides groups depending
 * on the option: 3 and 5 reveal location and status, and 5 alone also reveals the driver-concern
 * fields and the bank-cost text. The model may arrive before the view exists, so filling is
 * retried in onResume. The model and option survive recreation as a Gson JSON string and an int in
 * the saved-state bundle.
 */
package com.evmevia.rollin.fragments.details;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evmevia.rollin.R;
import com.evmevia.rollin.models.Rollin;
import com.google.gson.Gson;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class RollinDetailFragment extends Fragment {
    /**
     * Selects which groups fillViewFromModel shows; only the values 3 and 5 are tested. It is set
     * by getInstance rather than through fragment arguments, so after the system recreates the
     * fragment it stays 0 until onViewCreated restores it from saved state.
     */
    private int option;
    /**
     * Model being displayed; null until setRollin runs or saved state is restored.
     */
    private Rollin rollin;
    private TextInputEditText frgRollinDtlsTieDesc;
    private TextInputLayout frgRollinDtlsTilDesc;
    private TextInputEditText frgRollinDtlsTieCityFrom;
    private TextInputLayout frgRollinDtlsTilLocationDesc;
    private TextInputEditText frgRollinDtlsTieCityTo;
    private TextInputEditText frgRollinDtlsTieLocationDesc;
    private TextInputEditText frgRollinDtlsTiePrice;
    private TextInputEditText frgRollinDtlsTieStatus;
    private TextInputLayout frgRollinDtlsTilStatus;
    private TextInputEditText frgRollinDtlsTieStatusDesc;
    private TextInputLayout frgRollinDtlsTilStatusDesc;
    private TextInputEditText frgRollinDtlsTieAllowInter;
    private TextInputEditText frgRollinDtlsTieIsPrivate;
    private TextInputEditText frgRollinDtlsTieIsPaid;
    private LinearLayout frgRollinDtlsEventContainer;
    private TextView frgRollinDtlsTxEvent;
    private TextInputEditText frgRollinDtlsTieSeatCount;
    private TextInputEditText frgRollinDtlsTieSeatLeft;
    private TextInputEditText frgRollinDtlsTieFinishDate;
    private TextInputEditText frgRollinDtlsTieRollinDate;
    private LinearLayout frgRollinDtilsContainerConcernDriver;
    private TextInputLayout frgRollinDtlsTilPrice;
    private TextView frgRollinDtlsTxBankCost;

    /**
     * Opens the location in the Google Maps app, but only when the location field's tag holds an
     * address. fillViewFromModel sets that tag in its JSON branch and clears it to null in its
     * plain-text branch, so clicking a plain-text location does nothing even though this listener
     * may still be attached.
     */
    private final View.OnClickListener locationDescClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (frgRollinDtlsTieLocationDesc.getTag() != null) {
                // The query joins the shown name and the address (name N and address A give "N,
                // A"). It is URL-encoded into a geo URI with 0,0 coordinates, so the map searches
                // by text.
                String qq = frgRollinDtlsTieLocationDesc.getText().toString() + ", " + frgRollinDtlsTieLocationDesc.getTag().toString();
                Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + Uri.encode(qq));
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                // Limiting the intent to the Maps package makes resolveActivity return null when
                // that app is absent, which leads to the toast instead of a failed startActivity.
                mapIntent.setPackage("com.google.android.apps.maps");
                if (mapIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                    RollinDetailFragment.this.startActivity(mapIntent);
                } else {
                    Toast.makeText(getContext(), R.string.google_map_not_installed, Toast.LENGTH_LONG).show();
                }
            }
        }
    };
    private final View.OnClickListener eventClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    /**
     * Writes option straight onto the new instance. A fragment rebuilt by the system loses this
     * value, which is why onSaveInstanceState stores it and onViewCreated reads it back.
     */
    public static Fragment getInstance(int option) {
        RollinDetailFragment fragment = new RollinDetailFragment();
        fragment.option = option;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_rollin_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Assigning all components to the fields
        frgRollinDtlsTieDesc = (TextInputEditText) view.findViewById(R.id.frg_rollin_dtls_tie_desc);
        frgRollinDtlsTieCityFrom = (TextInputEditText) view.findViewById(R.id.frg_rollin_dtls_tie_city_from);
        frgRollinDtlsTieCityTo = (TextInputEditText) view.findViewById(R.id.frg_rollin_dtls_tie_city_to);
        frgRollinDtlsTieLocationDesc = (TextInputEditText) view.findViewById(R.id.frg_rollin_dtls_tie_location_desc);
        frgRollinDtlsTiePrice = (TextInputEditText) view.findViewById(R.id.frg_rollin_dtls_tie_price);
        frgRollinDtlsTieStatus = (TextInputEditText) view.findViewById(R.id.frg_rollin_dtls_tie_status);
        frgRollinDtlsTieStatusDesc = (TextInputEditText) view.findViewById(R.id.frg_rollin_dtls_tie_status_desc);
        frgRollinDtlsTieAllowInter = (TextInputEditText) view.findViewById(R.id.frg_rollin_dtls_tie_allow_inter);
        frgRollinDtlsTieIsPrivate = (TextInputEditText) view.findViewById(R.id.frg_rollin_dtls_tie_is_private);
        frgRollinDtlsTieIsPaid = (TextInputEditText) view.findViewById(R.id.frg_rollin_dtls_tie_is_paid);
        frgRollinDtlsEventContainer = (LinearLayout) view.findViewById(R.id.frg_rollin_dtls_event_container);
        frgRollinDtlsTxEvent = (TextView) view.findViewById(R.id.frg_rollin_dtls_tx_event);
        frgRollinDtlsTieSeatCount = (TextInputEditText) view.findViewById(R.id.frg_rollin_dtls_tie_seat_count);
        frgRollinDtlsTieSeatLeft = (TextInputEditText) view.findViewById(R.id.frg_rollin_dtls_tie_seat_left);
        frgRollinDtlsTieFinishDate = (TextInputEditText) view.findViewById(R.id.frg_rollin_dtls_tie_finish_date);
        frgRollinDtlsTieRollinDate = (TextInputEditText) view.findViewById(R.id.frg_rollin_dtls_tie_rollin_date);
        frgRollinDtlsTilDesc = (TextInputLayout) view.findViewById(R.id.frg_rollin_dtls_til_desc);
        frgRollinDtlsTilLocationDesc = (TextInputLayout) view.findViewById(R.id.frg_rollin_dtls_til_location_desc);
        frgRollinDtlsTilStatus = (TextInputLayout) view.findViewById(R.id.frg_rollin_dtls_til_status);
        frgRollinDtlsTilStatusDesc = (TextInputLayout) view.findViewById(R.id.frg_rollin_dtls_til_status_desc);
        frgRollinDtilsContainerConcernDriver = (LinearLayout) view.findViewById(R.id.frg_rollin_dtils_container_concern_driver);
        frgRollinDtlsTilPrice = (TextInputLayout) view.findViewById(R.id.frg_rollin_dtls_til_price);
        frgRollinDtlsTxBankCost = (TextView) view.findViewById(R.id.frg_rollin_dtls_tx_bank_cost);

        // Restores state after recreation. The model is read back only when none is set yet, so a
        // model passed through setRollin before the view was created wins over the saved copy. A
        // null model was saved as the JSON text null, which Gson turns back into null.
        if (savedInstanceState != null) {
            if (rollin == null) {
                String rollinString = savedInstanceState.getString("rolli", null);
                if (rollinString != null) {
                    rollin = new Gson().fromJson(rollinString, Rollin.class);
                }
            }
            option = savedInstanceState.getInt("option");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (rollin != null) {
            fillViewFromModel();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stored as JSON under the key rolli so the whole model fits in one bundle string;
        // onViewCreated reads it back.
        outState.putString("rolli", new Gson().toJson(rollin));
        outState.putInt("option", option);
        super.onSaveInstanceState(outState);
    }

    /**
     * Public entry point for the model. It may be called before the view exists: fillViewFromModel
     * then returns early, and onResume fills the fields later.
     */
    public void setRollin(Rollin rollin) {
        this.rollin = rollin;
        fillViewFromModel();
    }

    private void fillViewFromModel() {
        // Returns when the fragment is not attached, since getString further down needs a context.
        if (!isAdded()) return;
        if (frgRollinDtlsTieDesc == null) return; // In case onViewCreated hasn't been called yet

        // Fills description field
        if (rollin.description != null && !rollin.description.isEmpty()) {
            frgRollinDtlsTilDesc.setVisibility(View.VISIBLE);
            frgRollinDtlsTieDesc.setText(rollin.description);
        } else {
            frgRollinDtlsTilDesc.setVisibility(View.GONE);
        }

        // Fills destinations
        frgRollinDtlsTieCityFrom.setText(String.format("%s, %s", rollin.cityFrom.name, rollin.cityFrom.state.name));
        frgRollinDtlsTieCityTo.setText(String.format("%s, %s", rollin.cityTo.name, rollin.cityTo.state.name));

        // Hides or fills location description edittext
        if (option == 5 || option == 3) {
            // Only options 3 and 5 reach this block. A value starting with { is treated as a JSON
            // object with name and address keys; any other value is shown as plain text.
            if (rollin.location_description != null && !rollin.location_description.isEmpty()) {
                frgRollinDtlsTilLocationDesc.setVisibility(View.VISIBLE);
                if (rollin.location_description.startsWith("{")) { // This means it's a JSON
                    try {
                        JSONObject location = new JSONObject(rollin.location_description);
                        frgRollinDtlsTieLocationDesc.setText(location.getString("name"));
                        frgRollinDtlsTieLocationDesc.setTag(location.getString("address"));
                        frgRollinDtlsTieLocationDesc.setOnClickListener(locationDescClick);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // In case the JSON gets corrupt. Just hide the field
                        frgRollinDtlsTilLocationDesc.setVisibility(View.GONE);
                    }
                } else {
                    // Plain text is not a map link. Any drawables on the field are removed,
                    // including the relative start/end ones, which exist only from API 17. The tag
                    // is also cleared so locationDescClick ignores clicks.
                    frgRollinDtlsTieLocationDesc.setCompoundDrawables(null, null, null, null);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                        frgRollinDtlsTieLocationDesc.setCompoundDrawablesRelative(null, null, null, null);
                    frgRollinDtlsTieLocationDesc.setText(rollin.location_description);
                    frgRollinDtlsTieLocationDesc.setTag(null);
                }
            } else {
                frgRollinDtlsTilLocationDesc.setVisibility(View.GONE);
            }
        } else {
            frgRollinDtlsTilLocationDesc.setVisibility(View.GONE);
        }

        // Fills the price
        NumberFormat priceFormat = new DecimalFormat("$###,### COP");
        // Option 5 also shows the bank-cost note and swaps the price hint for the per-passenger
        // earnings text.
        if (option == 5) {
            frgRollinDtlsTxBankCost.setVisibility(View.VISIBLE);
            frgRollinDtlsTilPrice.setHint(getString(R.string.earn_for_each_passenger));
        }
        // The pattern has a $ prefix, a COP suffix, groups of three digits and no fraction digits.
        // With an English default locale, 1500000 shows as $1,500,000 COP. Any fraction is rounded
        // away with half-even rounding, and the grouping symbol comes from the default locale.
        frgRollinDtlsTiePrice.setText(priceFormat.format(rollin.price));

        // Fills status field. Hides if is not provided
        if (option == 5 || option == 3) {
            // convertStatus turns the stored status value into display text.
            frgRollinDtlsTieStatus.setText(Rollin.convertStatus(rollin.status));
            if (rollin.status_description != null && !rollin.status_description.isEmpty()) {
                frgRollinDtlsTilStatusDesc.setVisibility(View.VISIBLE);
                frgRollinDtlsTieStatusDesc.setText(rollin.status_description);
            } else {
                frgRollinDtlsTilStatusDesc.setVisibility(View.GONE);
            }
        } else {
            frgRollinDtlsTilStatus.setVisibility(View.GONE);
            frgRollinDtlsTilStatusDesc.setVisibility(View.GONE);
        }

        // Fills intermediate location
        if (rollin.allow_intermediate_cities) {
            frgRollinDtlsTieAllowInter.setText(R.string.yes);
        } else {
            frgRollinDtlsTieAllowInter.setText(R.string.no);
        }

        // Driver-concern info
        if (option == 5) {
            if (rollin.is_private) {
                frgRollinDtlsTieIsPrivate.setText(R.string.yes);
            } else {
                frgRollinDtlsTieIsPrivate.setText(R.string.no);
            }
            if (rollin.paid) {
                frgRollinDtlsTieIsPaid.setText(R.string.yes);
            } else {
                frgRollinDtlsTieIsPaid.setText(R.string.no);
            }
        } else {
            // For every option other than 5 the whole driver-concern group is hidden.
            frgRollinDtilsContainerConcernDriver.setVisibility(View.GONE);
        }

        // Fills event data. Hides the group if not provided.
        if (rollin.event != null) {
            frgRollinDtlsTxEvent.setText(rollin.event.title);
            frgRollinDtlsTxEvent.setOnClickListener(eventClick);
        } else {
            frgRollinDtlsEventContainer.setVisibility(View.GONE);
        }

        // Fills the seat statistics
        if (rollin.seat_count == 1) {
            // Exactly one seat uses the singular string. Every other count, including 0, gets the
            // number plus the plural seats string, so 3 gives "3" followed by that text. Locale.US
            // keeps the digits ASCII; the same rule applies to seats left below.
            frgRollinDtlsTieSeatCount.setText(R.string.one_seat);
        } else {
            frgRollinDtlsTieSeatCount.setText(String.format(Locale.US, "%d %s", rollin.seat_count, getString(R.string.seats)));
        }
        if (rollin.seat_left == 1) {
            frgRollinDtlsTieSeatLeft.setText(R.string.one_seat);
        } else {
            frgRollinDtlsTieSeatLeft.setText(String.format(Locale.US, "%d %s", rollin.seat_left, getString(R.string.seats)));
        }

        // Fills the dates
        SimpleDateFormat from = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        // Server timestamps in yyyy-MM-dd HH:mm:ss are reformatted as day, the literal word de,
        // the full month name in the default locale, and a 12-hour time with an AM/PM marker. A
        // 14:30:00 time, for example, becomes 02:30 PM.
        SimpleDateFormat to = new SimpleDateFormat("dd 'de' MMMM, hh:mm aa", Locale.getDefault());
        // Each date is parsed in its own try. Text that does not match the input pattern shows the
        // date-format-error string for that field only, leaving the other date intact.
        try {
            frgRollinDtlsTieFinishDate.setText(to.format(from.parse(rollin.finish_date)));
        } catch (ParseException e) {
            frgRollinDtlsTieFinishDate.setText(R.string.date_format_error);
        }
        try {
            frgRollinDtlsTieRollinDate.setText(to.format(from.parse(rollin.rollin_date)));
        } catch (ParseException e) {
            frgRollinDtlsTieRollinDate.setText(R.string.date_format_error);
        }
    }
}
