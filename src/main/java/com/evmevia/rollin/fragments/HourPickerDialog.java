/*
 * Wraps a NumberPicker whose values 0-23 are shown with 12-hour labels in an accept/cancel dialog.
 * Accepting passes the 24-hour value to the listener, and the selected value is kept across
 * recreation through the saved state.
 */
package com.evmevia.rollin.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.NumberPicker;

import com.evmevia.rollin.R;

import java.util.Calendar;

/**
 * Lets the user pick a whole hour (0-23). The chosen hour goes to the listener when the dialog is
 * accepted. The listener is not saved, so the host sets it again after recreation (tag
 * "HOUR_PICKER").
 */
public class HourPickerDialog extends DialogFragment {

    public interface onValueChangedListener {
        void OnValueChanged(int hour);
    }

    private static final String STATE_HOUR = "hour";

    private onValueChangedListener listener;
    private NumberPicker hourPicker;

    public HourPickerDialog() {
        // Required empty public constructor
    }

    public void setOnValueChangedListener(onValueChangedListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String[] hours = new String[24];
        for (int i = 0; i < 24; i++) {
            // Hours 0 and 12 both show as 12: i=0 gives "12:00 a. m.", i=12 gives "12:00 p. m.",
            // and i=13 gives "1:00 p. m.".
            int hour12 = i % 12 == 0 ? 12 : i % 12;
            hours[i] = hour12 + ":00 " + (i < 12 ? "a. m." : "p. m.");
        }

        hourPicker = new NumberPicker(getActivity());
        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(23);
        // The labels array must have one entry per value, here 23-0+1 = 24.
        hourPicker.setDisplayedValues(hours);
        // Keeps the keyboard from opening on the picker's text field, so the hour changes only by
        // scrolling.
        hourPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // After recreation the saved hour is used. Otherwise the current HOUR_OF_DAY is used,
        // which is already in the range 0-23.
        hourPicker.setValue(savedInstanceState != null ?
                savedInstanceState.getInt(STATE_HOUR) :
                Calendar.getInstance().get(Calendar.HOUR_OF_DAY));

        return new AlertDialog.Builder(getActivity())
                .setTitle("Selecciona la hora")
                .setView(hourPicker)
                .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            // Passes the index, not the label: "3:00 p. m." gives 15.
                            listener.OnValueChanged(hourPicker.getValue());
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The picker exists only after onCreateDialog; without this check, saving before that
        // point would throw a NullPointerException.
        if (hourPicker != null) {
            outState.putInt(STATE_HOUR, hourPicker.getValue());
        }
    }
}
