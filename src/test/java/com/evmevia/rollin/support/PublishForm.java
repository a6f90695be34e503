package com.evmevia.rollin.support;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TimePicker;

import com.evmevia.rollin.MainActivity;
import com.evmevia.rollin.R;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;

/** Fills the main screen's publish form as a person does: cities, role, seats, date and hour. */
public final class PublishForm {

    private PublishForm() { }

    /** Types the start of a name into a city field and picks the first suggestion of the popup. */
    public static void pickCity(Activity activity, int fieldId, String typed) {
        AutoCompleteTextView field = activity.findViewById(fieldId);
        // The screen in front has the window focus, as on a phone (the popup opens only then).
        if (!field.hasWindowFocus()) {
            Object root = ReflectionHelpers.callInstanceMethod(field.getRootView(), "getViewRootImpl");
            ReflectionHelpers.callInstanceMethod(root, "windowFocusChanged",
                    ReflectionHelpers.ClassParameter.from(boolean.class, true));
            Nav.idle(10);
        }
        field.requestFocus();
        field.setText(typed);
        Await.until(() -> {
            Nav.idle(800);
            return field.getAdapter().getCount() > 0;
        });
        // The suggestions the stand-in gave are listed in the popup; the person taps the first one.
        if (!field.isPopupShowing()) {
            field.showDropDown();
        }
        tapRow(field, 0);
    }

    /** Taps a row of the field's open popup list. */
    private static void tapRow(AutoCompleteTextView field, int row) {
        ListPopupWindow popup = ReflectionHelpers.getField(field, "mPopup");
        ListView list = popup.getListView();
        Nav.idle(100);
        if (list.getChildCount() == 0) {
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
            list.layout(0, 0, 480, list.getMeasuredHeight());
        }
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
    }

    /** Picks the given choice of a drop-down field (the seat spinner). */
    public static void pickChoice(Activity activity, int fieldId, final int index) {
        AutoCompleteTextView field = activity.findViewById(fieldId);
        // Tapping the spinner focuses it, and it lists every choice.
        field.clearFocus();
        field.requestFocus();
        Await.until(() -> field.getAdapter().getCount() > index);
        if (!field.isPopupShowing()) {
            field.showDropDown();
        }
        tapRow(field, index);
    }

    /** Taps the date field, picks the day in the date picker, then the hour (on the hour) in the time picker. */
    public static void pickDate(MainActivity main, Calendar when) {
        main.findViewById(R.id.publish_date_rollin).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Nav.idle(100);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        TimePicker picker = time.findViewById(Resources.getSystem().getIdentifier("timePicker", "id", "android"));
        picker.setHour(when.get(Calendar.HOUR_OF_DAY));
        picker.setMinute(0);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Nav.idle(100);
    }

    /** Step 1 and 2 of the form: both cities, then captain (0) or partner (1), the seat choice and the date. */
    public static void fill(MainActivity main, String from, String to, int role, int seatIndex, Calendar when) {
        pickCity(main, R.id.publish_city_from, from);
        pickCity(main, R.id.publish_city_to, to);
        main.findViewById(R.id.publish_btn_step2).performClick();
        ((ViewGroup) main.findViewById(R.id.publish_traveller_type)).getChildAt(role).performClick();
        pickChoice(main, R.id.publish_spn_seat_count, seatIndex);
        pickDate(main, when);
    }

    /** A day within the 60 days the picker allows, at the given hour. */
    public static Calendar daysAhead(int days, int hour) {
        Calendar when = Calendar.getInstance();
        when.add(Calendar.DAY_OF_YEAR, days);
        when.set(Calendar.HOUR_OF_DAY, hour);
        when.set(Calendar.MINUTE, 0);
        when.set(Calendar.SECOND, 0);
        return when;
    }

    /** Taps the form's "Publicar" button (publishStep3). */
    public static void publish(MainActivity main) {
        View step2 = main.findViewById(R.id.main_publish_view2);
        ViewGroup group = (ViewGroup) step2;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof android.widget.Button && "Publicar".contentEquals(((android.widget.Button) child).getText())) {
                child.performClick();
                return;
            }
        }
        throw new AssertionError("no Publicar button");
    }
}
