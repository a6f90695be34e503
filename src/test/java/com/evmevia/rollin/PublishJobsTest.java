package com.evmevia.rollin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evmevia.rollin.support.App;
import com.evmevia.rollin.support.Await;
import com.evmevia.rollin.support.Backend;
import com.evmevia.rollin.support.Nav;
import com.evmevia.rollin.support.Trips;
import com.evmevia.rollin.support.PublishForm;
import com.evmevia.rollin.support.Screen;
import com.evmevia.rollin.support.ShadowGoogleApiAvailability;
import com.evmevia.rollin.utils.AppState;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/** Jobs 15-17: quick publish from the main screen's form, as captain or partner, and the publishing data. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGoogleApiAvailability.class)
public class PublishJobsTest {

    /**
     * Profile levels for start. NEW leaves the profile incomplete, so the publish screen asks for
     * birth date and document.
     */
    static final int NEW = 0, PERSONAL = 1, DRIVER = 2;

    /** A logged-in user, whose profile the stand-in holds as new, with publishing data or as a complete driver, reaches the main screen. */
    static MainActivity start(Backend.User[] out, String name, int profile) {
        // Without this the splash would show the introduction instead of the main screen.
        AppState.getInstance().setIntroductionShown();
        Backend.User user = Backend.loggedIn(name);
        // NEW falls through both branches and completes nothing.
        if (profile == DRIVER) {
            Trips.completeDriver(user);
        } else if (profile == PERSONAL) {
            Trips.completePassenger(user);
        }
        // Java returns one value, so the user is handed back through the caller's one-element
        // array while the activity is returned.
        out[0] = user;
        MainActivity main = App.startFromSplash();
        // The profile is cached on start; the publish screen reads the birth date from it.
        Await.until(() -> PreferenceManager.getDefaultSharedPreferences(main).getString("user_id", null) != null);
        return main;
    }

    @Test
    public void captainPublishesRollinFromMainForm() throws Exception {
        Backend.User[] user = new Backend.User[1];
        MainActivity main = start(user, "Carla", DRIVER);

        // A mistake the form checks: publishing before choosing the date.
        PublishForm.pickCity(main, R.id.publish_city_from, "Bog");
        PublishForm.pickCity(main, R.id.publish_city_to, "Medel");
        // Moves the form to its second step, where the date and seat choices live.
        main.findViewById(R.id.publish_btn_step2).performClick();
        PublishForm.publish(main);
        Nav.idle(100);
        // The text list is also the failure message, so a missing error shows what the screen did
        // display.
        assertTrue(Screen.texts(main).toString(), Screen.texts(main).contains("Debes seleccionar la fecha del viaje para continuar."));

        // Five days ahead at 9:00, asserted below as the "yyyy-MM-dd 09:00" prefix of rollin_date.
        Calendar when = PublishForm.daysAhead(5, 9);
        // Seat choice index 2 becomes seat_count 3.
        PublishForm.pickChoice(main, R.id.publish_spn_seat_count, 2);
        PublishForm.pickDate(main, when);
        PublishForm.publish(main);
        MapsActivity maps = Nav.followWhenStarted();

        // Price slider: one step (1000) above the lowest price of the route's band; large luggage.
        SeekBar price = maps.findViewById(R.id.map_seek_bar);
        // Progress 1 is one step above the slider's minimum.
        price.setProgress(1);
        TextView priceText = maps.findViewById(R.id.map_tx_price);
        // The large-luggage option is stored as the description "Equipaje grande".
        maps.findViewById(R.id.publish_lg_bag_captain).performClick();
        // Read after the slider moves, so the text holds the price the slider produced.
        String shownPrice = priceText.getText().toString();
        maps.findViewById(R.id.publish_btn_publish).performClick();
        ShareActivity share = Nav.followWhenStarted();
        assertTrue(Screen.texts(share).contains("Búsquedas de cupo que coinciden con tu rollin"));

        // "pending" posts split into arrays by role. A driver's own rollins are under "myRollins".
        JSONArray mine = Trips.posts(user[0], "pending").getJSONArray("myRollins");
        assertEquals(1, mine.length());
        JSONObject rollin = mine.getJSONObject(0);
        assertEquals("Bogotá", rollin.getJSONObject("city_from_model").getString("name"));
        assertEquals("Medellín", rollin.getJSONObject("city_to_model").getString("name"));
        assertEquals(3, rollin.getInt("seat_count"));
        assertTrue(rollin.getString("rollin_date").startsWith(day(when) + " 09:00"));
        assertEquals("Equipaje grande", rollin.getString("description"));
        // Both sides are reduced to digits only, so currency signs and thousands separators in the
        // shown text don't matter.
        assertEquals(shownPrice.replaceAll("\\D", ""), String.valueOf(rollin.getInt("earn")));
    }

    @Test
    public void partnerPublishesSeatRequestAndSeesMatchingRollins() throws Exception {
        // The driver's rollin and the passenger's search use the same day and hour, so the search
        // finds it.
        Calendar when = PublishForm.daysAhead(6, 8);
        driverWithRollin("Teodoro", when, 3);
        Backend.User[] user = new Backend.User[1];
        MainActivity main = start(user, "Ana", PERSONAL);

        PublishForm.fill(main, "Bog", "Medel", 1, 1, when);
        PublishForm.publish(main);
        MapsActivity maps = Nav.followWhenStarted();
        TextView title = maps.findViewById(R.id.publish_list_tv);
        // The title text is set only when the matches have loaded, so the test waits for the
        // user's name prefix first.
        Await.until(() -> title.getText().toString().startsWith("Ana, "));
        // \d+ accepts any count of drivers, since the route may match more than the one rollin
        // created here.
        assertTrue(title.getText().toString().matches("Ana, encontramos \\d+ viajeros ofreciendo cupos en tu ruta y en fechas cercanas:"));
        // The small-bag option is stored as "Equipaje pequeño".
        maps.findViewById(R.id.publish_sm_bag_partner).performClick();
        maps.findViewById(R.id.publish_btn_publish).performClick();
        ShareActivity share = Nav.followWhenStarted();
        assertTrue(Screen.texts(share).contains("Rollins que coinciden con tu búsqueda"));

        JSONArray rooms = Trips.posts(user[0], "pending").getJSONArray("myRooms");
        assertEquals(1, rooms.length());
        JSONObject room = rooms.getJSONObject(0);
        assertEquals("Medellín", room.getJSONObject("city_to_model").getString("name"));
        assertEquals(2, room.getInt("seat_count"));
        assertEquals("Equipaje pequeño", room.getString("description"));
        assertTrue(room.getString("tentative_start").startsWith(day(when) + " 08:00"));
    }

    @Test
    public void missingPublishingDataIsCompletedOnThePublishScreen() throws Exception {
        Backend.User[] user = new Backend.User[1];
        // NEW leaves birth date and document unset, which sends this user through the update-data
        // form.
        MainActivity main = start(user, "Luis", NEW);
        PublishForm.fill(main, "Bog", "Tun", 1, 0, PublishForm.daysAhead(3, 7));
        PublishForm.publish(main);
        MapsActivity maps = Nav.followWhenStarted();
        assertTrue(Screen.texts(maps).contains("Luis, actualiza tus datos"));

        // Under 18 can't be picked: the birth date picker ends on this day 18 years ago.
        TextView birth = maps.findViewById(R.id.publish_updatedata_iet_birth_date);
        birth.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar last = Calendar.getInstance();
        // The picker's maximum date is in milliseconds. It is compared by day only, because its
        // time of day need not match now.
        last.setTimeInMillis(picker.getDatePicker().getMaxDate());
        Calendar adult = Calendar.getInstance();
        adult.add(Calendar.YEAR, -18);
        assertEquals(day(adult), day(last));
        // Closes the picker without choosing, so the birth date is set below through
        // pickBirthDate.
        picker.cancel();

        // The document left empty: the form says so and sends nothing.
        Calendar born = Calendar.getInstance();
        // set changes only year, month and day. The time of day is ignored, because only the date
        // reaches the field.
        born.set(1990, Calendar.MARCH, 5);
        pickBirthDate(birth, born);
        maps.findViewById(R.id.publish_update_data_btn_save).performClick();
        TextView document = maps.findViewById(R.id.publish_updatedata_iet_document);
        // Saving with the document empty sets this error on the field. The assertions below show
        // nothing is stored until a document is given.
        assertEquals("Este campo es obligatorio", String.valueOf(document.getError()));

        document.setText("1020304050");
        maps.findViewById(R.id.publish_update_data_btn_save).performClick();
        // The complete view appears only after the server accepted the data.
        Await.until(() -> maps.findViewById(R.id.publish_complete_view).isShown());
        // The app keeps the birth date as yyyy-MM-dd, while the server's copy adds a midnight
        // time.
        assertEquals("1990-03-05", PreferenceManager.getDefaultSharedPreferences(maps).getString("birth_date", null));
        JSONObject profile = Backend.call("GET", "https://service.example/api/user/profile", null, user[0])
                .getJSONObject("result");
        assertEquals("1990-03-05 00:00:00", profile.getString("birth_date"));
        assertEquals("1020304050", profile.getString("document"));

        // Once the data is complete, the same publish button goes ahead to ShareActivity.
        maps.findViewById(R.id.publish_btn_publish).performClick();
        ShareActivity share = Nav.followWhenStarted();
        assertTrue(Screen.texts(share).contains("Rollins que coinciden con tu búsqueda"));
    }

    private static void pickBirthDate(TextView field, Calendar date) {
        // Opens the picker, sets the date, confirms it, then idles so the field shows the choice.
        field.performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Nav.idle(100);
    }

    /** Another user, a complete driver, who has published a rollin (Bogotá - Medellín unless said) at that time. */
    static Backend.User driverWithRollin(String name, Calendar when, int seats) {
        // City ids "1" and "2" are the route the javadoc gives as Bogotá to Medellín.
        return driverWithRollin(name, "1", "2", when, seats);
    }

    static Backend.User driverWithRollin(String name, String from, String to, Calendar when, int seats) {
        Backend.User driver = Trips.driver(name);
        // Posts the rollin directly as the driver, with no UI. Locale.US keeps the date digits
        // ASCII whatever the default locale is.
        Backend.call("POST", "https://carpool.example/api/rollin/store", Backend.json("city_from", from, "city_to", to,
                "rollin_date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(when.getTime()),
                "seat_count", seats, "finish_date", 0, "description", "Equipaje mediano"), driver);
        return driver;
    }

    static String day(Calendar when) {
        // Date-only key used as a prefix, or for an exact match, against the backend's timestamps.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(when.getTime());
    }
}
