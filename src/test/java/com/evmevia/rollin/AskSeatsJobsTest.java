/*
 * Robolectric tests that drive the seat-request dialog from end to end against the backend. Each
 * test publishes a driver's rollin on a random route, then uses askInDriversRollin to walk a
 * passenger from the splash screen, through the Home search and the rollins tab, into the rollin's
 * detail and its request dialog. The test then either picks one of the passenger's rooms from the
 * dialog's list or lets the dialog create a new room. It checks the outcome in the toast, in the
 * activity that was started, or in the passenger's pending requests read straight from the
 * backend.
 */
package com.evmevia.rollin;

import static com.evmevia.rollin.support.Trips.date;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.evmevia.rollin.adapters.RollinAdapter;
import com.evmevia.rollin.fragments.home.PublishedRollinListFragment;
import com.evmevia.rollin.fragments.home.SendRequestDialogFragment;
import com.evmevia.rollin.fragments.home.TabHomeFragment;
import com.evmevia.rollin.support.App;
import com.evmevia.rollin.support.Await;
import com.evmevia.rollin.support.Backend;
import com.evmevia.rollin.support.Nav;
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
import org.robolectric.shadows.ShadowToast;

import java.util.Random;

/** Job 23: a passenger asks for seats in a rollin, with one of their rooms or with a new room. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGoogleApiAvailability.class)
public class AskSeatsJobsTest {

    /**
     * Base of the endpoints that the tests query directly to check what the app sent.
     */
    private static final String S = "https://service.example/api";
    /**
     * JUnit builds a new instance for each test, so each test gets its own random pair of ids. The
     * same pair is used to publish the rollin and to search, so rollins left behind by other tests
     * are unlikely to match.
     */
    private final int[] route = Trips.randomRoute();
    /**
     * nextInt(26) gives 0 to 25, so the name ends in one letter from 'A' to 'Z' and one from 'a'
     * to 'z'; for example, 25 and 0 give "CapitanZa". The list tap and the request check use this
     * name to find this driver's rollin.
     */
    private final String driverName = "Capitan" + (char) ('A' + new Random().nextInt(26)) + (char) ('a' + new Random().nextInt(26));
    private Backend.User passenger;

    @Test
    public void askWithMyRoomForTheSeatsItHolds() {
        passenger = Backend.loggedIn("Pasajero");
        Trips.completePassenger(passenger);
        // A one-seat room on the same route, which is the single room the dialog list is expected
        // to offer.
        Trips.publishRoom(passenger, route[0], route[1], date(3, 6), date(3, 20), 1);
        SendRequestDialogFragment dialog = askInDriversRollin();
        View view = dialog.getView();
        RecyclerView rooms = view.findViewById(R.id.frg_send_request_recycler);
        // Waits until the list is visible and has loaded exactly that one room.
        Await.until(() -> rooms.isShown() && rooms.getAdapter().getItemCount() == 1);

        // Harmless mistake: two seats are more than my room holds, so it leaves the list until back to one.
        view.findViewById(R.id.frg_send_request_btn_plus).performClick();
        assertEquals("2", ((TextView) view.findViewById(R.id.frg_send_request_seat_count)).getText().toString());
        assertEquals(0, rooms.getAdapter().getItemCount());
        view.findViewById(R.id.frg_send_request_btn_minus).performClick();
        assertEquals(1, rooms.getAdapter().getItemCount());

        // Lets the list settle after the seat count changes back, before tapping its only child.
        Nav.idle(100);
        rooms.getChildAt(0).performClick();
        // The dialog's activity finishing, or the dialog already being detached from it, marks the
        // request as sent.
        Await.until(() -> dialog.getActivity() == null || dialog.getActivity().isFinishing());
        assertEquals("Solicitud enviada", ShadowToast.getTextOfLatestToast());
        // Reads the passenger's pending requests from the backend and takes the first one.
        JSONObject request = Backend.call("GET", S + "/user/request/pending", null, passenger)
                .optJSONArray("results").optJSONObject(0);
        assertEquals(1, request.optInt("seat_count"));
        assertEquals(driverName, request.optJSONObject("rollin").optJSONObject("roller").optString("first_name"));
        assertEquals(1, request.optJSONObject("room").optInt("seat_count"));
    }

    @Test
    public void askWithANewRoomLinkedToTheRollinOpensTheShareScreen() {
        passenger = Backend.loggedIn("Pasajera");
        Trips.completePassenger(passenger);
        SendRequestDialogFragment dialog = askInDriversRollin();
        View view = dialog.getView();
        // This passenger has no room, so the test waits for the accept button to become enabled
        // rather than for a room list.
        Await.until(() -> view.findViewById(R.id.frg_send_request_btn_accept).isEnabled());
        // One tap on plus raises the default of one seat to two, which the share extra, the new
        // room and the request then show.
        view.findViewById(R.id.frg_send_request_btn_plus).performClick();
        view.findViewById(R.id.frg_send_request_btn_accept).performClick();

        Await.until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        // Unlike peek, this call takes the intent off the queue.
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals("ROOM", share.getStringExtra("type"));
        assertEquals("2", share.getStringExtra("seats"));
        JSONObject room = Trips.myRoom(passenger);
        assertEquals(2, room.optInt("seat_count"));
        JSONObject request = Backend.call("GET", S + "/user/request/pending", null, passenger)
                .optJSONArray("results").optJSONObject(0);
        assertEquals(2, request.optInt("seat_count"));
    }

    @Test
    public void closingTheDialogWhileItsNewRoomIsSentOpensNothingLater() {
        passenger = Backend.loggedIn("Pasajero");
        Trips.completePassenger(passenger);
        SendRequestDialogFragment dialog = askInDriversRollin();
        View view = dialog.getView();
        Await.until(() -> view.findViewById(R.id.frg_send_request_btn_accept).isEnabled());
        // Accept sends the new room, and the back press closes the dialog while that call is still
        // open.
        view.findViewById(R.id.frg_send_request_btn_accept).performClick();
        dialog.getDialog().onBackPressed();

        // Waits for every backend answer, then idles so any late callback runs; if no activity was
        // started, the closed dialog opened nothing.
        Await.requestsAnswered();
        Nav.idle(100);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    /**
     * Preconditions: a driver's rollin (3 seats) on the route. The passenger starts the app,
     * searches the route on Home, opens the rollin from the rollins tab and taps its ask button.
     */
    private SendRequestDialogFragment askInDriversRollin() {
        // Three seats, dated date(3, 9).
        Backend.User driver = Trips.driver(driverName);
        Trips.publishRollin(driver, route[0], route[1], date(3, 9), 3);
        // The introduction is marked as shown before the start, so that App.startFromSplash can
        // end on MainActivity.
        AppState.getInstance().setIntroductionShown();
        MainActivity main = App.startFromSplash();

        Ui.searchRoute(main, route);
        TabHomeFragment home = Ui.fragment(main.getSupportFragmentManager(), TabHomeFragment.class);
        ((ViewPager) home.getView().findViewById(R.id.frg_tab_viewpager)).setCurrentItem(1);
        Nav.idle(300);
        PublishedRollinListFragment rollins = Ui.fragment(main.getSupportFragmentManager(), PublishedRollinListFragment.class);
        RecyclerView list = rollins.getView().findViewById(R.id.frg_rollin_list_recycler);
        // Finds the row by the random driver name and taps it.
        Ui.tapItem(list, i -> driverName.equals(((RollinAdapter) list.getAdapter()).getItem(i).roller.first_name));
        RollinActivity rollin = Nav.followNext();

        rollin.findViewById(R.id.rollin_detail_ask_button).performClick();
        Nav.idle(100);
        // The ask button adds the dialog under this tag.
        return (SendRequestDialogFragment) rollin.getSupportFragmentManager().findFragmentByTag("DIALOG_REQUEST");
    }
}
