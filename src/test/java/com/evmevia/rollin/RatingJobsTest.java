package com.evmevia.rollin;

import static com.evmevia.rollin.support.Backend.call;
import static com.evmevia.rollin.support.Backend.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.evmevia.rollin.fragments.dialogs.ScoreAppFragment;
import com.evmevia.rollin.fragments.dialogs.ScoreCaptainFragment;
import com.evmevia.rollin.fragments.dialogs.ScorePartnerFragment;
import com.evmevia.rollin.support.App;
import com.evmevia.rollin.support.Await;
import com.evmevia.rollin.support.Backend;
import com.evmevia.rollin.support.Nav;
import com.evmevia.rollin.support.Screen;
import com.evmevia.rollin.support.ShadowGoogleApiAvailability;
import com.evmevia.rollin.support.Trips;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Job 41: the rating prompts that open with the app once a trip has ended. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGoogleApiAvailability.class)
public class RatingJobsTest {

    /** The passenger got the score_captain push after the trip; opening the app asks to rate the driver. */
    @Test
    public void passengerRatesCaptain() throws Exception {
        // Stores the session and skips the introduction without starting the app, so the push
        // below is already present at launch.
        Backend.User paula = loggedIn("Paula");
        Trips.completePassenger(paula);
        Backend.User carlos = Trips.driver("Carlos");
        // Start must come before end. finishedTrip issues them in that order.
        String id = finishedTrip(carlos, paula);
        // Simulates the push that makes the next launch ask to rate the driver of this rollin.
        App.push("score_captain", "true", "rollin_id", id);

        MainActivity main = App.startFromSplash();
        DialogFragment dialog = shown(main, "score_captain", ScoreCaptainFragment.class);
        String texts = Screen.texts(dialog.getDialog().getWindow().getDecorView()).toString();
        // The dialog names the driver and both cities of the trip.
        assertTrue(texts, texts.contains("Carlos") && texts.contains("Bogotá") && texts.contains("Medellín"));

        dialog.getDialog().findViewById(R.id.frg_score_star_4).performClick();
        // Advances the main looper, so work scheduled after the star tap runs before the test
        // waits for the fragment to go.
        Nav.idle(1100);
        Await.until(() -> main.getSupportFragmentManager().findFragmentByTag("score_captain") == null);
        // One tap on star 4 becomes a score of 4.0 on the driver's profile. The 0.01 delta allows
        // for floating-point storage.
        assertEquals(4.0, profile(carlos).getDouble("score_captain"), 0.01);
        // After rating, the stored rollin id for a pending captain score is replaced by "-1".
        assertEquals("-1", PreferenceManager.getDefaultSharedPreferences(main).getString("rollin_captain_score", null));
    }

    /** The driver got the score_partner push; opening the app lists the passengers to rate. */
    @Test
    public void driverRatesPassengers() throws Exception {
        Backend.User carlos = loggedIn("Carlos");
        Trips.completeDriver(carlos);
        Backend.User paula = Trips.passenger("Paula");
        String id = finishedTrip(carlos, paula);
        App.push("score_partner", "true", "rollin_id", id, "city_from", "Bogotá", "city_to", "Medellín");

        MainActivity main = App.startFromSplash();
        DialogFragment dialog = shown(main, "score_partner", ScorePartnerFragment.class);
        RecyclerView rows = dialog.getDialog().findViewById(R.id.frg_score_recycler);
        // One row, for the single passenger on the trip.
        Await.until(() -> rows.getChildCount() == 1);
        assertTrue(Screen.texts(rows).toString(), Screen.texts(rows).toString().contains("Paula"));

        rows.getChildAt(0).findViewById(R.id.frg_score_star_2).performClick();
        // Stars alone don't send anything here. The accept button submits the rows' scores.
        dialog.getDialog().findViewById(R.id.frg_score_btn_accept).performClick();
        Await.until(() -> main.getSupportFragmentManager().findFragmentByTag("score_partner") == null);
        assertEquals(2.0, profile(paula).getDouble("score_partner"), 0.01);
    }

    /** With no trip to rate, the app asks for its own rating, then opens its store page. */
    @Test
    public void userRatesApp() {
        // Passing null means the caller doesn't need the user back.
        MainActivity main = App.startLoggedIn(null, "Ana");
        DialogFragment dialog = shown(main, "score_app", ScoreAppFragment.class);

        dialog.getDialog().findViewById(R.id.frg_score_star_5).performClick();
        Nav.idle(1100);
        Await.until(() -> main.getSupportFragmentManager().findFragmentByTag("score_app") == null);
        Nav.idle(100);
        Intent store = Nav.nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store intent targets this app's own package.
        assertEquals("market://details?id=" + main.getPackageName(), store.getDataString());
        // The value stored under version_code_scored after rating the app must be 35.
        assertEquals(35, PreferenceManager.getDefaultSharedPreferences(main).getInt("version_code_scored", 0));
    }

    //--------------------------------------------------------------------------------------------//

    /** A registered user whose session is stored in the app, past the introduction (the app not started yet). */
    private static Backend.User loggedIn(String name) {
        // The same setup as Backend.loggedIn, with the introduction marked as seen so the splash
        // goes straight on.
        com.evmevia.rollin.utils.AppState.getInstance().setIntroductionShown();
        return Backend.loggedIn(name);
    }

    /** The passenger rides with the driver: the trip is prepared, started and ended. */
    private static String finishedTrip(Backend.User driver, Backend.User passenger) {
        String id = Trips.trip(driver, passenger, true);
        // Start and end are sent as the driver, in this order.
        call("POST", Trips.C + "/rollin/start", json("rollin_id", id), driver);
        call("POST", Trips.C + "/rollin/end", json("rollin_id", id), driver);
        return id;
    }

    private static org.json.JSONObject profile(Backend.User user) {
        // The profile sits under "result". optJSONObject gives null if it is absent.
        return call("GET", Trips.S + "/user/profile", null, user).optJSONObject("result");
    }

    private static <T extends DialogFragment> T shown(MainActivity main, String tag, Class<T> type) {
        // Each condition looks the fragment up again, because it is added asynchronously and the
        // dialog exists only once the fragment has created it.
        Await.until(() -> type.isInstance(main.getSupportFragmentManager().findFragmentByTag(tag))
                && ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).getDialog() != null
                && ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).getDialog().isShowing());
        // Safe to cast here, since the wait has just checked isInstance.
        return type.cast(main.getSupportFragmentManager().findFragmentByTag(tag));
    }
}
