/*
 * Drives the driver's side of a passenger's room end to end under Robolectric, with the server
 * reached through the Backend support calls. Each test first calls openPassengersRoom, which
 * registers a passenger with a published room and a completed driver, launches the app, searches
 * the shared route and opens that room. The tests then offer a car through the route price form,
 * invite the room into an existing rollin, or create a rollin from the invitation dialog. The
 * outcome is checked on screen and by fetching the room's pending invitations as the passenger.
 * The passenger and driver fields are set only by openPassengersRoom, so pendingInvitations works
 * only after it has run.
 */
package com.evmevia.rollin;

import static com.evmevia.rollin.support.Trips.date;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.evmevia.rollin.adapters.RoomAdapter;
import com.evmevia.rollin.fragments.home.PublishedRoomListFragment;
import com.evmevia.rollin.fragments.home.SendInvitationDialogFragment;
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
import org.robolectric.shadows.ShadowToast;

import java.util.Random;

/** Jobs 21 and 22: a driver offers a car to a passenger's room, or invites the room into a rollin. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGoogleApiAvailability.class)
public class OfferJobsTest {

    private static final String S = "https://service.example/api";
    /**
     * Random route shared by the room, the driver's published rollins and the Home search; index 0
     * and index 1 are always passed together as the two route ends.
     */
    private final int[] route = Trips.randomRoute();
    /**
     * Two random letters, one uppercase and one lowercase, are appended, giving one of 26 × 26 =
     * 676 suffixes. For example, offsets 3 and 23 give "PasajeraDx". The room list is later
     * searched for this exact first name.
     */
    private final String passengerName = "Pasajera" + (char) ('A' + new Random().nextInt(26)) + (char) ('a' + new Random().nextInt(26));
    /**
     * Set by openPassengersRoom; JUnit builds a new instance for every test, so each test gets its
     * own passenger and driver.
     */
    private Backend.User passenger;
    private Backend.User driver;

    @Test
    public void offerMyCarCreatesARollinAndInvitesTheRoomThenTheRollinLimitStopsIt() {
        RoomActivity room = openPassengersRoom();
        Await.until(() -> Screen.texts(room).contains(passengerName));
        // The room is valid from 12:00, in the afternoon.
        assertTrue(((TextView) room.findViewById(R.id.frg_room_dtls_tie_valid_from)).getText().toString().endsWith(", 12:00 PM"));

        // Ask button → route price form → publish with a medium bag.
        room.findViewById(R.id.room_detail_ask_button).performClick();
        // Starting the next screen is not immediate, so the click is followed by a wait for an
        // intent to be queued before follow reads it.
        Await.until(() -> shadowOf(room).peekNextStartedActivity() != null);
        FastTrackRollinActivity offer = follow(room);
        assertTrue(((TextView) offer.findViewById(R.id.fast_track_rollin_tx_price)).getText().toString().contains("COP"));
        offer.findViewById(R.id.fast_track_rollin_md_bag).performClick();
        Ui.withText(offer.getWindow().getDecorView(), "Publicar").performClick();
        Await.until(() -> shadowOf(offer).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(offer).getNextStartedActivity().getComponent().getClassName());
        // The toast means publishing from the room's ask button both created the rollin and sent
        // the invitation.
        assertEquals("Invitación enviada exitosamente.", ShadowToast.getTextOfLatestToast());

        // The passenger's room now holds the driver's invitation, for the room's seats.
        JSONObject invitation = pendingInvitations().optJSONObject(0);
        assertNotNull(invitation);
        // Two matches the seat count the room was published with in openPassengersRoom.
        assertEquals(2, invitation.optInt("seat_count"));

        // Harmless mistake: with three active rollins the next offer is refused with a dialog.
        String date = date(4, 10);
        // With the rollin created by the first offer, these two publishes make three active
        // rollins, so the next offer hits the limit.
        Trips.publishRollin(driver, route[0], route[1], date, 2);
        Trips.publishRollin(driver, route[0], route[1], date, 2);
        room.findViewById(R.id.room_detail_ask_button).performClick();
        Await.until(() -> shadowOf(room).peekNextStartedActivity() != null);
        FastTrackRollinActivity again = follow(room);
        // Captured before the click so the wait below can tell a new dialog from any earlier one
        // by identity.
        Dialog before = ShadowDialog.getLatestDialog();
        Ui.withText(again.getWindow().getDecorView(), "Publicar").performClick();
        Await.until(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(Screen.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(again.getString(R.string.rollin_creation_limit)));
        // Still one: the refused offer must not add a second invitation to the room.
        assertEquals(1, pendingInvitations().length());
    }

    @Test
    public void inviteTheRoomIntoMyRollinWithTheSeatsChosen() {
        RoomActivity room = openPassengersRoom();
        Trips.publishRollin(driver, route[0], route[1], date(2, 12), 3);

        View view = openInvitationDialog(room).getView();
        RecyclerView rollins = view.findViewById(R.id.frg_send_inv_list_recycler);
        // The list fills asynchronously; at least one child must exist because the first row is
        // tapped below.
        Await.until(() -> rollins.getVisibility() == View.VISIBLE && rollins.getChildCount() > 0);

        // Harmless mistake: the count stops at two seats (the room asks for two).
        view.findViewById(R.id.frg_send_inv_btn_plus).performClick();
        view.findViewById(R.id.frg_send_inv_btn_plus).performClick();
        view.findViewById(R.id.frg_send_inv_btn_plus).performClick();
        // Three presses but a shown count of 2: the cap at the room's two seats, not the number of
        // presses, sets the value.
        assertEquals("2", ((TextView) view.findViewById(R.id.frg_send_inv_seat_count)).getText().toString());

        rollins.getChildAt(0).performClick();
        // The room screen finishing is the signal that the invitation has been sent.
        Await.until(() -> room.isFinishing());
        JSONObject invitation = pendingInvitations().optJSONObject(0);
        assertNotNull(invitation);
        assertEquals(2, invitation.optInt("seat_count"));
    }

    @Test
    public void createARollinFromTheInvitationDialogWithTheSeatsChosen() {
        RoomActivity room = openPassengersRoom();
        SendInvitationDialogFragment dialog = openInvitationDialog(room);

        // "Crear viaje" with one seat → the route's price form for one seat → publish.
        Ui.withText(dialog.getView(), "Crear viaje").performClick();
        Await.until(() -> shadowOf(room).peekNextStartedActivity() != null);
        FastTrackRollinActivity create = follow(room);
        assertTrue(((TextView) create.findViewById(R.id.fast_track_rollin_tx_price)).getText().toString().contains("COP"));
        // The seat count carried over from the dialog; the assertion below checks that it reaches
        // both the invitation and the new rollin.
        assertEquals("1", ((TextView) create.findViewById(R.id.fast_track_rollin_spn_seat_count)).getText().toString());
        create.findViewById(R.id.fast_track_rollin_md_bag).performClick();
        Ui.withText(create.getWindow().getDecorView(), "Publicar").performClick();
        Await.until(() -> shadowOf(create).peekNextStartedActivity() != null);
        assertEquals("Invitación enviada exitosamente.", ShadowToast.getTextOfLatestToast());

        JSONObject invitation = pendingInvitations().optJSONObject(0);
        assertEquals(1, invitation.optInt("seat_count"));
        assertEquals(1, invitation.optJSONObject("rollin").optInt("seat_count"));
    }

    /**
     * Preconditions: a passenger's room on the route, and a driver with a complete roller profile
     * who starts the app, searches the route on Home and opens the room.
     */
    private RoomActivity openPassengersRoom() {
        passenger = Backend.register(passengerName);
        Trips.completePassenger(passenger);
        Trips.publishRoom(passenger, route[0], route[1], date(2, 12), date(2, 20), 2);
        // The flag is written before the app is launched, so it is already set when the splash
        // flow starts.
        AppState.getInstance().setIntroductionShown();
        driver = Backend.loggedIn("Conductor");
        Trips.completeDriver(driver);
        MainActivity main = App.startFromSplash();

        Ui.searchRoute(main, route);
        PublishedRoomListFragment rooms = Ui.fragment(main.getSupportFragmentManager(), PublishedRoomListFragment.class);
        RecyclerView list = rooms.getView().findViewById(R.id.frg_rollin_list_recycler);
        // Picks the row whose rolli first name equals the random passengerName, so other rooms on
        // the same route are skipped.
        Ui.tapItem(list, i -> passengerName.equals(((RoomAdapter) list.getAdapter()).getItem(i).rolli.first_name));
        return follow(main);
    }

    /** Toolbar menu "Invitar" → the dialog listing my rollins on that route. */
    private static SendInvitationDialogFragment openInvitationDialog(RoomActivity room) {
        Menu menu = ((Toolbar) room.findViewById(R.id.room_detail_toolbar)).getMenu();
        // The toolbar menu is inflated later, so the invite item may be absent at first.
        Await.until(() -> menu.findItem(R.id.menu_invite) != null);
        // The item is handed straight to onOptionsItemSelected instead of being clicked; the short
        // idle lets the dialog fragment be added before the tag lookup, which yields null if it
        // was not shown.
        room.onOptionsItemSelected(menu.findItem(R.id.menu_invite));
        Nav.idle(100);
        return (SendInvitationDialogFragment) room.getSupportFragmentManager().findFragmentByTag("DIALOG_INVITATION");
    }

    /**
     * The return type is inferred from the caller's variable; the assertion fails fast with a
     * clear error when no activity was started.
     */
    private static <T extends android.app.Activity> T follow(android.app.Activity from) {
        Intent next = shadowOf(from).peekNextStartedActivity();
        assertNotNull(next);
        return Nav.followNext();
    }

    private JSONArray pendingInvitations() {
        // The room is looked up as the passenger, and so is the pending-invitation query.
        // optJSONObject(0) on the result is null when nothing is pending, which the callers'
        // assertNotNull catches.
        String roomId = Trips.myRoom(passenger).optString("id");
        return Backend.call("GET", S + "/user/invitation/pending?room_id=" + roomId, null, passenger)
                .optJSONArray("results");
    }
}
