/*
 * Displays a roller's vehicle details (brand, reference, model, fuel type and preference tags) and
 * keeps a loading panel in place until a model is shown. The option field picks the mode. With the
 * default value 5, a status button opens a dialog for the current model. With any other value,
 * that button and the fuel-type field are hidden, and the model is saved as JSON so it survives
 * recreation. setModel may run before or after the view exists, because onCreateView fills the
 * views itself when a model is already present.
 */
package com.evmevia.rollin.fragments.profile;

import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evmevia.rollin.R;
import com.evmevia.rollin.fragments.session.VehicleStatusDialogFragment;
import com.evmevia.rollin.interfaces.HasTitle;
import com.evmevia.rollin.models.Roller;
import com.evmevia.rollin.models.Vehicle;
import com.evmevia.rollin.utils.AppState;
import com.google.android.flexbox.FlexboxLayout;
import com.google.gson.Gson;

import java.util.List;

public class VehicleDetailFragment extends Fragment implements HasTitle {

    public static Fragment getInstance() {
        return new VehicleDetailFragment();
    }

    /**
     * The option is written straight to the field, so after the fragment is recreated it comes
     * back only through the value stored in onSaveInstanceState.
     */
    public static Fragment getInstance(int option) {
        VehicleDetailFragment fragment = new VehicleDetailFragment();
        fragment.option = option;

        return fragment;
    }

    // View
    private LinearLayout frgProfRollerLoadingContainer;
    private NestedScrollView frgProfRollerContainer;
    private TextView frgProfRollerLoadingTx;
    private ProgressBar frgProfRollerLoadingPgr;
    private TextInputEditText frgProfRollerTieBrand;
    private TextInputEditText frgProfRollerTieReference;
    private TextInputEditText frgProfRollerTieModel;
    private TextInputEditText frgProfRollerTieFuelType;
    private FlexboxLayout frgProfRollerFblVehiclePreferences;
    // End

