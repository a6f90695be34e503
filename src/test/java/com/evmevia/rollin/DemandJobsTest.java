/*
 * Tests how a driver cancels sent invitations and how the demands overview is split by role. Data
 * is seeded straight into the backend with publishRollin, room, request and invite; these helpers
 * are package-private and can be reused by other tests. request publishes a fresh room for each
 * call, room reads the new room's id back from the pending posts, and page picks a tab by its
 * title and returns the text its list shows.
 */
package com.evmevia.rollin;

import static com.evmevia.rollin.support.Backend.call;
import static com.evmevia.rollin.support.Backend.json;
import static com.evmevia.rollin.support.Trips.inDays;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.evmevia.rollin.fragments.demands.MainDemandFragment;
import com.evmevia.rollin.fragments.demands.TabDemandFragment;
import com.evmevia.rollin.support.App;
import com.evmevia.rollin.support.Await;
import com.evmevia.rollin.support.Backend;
import com.evmevia.rollin.support.Nav;
import com.evmevia.rollin.support.Screen;
import com.evmevia.rollin.support.ShadowGoogleApiAvailability;
import com.evmevia.rollin.support.Trips;
import com.evmevia.rollin.support.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Jobs 34-35: cancelling a sent invitation, and the overview of my requests and invitations. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGoogleApiAvailability.class)
public class DemandJobsTest {

    /** Job 34: one invitation cancelled from the rollin's "sent" tab, the other from its own screen. */
    @Test
    public void driverCancelsSentInvitations() throws Exception {
        Backend.User[] me = new Backend.User[1];
        MainActivity main = App.startLoggedIn(me, "Carlos");
        Trips.completeDriver(me[0]);
        // Each invitation goes to the room of a newly created passenger.
        String rollinId = publishRollin(me[0]);
        invite(me[0], rollinId, room(Trips.passenger("Paula")));
        invite(me[0], rollinId, room(Trips.passenger("Ana")));

        RollinActivity rollin = TripJobsTest.openMyRollin(main);
        RecyclerView sent = TripJobsTest.rows(TripJobsTest.showTab(rollin, R.string.invitations_sent));
        // Waits until both invitation rows are in the sent list.
        Await.until(() -> Ui.rowWith(sent, "Paula") != null && Ui.rowWith(sent, "Ana") != null);
        // Removing from the row must show the cancel confirmation, then leave one row.
        Ui.rowWith(sent, "Paula").findViewById(R.id.item_person_btn_remove).performClick();
        Await.until(() -> Screen.texts(rollin).contains(rollin.getString(R.string.correct_cancel_invitation)));
        Nav.idle(1000);
        assertEquals(1, sent.getAdapter().getItemCount());
        assertNull(Ui.rowWith(sent, "Paula"));

        Ui.rowWith(sent, "Ana").performClick();
        // The started-for-result intent is kept before followTo consumes it, so the result can be
        // delivered against it below.
        Intent opened = shadowOf(rollin).peekNextStartedActivityForResult().intent;
        InvitationActivity invitation = Nav.followTo(InvitationActivity.class);
        // Option 2 is the value expected when the invitation is opened from the sent list.
        assertEquals(2, invitation.getIntent().getIntExtra("option", 0));
        assertTrue(Screen.texts(invitation).toString(), Screen.texts(invitation).toString().contains("Ana"));
        Ui.chooseMenu(invitation, R.id.menu_remove);
        Await.until(invitation::isFinishing);
        // Hands the invitation screen's result back to the rollin as RESULT_OK; after this the
        // sent list must be empty.
        shadowOf(rollin).receiveResult(opened, Activity.RESULT_OK, shadowOf(invitation).getResultIntent());
        assertEquals(0, sent.getAdapter().getItemCount());
        // The backend must also report no pending invitations for the rollin.
        assertEquals(0, call("GET", Trips.S + "/roller/invitation/pending?rollin_id=" + rollinId, null, me[0])
                .getJSONArray("results").length());
    }

