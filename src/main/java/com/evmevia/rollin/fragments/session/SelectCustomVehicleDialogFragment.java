/*
 * Dialog for entering a custom vehicle's brand and reference, with save, cancel and delete
 * buttons. A factory creates the fragment with a CustomVehicle, prefilled or empty; onCreateView
 * copies it into the fields, or first restores it from the JSON written by onSaveInstanceState
 * after recreation. Save clears earlier errors and runs Saripaar, whose success writes the fields
 * back into that vehicle, hands it to the CustomVehicleListener and closes. Delete hands null to
 * the listener instead, with no validation. The listener has to be given through
 * setCustomVehicleListener before save or delete is tapped.
 */
package com.evmevia.rollin.fragments.session;

import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.evmevia.rollin.R;
import com.evmevia.rollin.interfaces.CustomVehicleListener;
import com.evmevia.rollin.models.CustomVehicle;
import com.google.gson.Gson;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;

import java.util.List;

public class SelectCustomVehicleDialogFragment extends DialogFragment implements Validator.ValidationListener {

    /**
     * Saripaar rejects an empty brand or reference with the field_empty message.
     */
    @NotEmpty(messageResId = R.string.field_empty)
    private TextInputEditText frgSelVehicleIetBrand;
    @NotEmpty(messageResId = R.string.field_empty)
    private TextInputEditText frgSelVehicleIetReference;

    private Button frgSelVehicleBtnDelete;
    private Button frgSelVehicleBtnCancel;
    private Button frgSelVehicleBtnSave;

    private CustomVehicleListener customVehicleListener;
    /**
     * Edited in place and then given to the listener, so the listener receives this same instance.
     */
    private CustomVehicle vehicle;

    private Validator validator;

    private final View.OnClickListener cancelClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dismiss();
        }
    };
    /**
     * Both layouts' earlier errors are cleared before validating, so only the current run's errors
     * remain; getView() is checked because it can be null.
     */
    private final View.OnClickListener saveClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            View v = getView();
            if (v != null) {
                ((TextInputLayout) v.findViewById(R.id.frg_sel_vehicle_til_brand)).setError(null);
                ((TextInputLayout) v.findViewById(R.id.frg_sel_vehicle_til_reference)).setError(null);
            }
            validator.validate();
        }
    };
    /**
     * Passes null instead of a vehicle and closes without validating the fields.
     */
    private final View.OnClickListener deleteClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            customVehicleListener.set(null);
            dismiss();
        }
    };

    /**
     * vehicle must be set here because onCreateView reads vehicle.brand and vehicle.reference
     * without a null check.
     */
    public static SelectCustomVehicleDialogFragment getInstance(String brand, String reference) {

        SelectCustomVehicleDialogFragment dialogFragment = new SelectCustomVehicleDialogFragment();
        dialogFragment.vehicle = new CustomVehicle();
        dialogFragment.vehicle.brand = brand;
        dialogFragment.vehicle.reference = reference;

        return dialogFragment;
    }

    /**
     * Same as above with an empty vehicle, whose null brand and reference show as empty text.
     */
    public static SelectCustomVehicleDialogFragment getInstance() {
        SelectCustomVehicleDialogFragment selectCustomVehicleDialogFragment =
                new SelectCustomVehicleDialogFragment();
        selectCustomVehicleDialogFragment.vehicle = new CustomVehicle();
        return selectCustomVehicleDialogFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView;
        rootView = inflater.inflate(R.layout.fragment_select_custom_vehicle_dialog, container, false);

        frgSelVehicleIetBrand = (TextInputEditText) rootView.findViewById(R.id.frg_sel_vehicle_iet_brand);
        frgSelVehicleIetReference = (TextInputEditText) rootView.findViewById(R.id.frg_sel_vehicle_iet_reference);

        frgSelVehicleBtnDelete = (Button) rootView.findViewById(R.id.frg_sel_vehicle_btn_delete);
        frgSelVehicleBtnCancel = (Button) rootView.findViewById(R.id.frg_sel_vehicle_btn_cancel);
        frgSelVehicleBtnSave = (Button) rootView.findViewById(R.id.frg_sel_vehicle_btn_save);

        validator = new Validator(this);
        validator.setValidationListener(this);

        // A fragment recreated by the framework is built without the factory, so the vehicle is
        // taken from the saved JSON before the fields are filled below.
        if (savedInstanceState != null) {
            vehicle = new Gson().fromJson(savedInstanceState.getString("vehicle"), CustomVehicle.class);
        }

        frgSelVehicleIetBrand.setText(vehicle.brand);
        frgSelVehicleIetReference.setText(vehicle.reference);

        frgSelVehicleBtnCancel.setOnClickListener(cancelClick);
        frgSelVehicleBtnDelete.setOnClickListener(deleteClick);
        frgSelVehicleBtnSave.setOnClickListener(saveClick);

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Gson stores the vehicle as a JSON string under "vehicle", the key onCreateView reads
        // back.
        outState.putString("vehicle", new Gson().toJson(vehicle));
        super.onSaveInstanceState(outState);
    }

    /**
     * Runs only after both fields pass NotEmpty, so the vehicle handed on always has a non-empty
     * brand and reference.
     */
    @Override
    public void onValidationSucceeded() {
        vehicle.brand = frgSelVehicleIetBrand.getText().toString();
        vehicle.reference = frgSelVehicleIetReference.getText().toString();

        customVehicleListener.set(vehicle);
        dismiss();
    }

    /**
     * For each failing view the first failed rule's message is shown: on the TextInputLayout whose
     * id name is the view's tag, inline on an untagged EditText, or as a short Toast for any other
     * untagged view.
     */
    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        for (ValidationError e : errors) {
            View v = e.getView();
            String message = e.getFailedRules().get(0).getMessage(getContext());
            Object objectTag = v.getTag();
            if (objectTag == null) {
                if (v instanceof EditText) {
                    ((EditText) v).setError(message);
                } else {
                    Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                }
            } else {
                int id = getResources().getIdentifier(objectTag.toString(), "id", getContext().getPackageName());
                TextInputLayout til = (TextInputLayout) getView().findViewById(id);
                til.setError(message);
            }
        }
    }

    public void setCustomVehicleListener(CustomVehicleListener customVehicleListener) {
        this.customVehicleListener = customVehicleListener;
    }
}