    // Var
    private Roller model;
    /**
     * 5 is the mode that shows the status button. Every other value hides that button and the
     * fuel-type field and saves the model.
     */
    private int option = 5;
    // End

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_vehicle_details, container, false);

        frgProfRollerLoadingContainer = view.findViewById(R.id.frg_prof_roller_loading_container);
        frgProfRollerContainer = view.findViewById(R.id.frg_prof_roller_container);
        frgProfRollerLoadingTx = view.findViewById(R.id.frg_prof_roller_loading_tx);
        frgProfRollerLoadingPgr = view.findViewById(R.id.frg_prof_roller_loading_pgr);
        frgProfRollerTieBrand = view.findViewById(R.id.frg_prof_roller_tie_brand);
        frgProfRollerTieReference = view.findViewById(R.id.frg_prof_roller_tie_reference);
        frgProfRollerTieModel = view.findViewById(R.id.frg_prof_roller_tie_model);
        frgProfRollerTieFuelType = view.findViewById(R.id.frg_prof_roller_tie_fuel_type);
        frgProfRollerFblVehiclePreferences =
                view.findViewById(R.id.frg_prof_roller_fbl_vehicle_preferences);

        // This restore must run before the option check below. A recreated fragment is built
        // without an option, so the field would otherwise fall back to 5.
        if (savedInstanceState != null) {
            option = savedInstanceState.getInt("option");
        }

        if (option != 5) {
            // A stored model is read back only in the non-5 mode, because that is the only mode
            // that saves one.
            if (savedInstanceState != null && savedInstanceState.getString("roller", null) != null) {
                this.model = new Gson().fromJson(savedInstanceState.getString("roller"), Roller.class);
            }

            view.findViewById(R.id.frg_prof_roller_btn_status).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.frg_prof_roller_btn_status).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    VehicleStatusDialogFragment dialog = new VehicleStatusDialogFragment();
                    // The model is read when the button is clicked, not when the listener is set,
                    // so a later setModel reaches the dialog. It is still null if no model has
                    // arrived yet.
                    dialog.setRoller(model);
                    dialog.show(getChildFragmentManager(), "vehicle_status");
                }
            });
        }

        // This fills the views when setModel ran before the view was created, because
        // fillViewWithModel returned early at that time.
        if (model != null) {
            fillViewWithModel();
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (this.option != 5) {
            // Gson writes a null model as the text "null", which reads back as null on restore.
            outState.putString("roller", new Gson().toJson(this.model));
        }

        outState.putInt("option", this.option);
        super.onSaveInstanceState(outState);
    }

    public void setModel(Roller model) {
        this.model = model;
        fillViewWithModel();
    }

    /**
     * Based on {@link #model} filled view.
     */
    private void fillViewWithModel() {
        // The loading text is bound only in onCreateView, so a null here means there are no views
        // to fill yet.
        if (frgProfRollerLoadingTx == null)
            return;

        // With no model, the loading panel stays and shows the failure text. The spinner is made
        // INVISIBLE, so it keeps its space in the layout.
        if (this.model == null) {
            frgProfRollerLoadingTx.setText(R.string.load_fail);
            frgProfRollerLoadingPgr.setVisibility(View.INVISIBLE);
        } else {
            frgProfRollerLoadingContainer.setVisibility(View.GONE);
            frgProfRollerContainer.setVisibility(View.VISIBLE);

            // The vehicle counts as defined when it has either a custom part or a vehicle part.
            // The custom part wins for brand, reference and fuel type, while the model always
            // comes from the outer vehicle.
            if (model.vehicle != null && (model.vehicle.custom != null || model.vehicle.vehicle != null)) {
                frgProfRollerTieModel.setText(model.vehicle.model);

                if (model.vehicle.custom != null) {
                    frgProfRollerTieBrand.setText(model.vehicle.custom.brand);
                    frgProfRollerTieReference.setText(model.vehicle.custom.reference);
                    frgProfRollerTieFuelType.setText(Vehicle.fuelTypeToLang(getContext(),
                            model.vehicle.custom.fuel_type));
                } else if (model.vehicle.vehicle != null) {
                    frgProfRollerTieBrand.setText(model.vehicle.vehicle.brand);
                    frgProfRollerTieReference.setText(model.vehicle.vehicle.reference);
                    frgProfRollerTieFuelType.setText(Vehicle.fuelTypeToLang(getContext(),
                            model.vehicle.vehicle.fuel_type));
                }

            } else {
                frgProfRollerTieBrand.setText(R.string.no_defined);
                frgProfRollerTieReference.setText(R.string.no_defined);
                frgProfRollerTieModel.setText(R.string.no_defined);
                frgProfRollerTieFuelType.setText(R.string.no_defined);
            }

            if (option != 5) {
                frgProfRollerTieFuelType.setVisibility(View.GONE);
            }

            // A missing vehicle or missing preferences gives a null list, which fillWithTags shows
            // as a single "none" tag.
            fillWithTags(LayoutInflater.from(getContext()),
                    model.vehicle != null && model.vehicle.preferences != null ? model.vehicle.preferences.toList(getContext()) : null,
                    frgProfRollerFblVehiclePreferences, R.layout.item_preference_tag);
        }
    }

    private void fillWithTags(LayoutInflater inflater, List<String> list, FlexboxLayout flexbox, int resource) {
        // Clearing the layout first stops a second call to setModel from adding the tags twice.
        flexbox.removeAllViews();
        if (list != null && !list.isEmpty()) {
            for (String e : list) {
                addTag(inflater, resource, flexbox, e);
            }
        } else {
            addTag(inflater, resource, flexbox, getString(R.string.none));
        }
    }

    private void addTag(LayoutInflater inflater, int resource, FlexboxLayout flexbox, String str) {
        // Inflating against the flexbox gives the tag the right layout params without attaching
        // it, and addView then adds it once. The root of the resource must be a TextView, or the
        // cast fails.
        TextView tv = (TextView) inflater.inflate(resource, flexbox, false);
        tv.setText(str);
        flexbox.addView(tv);
    }

    @Override
    public String getTitle() {
        // The title comes from the application context held by AppState rather than from
        // getContext().
        return AppState.getInstance().getApplicationContext().getString(R.string.vehicle_information);
    }
}
