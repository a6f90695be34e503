/*
 * Robolectric tests cover the main shell after login: tab switching and toolbar titles, the
 * profile written to default shared preferences, the maintenance notice driven by the availability
 * request, and the commission screen that holds a captain with an unpaid bill. Most requests reach
 * the test backend through the Backend and Trips helpers. The maintenance test instead rewires
 * HttpService's static OkHttp client so that only the availability call is answered from a field
 * the test sets. Every wait is a poll with Await.until, or a fixed Nav.idle where the test needs
 * time for something that should not happen.
 */
package com.evmevia.rollin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import com.evmevia.rollin.fragments.help.ContentHelpFragment;
import com.evmevia.rollin.fragments.help.HelpFragment;
import com.evmevia.rollin.fragments.home.MainHomeFragment;
import com.evmevia.rollin.fragments.posts.TabPostFragment;
import com.evmevia.rollin.fragments.session.AccountOptionsFragment;
import com.evmevia.rollin.fragments.session.AlliesFragment;
import com.evmevia.rollin.interfaces.HasTitle;
import com.evmevia.rollin.support.App;
import com.evmevia.rollin.support.Await;
import com.evmevia.rollin.support.Backend;
import com.evmevia.rollin.support.Nav;
import com.evmevia.rollin.support.Screen;
import com.evmevia.rollin.support.Trips;
import com.evmevia.rollin.services.AuthService;
import com.evmevia.rollin.utils.AppState;
import com.evmevia.rollin.support.ShadowGoogleApiAvailability;

import com.evmevia.rollin.fragments.dialogs.MaintenanceFragment;
import com.evmevia.rollin.services.HttpService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;