    /**
     * Job 35: the account menu's "Mis solicitudes" row opens the overview; the driver tab lists the
     * requests to my rollins and the invitations I sent, the passenger tab the requests I sent.
     */
    @Test
    public void demandsOverviewByRole() throws Exception {
        Backend.User[] me = new Backend.User[1];
        MainActivity main = App.startLoggedIn(me, "Carlos");
        Trips.completeDriver(me[0]);
        // Seeds my rollin with one request and one invitation, plus my own request to another
        // driver's rollin for the passenger tab.
        String mine = publishRollin(me[0]);
        request(Trips.passenger("Paula"), mine);
        invite(me[0], mine, room(Trips.passenger("Ana")));
        request(me[0], publishRollin(Trips.driver("Diego")));

        main.findViewById(R.id.nav_my_account).performClick();
        Await.until(() -> main.findViewById(R.id.frg_accopt_demands) != null);
        main.findViewById(R.id.frg_accopt_demands).performClick();
        Await.until(() -> main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container)
                instanceof MainDemandFragment);
        assertTrue(main.findViewById(R.id.main_tabs).isShown());
        assertEquals(main.getString(R.string.my_demands), String.valueOf(((Toolbar) main.findViewById(R.id.main_toolbar)).getTitle()));

        assertTrue(page(main, "driver", R.string.requests_received).contains("Paula"));
        assertTrue(page(main, "driver", R.string.invitations_sent).contains("Ana"));

        ((View) main.findViewById(R.id.main_btn_passenger).getParent()).performClick();
        assertTrue(page(main, "passenger", R.string.requests_sent).contains("Diego"));
        // Only checks that the empty-invitations message appears on that tab.
        page(main, "passenger", R.string.invitations_received);
    }

    //--------------------------------------------------------------------------------------------//

    /** Selects the tab of the role's demands with that title and returns what its list shows. */
    private static String page(MainActivity main, String role, int title) {
        // A one-slot array lets the lambda store the fragment it finds.
        TabDemandFragment[] tabs = new TabDemandFragment[1];
        // Waits until the role's tab fragment, tagged with the role in MainDemandFragment's child
        // manager, exists and has a view.
        Await.until(() -> (tabs[0] = (TabDemandFragment) ((MainDemandFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.main_fragment_container)).getChildFragmentManager().findFragmentByTag(role)) != null
                && tabs[0].getView() != null);
        TabLayout layout = tabs[0].getView().findViewById(R.id.frg_tab_tablelayout);
        ViewPager pager = tabs[0].getView().findViewById(R.id.frg_tab_viewpager);
        for (int i = 0; i < layout.getTabCount(); i++) {
            // Matches the tab by its visible text, not by its position.
            if (main.getString(title).equals(String.valueOf(layout.getTabAt(i).getText()))) {
                layout.getTabAt(i).select();
                Nav.idle(100);
                View page = ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(i).getView();
                // The received-invitations page is expected to be empty, so the text of the whole
                // page is returned rather than its rows.
                if (title == R.string.invitations_received) {
                    Await.until(() -> Screen.texts(page).contains(main.getString(R.string.empty_invitations)));
                    return Screen.texts(page).toString();
                }
                return Screen.texts(TripJobsTest.rows(page)).toString();
            }
        }
        // Fails the test when no tab has that title.
        throw new AssertionError("no tab " + main.getString(title));
    }

    /** Bogotá - Medellín in three days, published as the driver; returns its id. */
    static String publishRollin(Backend.User driver) throws Exception {
        return Trips.publishRollin(driver, "city_from", "1", "city_to", "2", "rollin_date", inDays(3),
                "finish_date", "1", "seat_count", "3", "description", "Salgo del parque");
    }

    /** A room Bogotá - Medellín around three days from now, published as the passenger; returns its id. */
    static String room(Backend.User passenger) throws Exception {
        // A one-seat room whose window runs from inDays(2) to inDays(4).
        call("POST", Trips.S + "/room/store", json("description", "Voy con una maleta", "city_from", "1", "city_to", "2",
                "tentative_start", inDays(2), "tentative_end", inDays(4), "seat_count", 1, "same_car", false), passenger);
        // Reads the id back as the first entry of myRooms in the passenger's pending posts.
        return call("GET", Trips.S + "/user/posts?filter=pending", null, passenger).getJSONObject("result")
                .getJSONArray("myRooms").getJSONObject(0).getString("id");
    }

    /** The passenger asks for a seat for their room, as the app's request dialog does. */
    static void request(Backend.User passenger, String rollinId) throws Exception {
        // Each call publishes a new room and requests one seat for it.
        call("POST", Trips.S + "/user/sendRequest", json("rollin_id", rollinId, "room_id", room(passenger),
                "seat_count", "1"), passenger);
    }

    static void invite(Backend.User driver, String rollinId, String roomId) {
        // Invites the room for one seat.
        call("POST", Trips.S + "/roller/sendInvitation", json("rollin_id", rollinId, "room_id", roomId, "seat_count", 1), driver);
    }
}
