/*
 * Turns the platform spinner time picker into one whose minute wheel offers only 00, 15, 30 and
 * 45. The constructor gives the superclass a null listener and keeps the caller's listener.
 * onCreate rewrites the minute wheel, and onClick converts the wheel's step index back into
 * minutes before calling that listener. If the platform views are not found, the wheel keeps
 * single minutes and the minute is passed on unchanged.
 */
package com.evmevia.rollin.utils;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.NumberPicker;
import android.widget.TimePicker;

/**
 * A spinner time picker whose minutes move in steps of TIME_PICKER_INTERVAL. The listener
 * receives the real minute (0, 15, 30 or 45), not the position in the minute spinner.
 */
public class CustomTimePickerDialog extends TimePickerDialog {

    private static final int TIME_PICKER_INTERVAL = 15;

    private final OnTimeSetListener timeSetListener;
    private final int initialMinute;
    private TimePicker timePicker;
    // True once the minute spinner shows the steps; its value is then a step index.
    private boolean stepsApplied = false;

    @SuppressWarnings("deprecation")
    public CustomTimePickerDialog(Context context, OnTimeSetListener listener, int hourOfDay, int minute, boolean is24HourView) {
        // The Holo light theme provides the spinner layout that applyMinuteSteps depends on. The
        // null listener leaves the superclass nothing to report the raw step index to.
        super(context, AlertDialog.THEME_HOLO_LIGHT, null, hourOfDay, minute, is24HourView);
        this.timeSetListener = listener;
        this.initialMinute = minute;
    }

    /**
     * Rounds to the nearest step, wrapping past the hour (e.g. 70 gives 15, 89 gives 30).
     */
    public static int getRoundedMinute(int minute) {
        // For 52, 52/15 = 3.47 rounds to 3, giving 45. For 53, 3.53 rounds to 4, giving 60, which
        // the modulo turns into 0.
        int rounded = Math.round(minute / (float) TIME_PICKER_INTERVAL) * TIME_PICKER_INTERVAL;
        return ((rounded % 60) + 60) % 60;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyMinuteSteps();
    }

    private void applyMinuteSteps() {
        Resources system = Resources.getSystem();
        // Looks up the platform's internal view ids by name. A result of 0 means the id does not
        // exist on this release, so the wheel is left as it is.
        int timePickerId = system.getIdentifier("timePicker", "id", "android");
        int minuteId = system.getIdentifier("minute", "id", "android");
        if (timePickerId == 0 || minuteId == 0) {
            return;
        }
        timePicker = (TimePicker) findViewById(timePickerId);
        if (timePicker == null) {
            return;
        }
        // Only the spinner layout has a NumberPicker for the minutes.
        if (!(timePicker.findViewById(minuteId) instanceof NumberPicker)) {
            return;
        }
        NumberPicker minuteSpinner = (NumberPicker) timePicker.findViewById(minuteId);

        int steps = 60 / TIME_PICKER_INTERVAL;
        String[] displayedValues = new String[steps];
        for (int i = 0; i < steps; i++) {
            displayedValues[i] = String.format("%02d", i * TIME_PICKER_INTERVAL);
        }
        // The labels must cover the whole range, so the old ones are cleared before the range
        // shrinks and the new ones are set after.
        minuteSpinner.setDisplayedValues(null);
        minuteSpinner.setMinValue(0);
        minuteSpinner.setMaxValue(steps - 1);
        minuteSpinner.setDisplayedValues(displayedValues);
        // Stores a step index: an initial minute of 38 rounds to 45, which selects index 3.
        minuteSpinner.setValue(getRoundedMinute(initialMinute) / TIME_PICKER_INTERVAL);
        stepsApplied = true;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onClick(DialogInterface dialog, int which) {
        if (which == BUTTON_POSITIVE) {
            if (timeSetListener != null && timePicker != null) {
                // Clearing focus commits any value typed into a wheel's text field before it is
                // read.
                timePicker.clearFocus();
                // Once the steps are applied, getCurrentMinute returns the index 0-3, so an index
                // of 2 becomes 30.
                int minute = stepsApplied ?
                        timePicker.getCurrentMinute() * TIME_PICKER_INTERVAL :
                        timePicker.getCurrentMinute();
                timeSetListener.onTimeSet(timePicker, timePicker.getCurrentHour(), minute);
            }
        } else {
            // Any button other than the positive one is left to the superclass.
            super.onClick(dialog, which);
        }
    }
}