/** Jobs 9-11: the main shell (bottom tabs, back stack, profile cache), the maintenance notice, the commission wall. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGoogleApiAvailability.class)
public class MainShellJobsTest {

    /**
     * Returns whatever fragment now sits in the main container, or null if there is none.
     */
    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
    }

    /**
     * Clicks the menu item view inside the bottom bar itself, so the same path as a finger tap is
     * taken, then idles for the fragment switch.
     */
    private static void tap(MainActivity main, int tabId) {
        main.findViewById(R.id.bottom_navigation).findViewById(tabId).performClick();
        Nav.idle(500);
    }

    @Test
    public void bottomTabsShowTheirSectionsFormsStackAndTheProfileIsCached() {
        // A one-element array works as an out parameter: startLoggedIn fills in the user it
        // registered so the test can compare the email.
        Backend.User[] user = new Backend.User[1];
        MainActivity main = App.startLoggedIn(user, "Mario");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The profile is written to preferences asynchronously after login. Waiting for user_id
        // first makes the other keys safe to read.
        Await.until(() -> prefs.getString("user_id", null) != null);
        assertEquals("Mario", prefs.getString("first_name", null));
        // The full name is the given first name plus the surname "Prueba" that the backend helper
        // registers.
        assertEquals("Mario Prueba", prefs.getString("full_name", null));
        assertEquals(user[0].email, prefs.getString("email", null));

        Toolbar toolbar = main.findViewById(R.id.main_toolbar);
        assertTrue(shown(main) instanceof MainHomeFragment);
        // Each row pairs a tab id with the fragment class it must show. The last row returns home,
        // so the loop ends where it began.
        Object[][] tabs = {
                {R.id.nav_my_rollins, TabPostFragment.class},
                {R.id.nav_allies, AlliesFragment.class},
                {R.id.nav_more, HelpFragment.class},
                {R.id.nav_my_account, AccountOptionsFragment.class},
                {R.id.nav_home, MainHomeFragment.class}};
        for (Object[] tab : tabs) {
            tap(main, (Integer) tab[0]);
            Fragment section = shown(main);
            assertEquals(tab[1], section.getClass());
            // Every section fragment implements HasTitle, and the toolbar must show that title.
            // String.valueOf turns a missing toolbar title into "null", so a missing title fails
            // the check instead of throwing.
            assertEquals(((HasTitle) section).getTitle(), String.valueOf(toolbar.getTitle()));
        }

        // A help topic opens over the "more" section: Up shows, the tabs hide; Up returns to the section.
        tap(main, R.id.nav_more);
        ((ViewGroup) main.findViewById(R.id.frg_help_container)).getChildAt(0).performClick();
        Nav.idle(500);
        // A help topic replaces the section in the same container instead of opening a new
        // activity.
        assertTrue(shown(main) instanceof ContentHelpFragment);
        View tabsBar = main.findViewById(R.id.bottom_navigation);
        ActionBar bar = main.getSupportActionBar();
        // The Up arrow is shown when the DISPLAY_HOME_AS_UP bit is set in the action bar's display
        // options.
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals(View.GONE, tabsBar.getVisibility());

        // android.R.id.home is the menu id that the Up arrow sends, so this simulates pressing Up.
        shadowOf(main).clickMenuItem(android.R.id.home);
        Nav.idle(500);
        assertTrue(shown(main) instanceof HelpFragment);
        assertEquals(View.VISIBLE, tabsBar.getVisibility());
        // The action bar is read again instead of reusing bar, so the check sees its current
        // options.
        assertFalse((main.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
    }

    /**
     * The stand-in's only maintenance window lies in the past and the shared stand-in must keep
     * serving everybody, so this test answers the availability request itself, as the backend does
     * while a window is announced (result) or running (the MAINTENANCE envelope of stubs/server.py).
     * Every other request still goes to the stand-in.
     */
    private static final String[] AVAILABILITY = new String[1];
    /**
     * Counts the availability requests the interceptor answered. A test can then wait until a
     * fresh start has actually asked again.
     */
    private static final AtomicInteger AVAILABILITY_CALLS = new AtomicInteger();

    /**
     * Reads HttpService's private static client, so the field must already hold one. It stores a
     * copy with an added interceptor. Requests on any other path go on unchanged. Requests on the
     * availability path never reach the network and get a 200 JSON response built from
     * AVAILABILITY[0]. It must run before the app sends its availability request, and the response
     * body is whatever AVAILABILITY holds at the time of the request.
     */
    private static void answerAvailability() throws Exception {
        Field field = HttpService.class.getDeclaredField("clientInstance");
        field.setAccessible(true);
        OkHttpClient app = (OkHttpClient) field.get(null);
        field.set(null, app.newBuilder().addInterceptor(chain -> {
            // Matches only the exact encoded path, so query strings do not matter, but any other
            // path proceeds normally.
            if (!chain.request().url().encodedPath().equals("/api/app/availability")) {
                return chain.proceed(chain.request());
            }
            AVAILABILITY_CALLS.incrementAndGet();
            // OkHttp's Response.Builder requires the request, protocol, code and message to be set
            // before build.
            return new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                    .body(ResponseBody.create(MediaType.parse("application/json"), AVAILABILITY[0])).build();
        }).build());
    }

    private static MaintenanceFragment notice(MainActivity main) {
        // The notice is found by its fragment tag, and null means it was never added.
        return (MaintenanceFragment) main.getSupportFragmentManager().findFragmentByTag("maintenance_app");
    }

    @Test
    public void aNewMaintenanceIsNoticedOnceAndMaintenanceInARequestClosesTheScreen() throws Exception {
        answerAvailability();
        // Locale.US keeps the digits and separators fixed, whatever the device locale is.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        long hour = 3600_000L;
        // The id is unique for each run, so a maintenance_id left in preferences by an earlier run
        // can never match and suppress the notice.
        String id = "m" + System.nanoTime();
        // The window starts one hour from now and ends three hours from now. For example, at 10:00
        // it runs from 11:00 to 13:00, so it is announced but not yet running.
        AVAILABILITY[0] = Backend.json("error", false, "result", Backend.json("id", id,
                "title", "Mantenimiento nocturno", "description", "No se podrá publicar durante la actualización.",
                "time_from", format.format(new Date(System.currentTimeMillis() + hour)),
                "time_to", format.format(new Date(System.currentTimeMillis() + 3 * hour)))).toString();

        MainActivity main = App.startLoggedIn(null, "Nora");
        Await.until(() -> notice(main) != null && notice(main).getView() != null);
        List<String> shown = Screen.texts(notice(main).getView());
        assertTrue(shown.toString(), shown.contains("Mantenimiento nocturno"));
        assertTrue(shown.contains("No se podrá publicar durante la actualización."));
        notice(main).getView().findViewById(R.id.frg_mt_btn_close).performClick();
        Nav.idle(600);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        // Closing the notice stores the announcement id. The next start compares against this id
        // to decide whether to show the notice again.
        assertEquals(id, prefs.getString("maintenance_id", null));
        // An announced but not running window must leave the screen open.
        assertFalse(main.isFinishing());

        // The next start gets the same announcement: it is not shown again.
        int calls = AVAILABILITY_CALLS.get();
        MainActivity again = App.startFromSplash();
        Await.until(() -> AVAILABILITY_CALLS.get() > calls);
        // Gives the app time to show the notice if it was going to, so that the null check below
        // has meaning.
        Nav.idle(1000);
        assertNull(notice(again));

        // While the window runs, the backend answers MAINTENANCE: the notice shows and closing it ends the screen.
        AVAILABILITY[0] = Backend.json("error", true, "code", "MAINTENANCE", "messages",
                new JSONArray().put("Mantenimiento nocturno").put("En curso.")).toString();
        MainActivity during = App.startFromSplash();
        Await.until(() -> notice(during) != null && notice(during).getView() != null);
        notice(during).getView().findViewById(R.id.frg_mt_btn_close).performClick();
        Nav.idle(600);
        // Closing the notice during running maintenance finishes the activity.
        assertTrue(during.isFinishing());
    }

    @Test
    public void aCaptainWithAnUnpaidCommissionIsHeldOnThePaymentScreen() {
        // A finished trip whose passenger paid in cash leaves the captain a pending commission.
        Backend.User captain = Backend.register("Camilo");
        Backend.User partner = Backend.register("Paula");
        // Both users are completed as driver and passenger before the trip is set up between them.
        Trips.completeDriver(captain);
        Trips.completePassenger(partner);
        String rollinId = Trips.trip(captain, partner, false);
        Backend.call("POST", Trips.C + "/rollin/start", Backend.json("rollin_id", rollinId), captain);
        Backend.call("POST", Trips.C + "/rollin/end", Backend.json("rollin_id", rollinId), captain);
        // The bill number from the captain's profile is the one the screen and the payment URL
        // must show.
        JSONObject bill = Backend.call("GET", Trips.S + "/user/profile", null, captain)
                .optJSONObject("result").optJSONObject("pending_payments");

        // With the introduction marked as shown and the credential saved, starting from the splash
        // proceeds as a returning, logged-in user.
        AppState.getInstance().setIntroductionShown();
        AuthService.getInstance().save(captain.credential);
        App.startFromSplash();
        // Robolectric records started activities but does not launch them, so the test waits for
        // the start, then builds the payment screen from that intent.
        Await.until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        ActivityController<CaptainPaymentActivity> screen =
                Robolectric.buildActivity(CaptainPaymentActivity.class, Nav.nextStarted()).setup();
        CaptainPaymentActivity payment = screen.get();
        // The pay button turns visible once the bill has loaded, so the test waits for it before
        // reading texts.
        Await.until(() -> payment.findViewById(R.id.pay_button).getVisibility() == View.VISIBLE);
        List<String> shown = Screen.texts(payment);
        assertTrue(shown.toString(), shown.contains("Factura: " + bill.optString("bill")));
        assertTrue(shown.contains("Descripción: Comisión del viaje Bogotá - Medellín"));
        assertTrue(shown.contains("Tienes pendiente el pago de la comisión del último viaje que hiciste."));

        payment.findViewById(R.id.pay_button).performClick();
        Intent browser = Nav.nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The payment link is the backend base URL followed by api/pay with the bill as a query
        // value.
        assertEquals(BuildConfig.BASE_URL + "api/pay?bill=" + bill.optString("bill"), browser.getDataString());

        // Back does nothing while the bill is unpaid, also after coming back from the browser.
        payment.onBackPressed();
        assertFalse(payment.isFinishing());
        // Runs the lifecycle from pause to resume, as happens when the user leaves for the browser
        // and comes back.
        screen.pause().stop().restart().start().resume();
        // Waits again for the pay button, so the second back press is checked with the bill shown.
        Await.until(() -> payment.findViewById(R.id.pay_button).getVisibility() == View.VISIBLE);
        payment.onBackPressed();
        assertFalse(payment.isFinishing());
    }
}
