/*
 * Drives the app through Robolectric against a live backend that the support helpers reach. Each
 * test first runs homeListWithDriversRollin, which publishes a three-seat rollin by a second user
 * on a random route, starts the app from the splash screen, searches that route on Home and keeps
 * the activity and the rollins list in fields. The first test opens the driver's row and checks
 * the detail screen's title, tabs, departure time and vehicle. The second copies the rollin
 * through the long-press menu and publishes the copy twice: first refused, then accepted once the
 * user is a complete driver.
 */
package com.evmevia.rollin;

import static com.evmevia.rollin.support.Trips.date;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.evmevia.rollin.adapters.RollinAdapter;
import com.evmevia.rollin.fragments.home.PublishedRollinListFragment;
import com.evmevia.rollin.fragments.home.TabHomeFragment;
import com.evmevia.rollin.support.App;
import com.evmevia.rollin.support.Await;
import com.evmevia.rollin.support.Backend;
import com.evmevia.rollin.support.Nav;
import com.evmevia.rollin.support.Trips;
import com.evmevia.rollin.support.Screen;
import com.evmevia.rollin.support.ShadowGoogleApiAvailability;
import com.evmevia.rollin.support.Ui;
import com.evmevia.rollin.utils.AppState;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Random;

/** Jobs 19 and 20: a rollin of the home list, viewed in RollinActivity and copied into a new one. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGoogleApiAvailability.class)
public class RollinJobsTest {

    /**
     * Origin and destination city ids, read as route[0] and route[1]; JUnit builds a new instance
     * for each test, so each test gets its own route and names.
     */
    private final int[] route = Trips.randomRoute();
    /**
     * One random capital and one random small letter, e.g. "ConductorKq", so isDriversRollin can
     * pick this run's row out of everyone else's by first name alone.
     */
    private final String driverName = "Conductor" + (char) ('A' + new Random().nextInt(26)) + (char) ('a' + new Random().nextInt(26));
    /**
     * Moves the whole-hour time to half past, so the rollin leaves at 12:30; the detail screen
     * must show it as "12:30 PM" and the copied rollin must carry back this exact string.
     */
    private final String date = date(3, 12).replace(":00:00", ":30:00");
    /**
     * Both main and list are null until homeListWithDriversRollin assigns them, so every test
     * calls it before reading either.
     */
    private MainActivity main;
    private RecyclerView list;

    @Test
    public void viewPublishedRollinShowsDescriptionDriverAndVehicle() {
        // The viewer is a different user from the driver, so the row is someone else's rollin.
        homeListWithDriversRollin(Backend.loggedIn("Pasajera"));
        android.view.View row = Ui.itemRow(list, this::isDriversRollin);
        // The row shows the driver's first name, last-name initial and age (born 1990-05-10).
        int age = java.time.Period.between(java.time.LocalDate.of(1990, 5, 10), java.time.LocalDate.now()).getYears();
        // Expected row text is first name, last-name initial and age, e.g. "ConductorKq P, 34
        // años"; the list of all texts is the failure message, to show what was there instead.
        assertTrue(Screen.texts(row).toString(), Screen.texts(row).contains(driverName + " P, " + age + " años"));
        row.performClick();
        // Tapping the row starts RollinActivity, which Nav.followNext hands back as the activity
        // under test.
        RollinActivity rollin = Nav.followNext();

        // The title is the route searched on Home ("City, State" in its fields).
        assertEquals(text(main, R.id.publish_city_from).split(",")[0] + " - " + text(main, R.id.publish_city_to).split(",")[0],
                rollin.getSupportActionBar().getTitle().toString());
        // The detail screen has exactly three tabs in this order, so indices 1 and 2 below address
        // the profile and vehicle tabs.
        TabLayout tabs = rollin.findViewById(R.id.rollin_detail_master_tablayout);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Descripción", tabs.getTabAt(0).getText().toString());
        assertEquals("Perfil del vehículo", tabs.getTabAt(1).getText().toString());
        assertEquals("Vehículo", tabs.getTabAt(2).getText().toString());
        // The ask button must be on screen for a passenger viewing another user's rollin.
        assertTrue(rollin.findViewById(R.id.rollin_detail_ask_button).isShown());
        // It leaves at 12:30, in the afternoon.
        Await.until(() -> text(rollin, R.id.frg_rollin_dtls_tie_rollin_date).endsWith(", 12:30 PM"));

        // Profile and vehicle tabs fill in after selection, so each is awaited by a text it must
        // contain rather than checked at once.
        tabs.getTabAt(1).select();
        Await.until(() -> Screen.texts(rollin).contains(driverName));
        tabs.getTabAt(2).select();
        Await.until(() -> Screen.texts(rollin).contains("Sail"));
        // The brand is checked only after the model has appeared, since both load together.
        assertTrue(Screen.texts(rollin).contains("Chevrolet"));
    }

    @Test
    public void copyRollinPublishesANewRollinOfMineWithItsRouteDateAndSeats() throws Exception {
        // This user makes the copy; being a complete passenger but not yet a driver makes the
        // first publish attempt fail.
        Backend.User me = Backend.loggedIn("Copiadora");
        Trips.completePassenger(me);
        homeListWithDriversRollin(me);
        // Long press on the row, then "Copiar" in its context menu.
        Ui.itemRow(list, this::isDriversRollin).performLongClick();
        // The long press opens a list dialog; item 0 must read "Ver" and item 1 "Copiar".
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Ver", String.valueOf(menu.getListView().getAdapter().getItem(0)));
        assertEquals("Copiar", String.valueOf(menu.getListView().getAdapter().getItem(1)));
        // Clicks position 1, "Copiar"; the copy screen starts asynchronously, hence the wait
        // before following it.
        menu.getListView().performItemClick(null, 1, 1);
        Await.until(() -> shadowOf(main).peekNextStartedActivity() != null);
        FastTrackRollinActivity copy = Nav.followNext();
        // The copy form is prefilled with the original's three seats.
        assertEquals("3", text(copy, R.id.fast_track_rollin_spn_seat_count));

        // Picks the luggage option whose text later becomes the published description
        // (R.string.publish_luggage_md).
        copy.findViewById(R.id.fast_track_rollin_md_bag).performClick();

        // Harmless mistake: without a vehicle and documents the stand-in refuses it and a dialog says so.
        Ui.withText(copy.getWindow().getDecorView(), "Publicar").performClick();
        // Waits for a dialog other than the earlier context menu, which ShadowDialog may still
        // report as the latest one.
        Await.until(() -> ShadowDialog.getLatestDialog() != menu && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(Screen.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(copy.getString(R.string.rollin_validation_status)));
        // The refused attempt must leave no pending rollin for this user.
        assertEquals(0, Trips.posts(me, "pending").getJSONArray("myRollins").length());

        // Closes the refusal dialog before retrying; the user is then made a complete driver, so
        // the second "Publicar" goes through.
        ShadowDialog.getLatestDialog().dismiss();
        Trips.completeDriver(me);
        Ui.withText(copy.getWindow().getDecorView(), "Publicar").performClick();
        Await.until(() -> shadowOf(copy).peekNextStartedActivity() != null);
        // A successful publish returns to MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(copy).getNextStartedActivity().getComponent().getClassName());

        // Exactly one pending rollin now exists for this user: the copy, carrying the original's
        // city ids (as strings), seat count, exact date string and the chosen luggage text.
        JSONArray mine = Trips.posts(me, "pending").getJSONArray("myRollins");
        assertEquals(1, mine.length());
        JSONObject rollin = mine.getJSONObject(0);
        assertEquals(String.valueOf(route[0]), rollin.getJSONObject("city_from_model").getString("id"));
        assertEquals(String.valueOf(route[1]), rollin.getJSONObject("city_to_model").getString("id"));
        assertEquals(3, rollin.getInt("seat_count"));
        assertEquals(date, rollin.getString("rollin_date"));
        assertEquals(copy.getString(R.string.publish_luggage_md), rollin.getString("description"));
    }

    /**
     * Preconditions: another driver's rollin (3 seats) on the route; the user starts the app,
     * searches the route on Home and moves to the rollins tab.
     */
    private void homeListWithDriversRollin(Backend.User user) {
        // The driver's first name is driverName, which is how the row is later found in the list.
        Backend.User driver = Trips.driver(driverName);
        Trips.publishRollin(driver, route[0], route[1], date, 3);
        // Marks the introduction as shown before starting the app from the splash screen.
        AppState.getInstance().setIntroductionShown();
        main = App.startFromSplash();

        // Searches route[0] to route[1], which also fills the Home fields that the title assertion
        // reads back.
        Ui.searchRoute(main, route);
        TabHomeFragment home = Ui.fragment(main.getSupportFragmentManager(), TabHomeFragment.class);
        ((ViewPager) home.getView().findViewById(R.id.frg_tab_viewpager)).setCurrentItem(1);
        // Lets the pager switch to page 1 and its fragment create its view before the fragment is
        // looked up.
        Nav.idle(300);
        PublishedRollinListFragment rollins = Ui.fragment(main.getSupportFragmentManager(), PublishedRollinListFragment.class);
        list = rollins.getView().findViewById(R.id.frg_rollin_list_recycler);
    }

    /**
     * Predicate for Ui.itemRow: true when the adapter item at this position has driverName as its
     * first name.
     */
    private boolean isDriversRollin(int position) {
        return driverName.equals(((RollinAdapter) list.getAdapter()).getItem(position).roller.first_name);
    }

    /**
     * Reads the text of a TextView by id; any other view type there throws ClassCastException.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
