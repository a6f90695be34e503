/*
 * Title-less dialog that shows five status rows for a Roller's vehicle, vehicle confirmation and
 * four documents, each marked by a left icon: complete, incomplete, or the query-builder icon. The
 * Roller is given through setRoller before showing and, after recreation, restored from the JSON
 * written by onSaveInstanceState. onCreateView binds the rows and calls fillViewsFromModel, which
 * picks each row's icon and applies it through setState and setDrawableLeft. The accept button
 * only closes the dialog.
 */
package com.evmevia.rollin.fragments.session;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.evmevia.rollin.R;
import com.evmevia.rollin.models.Attachment;
import com.evmevia.rollin.models.Roller;
import com.google.gson.Gson;

public class VehicleStatusDialogFragment extends DialogFragment {

    private Roller roller;

    private TextView dgVehicleConfirmed;
    private TextView dgVehicleLicense;
    private TextView dgVehicleProperty;
    private TextView dgVehicleSoat;
    private TextView dgVehicleMecanica;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The no-title feature has to be requested before the dialog's content is set, which
        // happens after this method returns.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView;

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.dialog_vehicle_status, container, false);

        dgVehicleConfirmed = (TextView) rootView.findViewById(R.id.dg_vehicle_confirmed);
        dgVehicleLicense = (TextView) rootView.findViewById(R.id.dg_vehicle_license);
        dgVehicleProperty = (TextView) rootView.findViewById(R.id.dg_vehicle_property);
        dgVehicleSoat = (TextView) rootView.findViewById(R.id.dg_vehicle_soat);
        dgVehicleMecanica = (TextView) rootView.findViewById(R.id.dg_vehicle_mecanica);

        rootView.findViewById(R.id.dg_vehicle_btn_accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        if (savedInstanceState != null) {
            // Replaces whatever setRoller gave; a roller saved as null comes back null, since Gson
            // writes null as "null".
            roller = new Gson().fromJson(savedInstanceState.getString("roller"), Roller.class);
        }

        fillViewsFromModel();

        return rootView;
    }

    /**
     * A null roller marks all five rows incomplete.
     */
    private void fillViewsFromModel() {
        if (roller == null) {
            setDrawableLeft(dgVehicleConfirmed, R.drawable.incomplete);
            setDrawableLeft(dgVehicleLicense, R.drawable.incomplete);
            setDrawableLeft(dgVehicleProperty, R.drawable.incomplete);
            setDrawableLeft(dgVehicleSoat, R.drawable.incomplete);
            setDrawableLeft(dgVehicleMecanica, R.drawable.incomplete);
        } else {

            // Confirmation row: validated gives complete; not validated but with vehicle.vehicle
            // or vehicle.custom set gives incomplete; neither gives the query-builder icon; a
            // missing roller.vehicle gives incomplete.
            if (roller.vehicle != null) {
                if (roller.vehicle.validated) {
                    setDrawableLeft(dgVehicleConfirmed, R.drawable.complete);
                } else if (roller.vehicle.vehicle != null || roller.vehicle.custom != null) {
                    setDrawableLeft(dgVehicleConfirmed, R.drawable.incomplete);
                } else {
                    setDrawableLeft(dgVehicleConfirmed, R.drawable.ic_query_builder_black_18dp);
                }
            } else {
                setDrawableLeft(dgVehicleConfirmed, R.drawable.incomplete);
            }

            // A vehicle without a documents list shows the query-builder icon on all four document
            // rows.
            if (roller.vehicle != null && roller.vehicle.documents == null) {
                setDrawableLeft(dgVehicleLicense, R.drawable.ic_query_builder_black_18dp);
                setDrawableLeft(dgVehicleProperty, R.drawable.ic_query_builder_black_18dp);
                setDrawableLeft(dgVehicleSoat, R.drawable.ic_query_builder_black_18dp);
                setDrawableLeft(dgVehicleMecanica, R.drawable.ic_query_builder_black_18dp);
            } else {
                // Tri-state per document: null when no attachment of that type exists, true when
                // its expiration is non-empty, false otherwise. This branch is also reached when
                // roller.vehicle is null, and then all four stay null.
                Boolean alicense = null;
                Boolean pcard = null;
                Boolean soatCard = null;
                Boolean mecanica = null;
                if (!(roller.vehicle == null || roller.vehicle.documents == null)) {
                    // A later attachment of the same type overwrites an earlier one and unknown
                    // types are ignored. Example: a driver_license with expiration text and a
                    // soat_card with expiration "" give license complete, SOAT incomplete, and the
                    // query-builder icon on property and mecanica.
                    for (Attachment attachment : roller.vehicle.documents) {
                        switch (attachment.type) {
                            case "driver_license":
                                alicense = attachment.expiration != null && !attachment.expiration.isEmpty();
                                break;
                            case "property_card":
                                pcard = attachment.expiration != null && !attachment.expiration.isEmpty();
                                break;
                            case "soat_card":
                                soatCard = attachment.expiration != null && !attachment.expiration.isEmpty();
                                break;
                            case "mecanica":
                                mecanica = attachment.expiration != null && !attachment.expiration.isEmpty();
                                break;
                        }
                    }
                }

                setState(alicense, dgVehicleLicense);
                setState(pcard, dgVehicleProperty);
                setState(soatCard, dgVehicleSoat);
                setState(mecanica, dgVehicleMecanica);
            }
        }
    }

    /**
     * Maps the tri-state to an icon: null to query-builder, true to complete, false to incomplete.
     */
    private void setState(Boolean i, TextView dgVehicleLicense) {
        if (i == null) {
            setDrawableLeft(dgVehicleLicense, R.drawable.ic_query_builder_black_18dp);
        } else if (i) {
            setDrawableLeft(dgVehicleLicense, R.drawable.complete);
        } else {
            setDrawableLeft(dgVehicleLicense, R.drawable.incomplete);
        }
    }

    /**
     * Replaces only the start or left drawable and keeps the other three. On API 17 and up the
     * relative set is used, so the icon sits at the start in right-to-left layouts; older versions
     * use the plain left slot.
     */
    private void setDrawableLeft(TextView view, int _new) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Drawable[] drawables = view.getCompoundDrawablesRelative();
            view.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    ContextCompat.getDrawable(getContext(), _new),
                    drawables[1],
                    drawables[2],
                    drawables[3]);
        } else {
            Drawable[] drawables = view.getCompoundDrawables();
            view.setCompoundDrawablesWithIntrinsicBounds(
                    ContextCompat.getDrawable(getContext(), _new),
                    drawables[1],
                    drawables[2],
                    drawables[3]);
        }

    }

    /**
     * Must be called before the view is created, as onCreateView fills the rows from it once.
     */
    public void setRoller(Roller roller) {
        this.roller = roller;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stored as JSON under "roller", the key onCreateView reads back.
        outState.putString("roller", new Gson().toJson(roller));
        super.onSaveInstanceState(outState);
    }
}
