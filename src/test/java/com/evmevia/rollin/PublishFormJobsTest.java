/*
 * Drives the two full publish forms through the UI under Robolectric and checks what the backend
 * stores. The first test uses the driver tab and the second uses the passenger tab. Both start
 * with openPublishForms, fill cities, date, hour and choices, then submit. answer stands in for
 * the framework on each screen the form starts for a result: it opens that screen, runs the test's
 * actions there, and hands the screen's result code and intent back to MainActivity. The
 * assertions then read the stored rollin or room and the extras of the started ShareActivity.
 */
package com.evmevia.rollin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evmevia.rollin.fragments.publish.CreateRoomFragment;
import com.evmevia.rollin.fragments.publish.CreateRollinFragment;
import com.evmevia.rollin.support.App;
import com.evmevia.rollin.support.Await;
import com.evmevia.rollin.support.Backend;
import com.evmevia.rollin.support.Nav;
import com.evmevia.rollin.support.PublishForm;
import com.evmevia.rollin.support.Trips;
import com.evmevia.rollin.support.ShadowGoogleApiAvailability;
import com.evmevia.rollin.support.Ui;
import com.evmevia.rollin.utils.AppState;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.function.Consumer;

/** Job 24: the full publish forms for a rollin (driver tab) and a room (passenger tab). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGoogleApiAvailability.class)
public class PublishFormJobsTest {

    /**
     * City ids passed to Ui.pickCity. Later assertions show which names they map to: IBAGUE comes
     * back as "Ibagué" in city_to_model.
     */
    private static final int BOGOTA = 1, MEDELLIN = 2, IBAGUE = 5;

    @Test
    public void publishARollinWithEveryFieldAndThePriceFromTheMap() {
        // The driver's profile is completed before the app starts, so the publish form opens
        // without asking for missing data.
        Backend.User driver = Backend.loggedIn("Conductor");
        Trips.completeDriver(driver);
        MainActivity main = openPublishForms();
        assertNotNull(Ui.fragment(main.getSupportFragmentManager(), CreateRollinFragment.class));

        Ui.pickCity(main, R.id.frg_cr_rollin_auto_city_from, BOGOTA);
        Ui.pickCity(main, R.id.frg_cr_rollin_auto_city_to, MEDELLIN);
        // Picks a date five days ahead and hour 9, which is why rollin_date must end in "09:00:00"
        // below.
        pickDateAndHour(main, R.id.frg_cr_rollin_iet_date_rollin, 5, 9);
        PublishForm.pickChoice(main, R.id.frg_cr_rollin_spn_finish, 1);
        PublishForm.pickChoice(main, R.id.frg_cr_rollin_iet_desc, 1);
        // Choice index 2 of the seat spinner ends up as seat_count 3 and as the "seats" extra "3",
        // as asserted below.
        PublishForm.pickChoice(main, R.id.frg_cr_rollin_spn_seat_count, 2);
        main.findViewById(R.id.frg_cr_rollin_iet_loc_desc).performClick();
        // The location field starts a screen for a result. The test types the place, confirms, and
        // answer delivers the text back into the field.
        answer(main, (Activity place) -> {
            Ui.first(place.getWindow().getDecorView(), EditText.class).setText("Terminal Salitre");
            Ui.withText(place.getWindow().getDecorView(), "Aceptar").performClick();
        });
        main.findViewById(R.id.frg_cr_rollin_et_event).performClick();
        answer(main, (EventChooserActivity events) -> {
            RecyclerView list = events.findViewById(R.id.event_recycler);
            // The event list fills asynchronously, so the test waits for at least one row before
            // tapping the first row.
            Await.until(() -> list.getChildCount() > 0);
            list.getChildAt(0).performClick();
        });
        main.findViewById(R.id.frg_cr_rollin_chk_allow_inter).performClick();
        main.findViewById(R.id.frg_cr_rollin_chk_is_private).performClick();
        assertEquals("Terminal Salitre", ((TextView) main.findViewById(R.id.frg_cr_rollin_iet_loc_desc)).getText().toString());
        assertEquals("Feria de las Flores", ((TextView) main.findViewById(R.id.frg_cr_rollin_et_event)).getText().toString());

        // The price is set on the map screen, at the top of its range, and the form publishes with it.
        main.findViewById(R.id.frg_cr_rollin_btn_save).performClick();
        // Saving starts MapsActivity instead of publishing straight away. Peeking leaves the
        // intent queued for answer to consume.
        Await.until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        // One-element array, because the lambda can't assign a local variable and the price is
        // needed after it runs.
        int[] price = new int[1];
        answer(main, (MapsActivity maps) -> {
            SeekBar bar = maps.findViewById(R.id.map_seek_bar);
            // Moving the slider to getMax selects the top of the route's price range.
            bar.setProgress(bar.getMax());
            // Strips every non-digit, so a label such as "$ 45.000" would give 45000, the number
            // compared with "earn".
            price[0] = Integer.parseInt(((TextView) maps.findViewById(R.id.map_tx_price)).getText().toString().replaceAll("\\D", ""));
            maps.findViewById(R.id.publish_btn_publish).performClick();
        });

        // The ShareActivity intent is the next one started after the map screen publishes.
        Intent share = awaitStarted();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals("ROLLIN", share.getStringExtra("type"));
        assertEquals("3", share.getStringExtra("seats"));
        JSONObject rollin = Trips.myRollin(driver);
        assertEquals(3, rollin.optInt("seat_count"));
        assertEquals("Equipaje mediano", rollin.optString("description"));
        assertTrue(rollin.optString("location_description").contains("Terminal Salitre"));
        assertEquals("Feria de las Flores", rollin.optJSONObject("event").optString("title"));
        assertTrue(rollin.optBoolean("is_private") && rollin.optBoolean("allow_intermediate_cities"));
        assertEquals(price[0], rollin.optInt("earn"));
        assertTrue(rollin.optString("rollin_date").endsWith("09:00:00"));
        // finish_date's hour comes from finish choice index 1, picked above, and not from the hour
        // picker.
        assertTrue(rollin.optString("finish_date").endsWith("08:00:00"));
    }

    @Test
    public void publishARoomFromThePassengerTabAfterTheMissingDateIsShown() {
        Backend.User passenger = Backend.loggedIn("Pasajera");
        Trips.completePassenger(passenger);
        MainActivity main = openPublishForms();
        // Switches MainActivity to the passenger tab. The idle lets the fragment swap finish
        // before CreateRoomFragment is looked up.
        main.passengerAction(main.findViewById(R.id.main_btn_passenger));
        Nav.idle(300);
        assertNotNull(Ui.fragment(main.getSupportFragmentManager(), CreateRoomFragment.class));

        Ui.pickCity(main, R.id.frg_cr_auto_city_from, BOGOTA);
        Ui.pickCity(main, R.id.frg_cr_auto_city_to, IBAGUE);
        // Choice index 1 of the room's seat spinner is stored as seat_count 2.
        PublishForm.pickChoice(main, R.id.frg_cr_spn_seat_count, 1);
        ((EditText) main.findViewById(R.id.frg_cr_iet_desc)).setText("Llevo una maleta");

        // Harmless mistake: no date yet, so the form marks the field and sends nothing.
        main.findViewById(R.id.frg_cr_btn_save).performClick();
        TextInputLayout date = main.findViewById(R.id.frg_cr_til_date_from);
        // getError returns a CharSequence, and String.valueOf turns a missing error into "null",
        // so the comparison fails clearly instead of throwing.
        assertEquals(main.getString(R.string.field_empty), String.valueOf(date.getError()));
        // The invalid save must not reach the backend: the passenger still has no room.
        assertEquals(null, Trips.myRoom(passenger));

        // Four days ahead at hour 15, which yields a tentative_start ending in "15:00:00".
        pickDateAndHour(main, R.id.frg_cr_iet_date_from, 4, 15);
        main.findViewById(R.id.frg_cr_btn_save).performClick();
        Intent share = awaitStarted();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals("ROOM", share.getStringExtra("type"));
        JSONObject room = Trips.myRoom(passenger);
        assertEquals(2, room.optInt("seat_count"));
        assertEquals("Llevo una maleta", room.optString("description"));
        assertEquals("Ibagué", room.optJSONObject("city_to_model").optString("name"));
        assertTrue(room.optString("tentative_start").endsWith("15:00:00"));
    }

    /** The user starts the app and, once the profile is loaded, taps the toolbar's "Publicar". */
    private static MainActivity openPublishForms() {
        // Marks the introduction as seen, so the splash screen goes on to the main screen.
        AppState.getInstance().setIntroductionShown();
        MainActivity main = App.startFromSplash();
        // birth_date appears in preferences only after the profile has loaded and been cached.
        // Tapping "Publicar" earlier would hit the publish flow without that data.
        Await.until(() -> PreferenceManager.getDefaultSharedPreferences(main).getString("birth_date", null) != null);
        Toolbar toolbar = main.findViewById(R.id.main_toolbar);
        // The toolbar menu is inflated asynchronously, so the test waits for the publish item to
        // exist.
        Await.until(() -> toolbar.getMenu().findItem(R.id.menu_publish) != null);
        // performIdentifierAction returns true only when the item exists and its action was
        // handled.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.menu_publish, 0));
        Nav.idle(300);
        return main;
    }

    /** Taps the date field, picks the day (days from now) and then the hour in HourPickerDialog. */
    private static void pickDateAndHour(MainActivity main, int fieldId, int days, int hour) {
        Calendar day = Calendar.getInstance();
        // Calendar.add rolls over month and year ends, so five days from the 28th lands correctly
        // in the next month.
        day.add(Calendar.DAY_OF_YEAR, days);
        main.findViewById(fieldId).performClick();
        // Clicking the field opens a DatePickerDialog. The latest shown dialog is that picker.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the date opens the hour dialog. The idle lets it appear before
        // getLatestDialog reads it.
        Nav.idle(100);
        AlertDialog hours = (AlertDialog) ShadowDialog.getLatestDialog();
        // The hour dialog holds a NumberPicker, and the first one found in its view tree is the
        // hour.
        NumberPicker hourPicker = Ui.first(hours.getWindow().getDecorView(), NumberPicker.class);
        hourPicker.setValue(hour);
        hours.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Nav.idle(100);
    }

    /**
     * Opens the screen the form started for a result, lets the person act there, and hands the
     * screen's result back to the form, as the framework does when that screen finishes.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> void answer(MainActivity main, Consumer<T> act) {
        // Pops the intent MainActivity started for a result. It is kept, because receiveResult
        // needs the same request to match it to the caller.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        T screen = Nav.followNext();
        // Started for a result: the framework tells the screen who called it.
        shadowOf(screen).setCallingActivity(main.getComponentName());
        act.accept(screen);
        // The actions passed in must end by finishing the screen, or no result would be delivered.
        assertTrue(screen.isFinishing());
        // Feeds the screen's result code and intent to MainActivity's onActivityResult, as a real
        // finish would.
        shadowOf(main).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        Nav.idle(100);
    }

    private static Intent awaitStarted() {
        // Polls until any activity start is queued, then consumes that intent through
        // Nav.nextStarted.
        Await.until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return Nav.nextStarted();
    }
}
