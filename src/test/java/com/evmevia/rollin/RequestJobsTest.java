/*
 * Exercises seat requests a passenger sends and invitations a passenger receives, through the UI
 * under Robolectric. A tall screen qualifier lets lists lay out several rows at once.
 * driverWithRollin registers a driver with a published rollin and records it in the drivers map,
 * so a test can later act as that driver. ask sends a seat request through the backend.
 * rowContaining and listIn find rows in lists that fill asynchronously. Each test seeds data
 * through backend calls, then opens a list from MainActivity's posts, taps rows, menus or buttons,
 * and checks toasts, what the list shows, and the backend's pending lists.
 */
package com.evmevia.rollin;

import static com.evmevia.rollin.MyRollinsJobsTest.openMyRollins;
import static com.evmevia.rollin.MyRollinsJobsTest.publishRollin;
import static com.evmevia.rollin.MyRollinsJobsTest.publishRoom;
import static com.evmevia.rollin.MyRollinsJobsTest.rowWith;
import static com.evmevia.rollin.support.Trips.C;
import static com.evmevia.rollin.support.Trips.S;
import static com.evmevia.rollin.support.Trips.completeDriver;
import static com.evmevia.rollin.support.Trips.completePassenger;
import static com.evmevia.rollin.support.Trips.posts;
import static com.evmevia.rollin.support.Ui.awaitText;
import static com.evmevia.rollin.support.Ui.chooseMenu;
import static com.evmevia.rollin.support.Ui.tab;
import static com.evmevia.rollin.support.Ui.tapDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.evmevia.rollin.support.App;
import com.evmevia.rollin.support.Await;
import com.evmevia.rollin.support.Backend;
import com.evmevia.rollin.support.Nav;
import com.evmevia.rollin.support.Opened;
import com.evmevia.rollin.support.Screen;
import com.evmevia.rollin.support.ShadowGoogleApiAvailability;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Jobs 30-33: seat requests and invitations, answered or withdrawn. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGoogleApiAvailability.class, qualifiers = "w400dp-h1600dp")
public class RequestJobsTest {

    /** A driver with a complete profile and a published rollin. */
    static JSONObject driverWithRollin(String name, String description) {
        // register creates another account without taking over the app's stored session.
        Backend.User driver = Backend.register(name);
        completeDriver(driver);
        JSONObject rollin = publishRollin(driver, description, 3);
        // Keyed by rollin id, so a test holding only the rollin's JSON can act as its driver.
        drivers.put(rollin.optString("id"), driver);
        return rollin;
    }

    /**
     * Static and shared by every test in this class. It is filled by driverWithRollin and read
     * through a rollin's id.
     */
    static final java.util.Map<String, Backend.User> drivers = new java.util.HashMap<>();

    static void ask(Backend.User passenger, JSONObject rollin, JSONObject room) {
        // A null room sends a request without a room. Otherwise the request is tied to the given
        // room's id.
        Backend.call("POST", S + "/user/sendRequest", Backend.json("rollin_id", rollin.optString("id"),
                "room_id", room == null ? null : room.optString("id"), "seat_count", 1), passenger);
    }

    /** The row whose texts include one that contains the part. */
    static View rowContaining(RecyclerView list, String part) {
        // Only rows currently laid out are searched, which the tall screen keeps high enough for
        // these lists.
        for (int i = 0; i < list.getChildCount(); i++) {
            for (String text : Screen.texts(list.getChildAt(i))) {
                if (text.contains(part)) {
                    return list.getChildAt(i);
                }
            }
        }
        // Failing lists every text in the list, so the message shows what was there instead.
        throw new AssertionError(part + " not in " + Screen.texts(list));
    }

    static RecyclerView listIn(View page) {
        RecyclerView list = page.findViewById(R.id.frg_rollin_list_recycler);
        // Waits until the list is visible and has at least one laid-out row.
        Await.until(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() > 0);
        return list;
    }

    /** Opens my request group Bogotá → Medellín and the request sent to the given rollin. */
    static Opened<RequestActivity> openSentRequest(MainActivity main, String driverName) {
        RecyclerView posts = openMyRollins(main);
        awaitText(posts, "Desde Bogotá");
        View group = rowWith(posts, "Desde Bogotá");
        // Tests that use this helper send two requests, so the group's row shows the count "2".
        assertTrue(Screen.texts(group).contains("2"));
        group.performClick();
        // The action-bar title switches to the group's route once the group's list has opened.
        Await.until(() -> "Bogotá \u2192 Medellín".equals(String.valueOf(main.getSupportActionBar().getTitle())));
        RecyclerView requests = listIn(main.findViewById(R.id.main_fragment_container));
        Await.until(() -> requests.getChildCount() == 2);
        rowContaining(requests, driverName).performClick();
        Opened<RequestActivity> request = new Opened<>();
        // Option 1 opens RequestActivity as the sender's view. The driver's received view further
        // down uses option 2.
        assertEquals(1, request.intent.getIntExtra("option", 0));
        return request;
    }

    @Test
    public void showsTheRequestsSentFromARequestGroup() {
        Backend.User[] me = new Backend.User[1];
        MainActivity main = App.startLoggedIn(me, "Paula");
        completePassenger(me[0]);
        ask(me[0], driverWithRollin("Camilo", "Viaje de Camilo"), null);
        ask(me[0], driverWithRollin("Andres", "Viaje de Andres"), null);

        Opened<RequestActivity> request = openSentRequest(main, "Camilo");
        awaitText(request.activity, "Le pides un cupo a este conductor");
        assertTrue(Screen.texts(request.activity).contains("Camilo"));
    }

    @Test
    public void cancelsMySeatRequest() {
        Backend.User[] me = new Backend.User[1];
        MainActivity main = App.startLoggedIn(me, "Paula");
        completePassenger(me[0]);
        JSONObject camilos = driverWithRollin("Camilo", "Viaje de Camilo");
        ask(me[0], camilos, null);
        ask(me[0], driverWithRollin("Andres", "Viaje de Andres"), null);

        Opened<RequestActivity> request = openSentRequest(main, "Camilo");
        // The remove menu cancels the request. The activity finishes once the server has answered.
        chooseMenu(request.activity, R.id.menu_remove);
        Await.until(request.activity::isFinishing);
        assertEquals("Solicitud cancelada", ShadowToast.getTextOfLatestToast());
        // Of the two requests sent, only the one to the second driver is still pending.
        assertEquals(1, Backend.call("GET", S + "/user/request/pending", null, me[0]).optJSONArray("results").length());

        // Back on the group's list, only the request still pending is there.
        request.returnTo(main);
        RecyclerView requests = listIn(main.findViewById(R.id.main_fragment_container));
        Await.until(() -> requests.getChildCount() == 1);
        assertTrue(Screen.texts(requests).toString().contains("Andres"));
        assertFalse(Screen.texts(requests).toString().contains("Camilo"));
    }

    /** Job 32 from a room's sent list: a cancel that the server refuses doesn't hold back the next. */
    @Test
    public void cancelsFromTheRoomsSentListAfterARefusedCancel() {
        Backend.User[] me = new Backend.User[1];
        MainActivity main = App.startLoggedIn(me, "Paula");
        completePassenger(me[0]);
        JSONObject room = publishRoom(me[0], "Busco cupo");
        JSONObject camilos = driverWithRollin("Camilo", "Viaje de Camilo");
        ask(me[0], camilos, room);
        ask(me[0], driverWithRollin("Andres", "Viaje de Andres"), room);

        RecyclerView posts = openMyRollins(main);
        rowWith(posts, "Busco cupo").performClick();
        Opened<RoomActivity> detail = new Opened<>();
        RecyclerView sent = listIn(tab(detail.activity, R.id.room_detail_master_tableyout,
                R.id.room_detail_master_viewpager, "Solicitudes enviadas"));
        Await.until(() -> sent.getChildCount() == 2);

        // Camilo has just rejected the request, so its cancel is refused.
        Backend.User camilo = drivers.get(camilos.optString("id"));
        // The driver's pending list for this rollin holds only this passenger's request, so the
        // first entry is the one to reject.
        String refused = Backend.call("POST", S + "/roller/request/pending", Backend.json("rollin_id", camilos.optString("id")), camilo)
                .optJSONArray("results").optJSONObject(0).optString("id");
        Backend.call("POST", S + "/roller/request/changeStatus", Backend.json("request_id", refused, "status", "REJECTED"), camilo);
        rowContaining(sent, "Camilo").findViewById(R.id.item_person_btn_remove).performClick();
        // The refused cancel shows the internal_error toast and leaves the row in place.
        Await.until(() -> detail.activity.getString(R.string.internal_error).equals(ShadowToast.getTextOfLatestToast()));

        // A second tap while Andres's cancel is out is held back, and Andres's row is the one that goes.
        rowContaining(sent, "Andres").findViewById(R.id.item_person_btn_remove).performClick();
        rowContaining(sent, "Camilo").findViewById(R.id.item_person_btn_remove).performClick();
        // Adapter count, not laid-out children, so the test waits for the data to change and not
        // just for layout.
        Await.until(() -> sent.getAdapter().getItemCount() == 1);
        assertFalse(Screen.texts(sent).toString().contains("Andres"));
        // Nothing is pending for the room: one request was cancelled and the other had been
        // rejected.
        assertEquals(0, Backend.call("GET", S + "/user/request/pending?room_id=" + room.optString("id"), null, me[0])
                .optJSONArray("results").length());
    }

    @Test
    public void driverAcceptsAndRejectsSeatRequests() {
        Backend.User[] me = new Backend.User[1];
        MainActivity main = App.startLoggedIn(me, "Diego");
        completeDriver(me[0]);
        JSONObject rollin = publishRollin(me[0], "Salgo de la 80", 3);
        // Each passenger sends from their own room, so both requests reach this rollin.
        for (String name : new String[] {"Ana", "Beto"}) {
            Backend.User passenger = Backend.register(name);
            completePassenger(passenger);
            ask(passenger, rollin, publishRoom(passenger, "Cupo de " + name));
        }

        RecyclerView posts = openMyRollins(main);
        rowWith(posts, "Salgo de la 80").performClick();
        Opened<RollinActivity> detail = new Opened<>();
        RecyclerView requests = listIn(tab(detail.activity, R.id.rollin_detail_master_tablayout,
                R.id.rollin_detail_master_viewpager, "Solicitudes recibidas"));
        Await.until(() -> requests.getChildCount() == 2);

        // Reject tapped by mistake: the confirmation is cancelled and nothing is sent.
        rowContaining(requests, "Ana").findViewById(R.id.item_person_btn_reject).performClick();
        // The negative button dismisses the reject confirmation, and the same row is then
        // accepted.
        tapDialog(DialogInterface.BUTTON_NEGATIVE);
        rowContaining(requests, "Ana").findViewById(R.id.item_person_tx_accept).performClick();
        awaitText(detail.activity, "Aceptaste la solicitud");

        rowContaining(requests, "Beto").performClick();
        Opened<RequestActivity> request = new Opened<>();
        // Option 2 opens the request as the receiving driver sees it.
        assertEquals(2, request.intent.getIntExtra("option", 0));
        awaitText(request.activity, "Beto te pide un cupo");
        // Rejecting from the menu finishes the activity and shows the toast checked below.
        chooseMenu(request.activity, R.id.menu_reject);
        Await.until(request.activity::isFinishing);
        assertEquals("Solicitud rechazada", ShadowToast.getTextOfLatestToast());
        request.returnTo(detail.activity);

        // Both answered: Ana rides, Beto doesn't, and nothing is left pending.
        JSONArray riders = Backend.call("GET", C + "/rollin/users?rollin_id=" + rollin.optString("id"), null, me[0])
                .optJSONArray("results");
        assertEquals(1, riders.length());
        assertEquals("Ana", riders.optJSONObject(0).optJSONObject("passenger").optString("first_name"));
        assertEquals(0, Backend.call("POST", S + "/roller/request/pending", Backend.json("rollin_id", rollin.optString("id")), me[0])
                .optJSONArray("results").length());
    }

    /** Job 33's list scrolled: each row reused for another invitation shows that driver's occupation, or none. */
    @Test
    public void receivedInvitationRowsShowEachDriversOccupationWhenScrolled() {
        Backend.User[] me = new Backend.User[1];
        MainActivity main = App.startLoggedIn(me, "Paula");
        completePassenger(me[0]);
        JSONObject room = publishRoom(me[0], "Busco cupo");
        // Letters A to H give eight drivers. Those from D onward, five of them, get an occupation.
        for (char name = 'A'; name <= 'H'; name++) {
            JSONObject rollin = driverWithRollin("Conductor" + name, "Viaje " + name);
            Backend.User driver = drivers.get(rollin.optString("id"));
            if (name >= 'D') {
                Backend.call("POST", S + "/user/profile/edit", Backend.json("occupation", "Ingeniera"), driver);
            }
            Backend.call("POST", S + "/roller/sendInvitation", Backend.json("room_id", room.optString("id"),
                    "rollin_id", rollin.optString("id"), "seat_count", 1), driver);
        }

        RecyclerView posts = openMyRollins(main);
        rowWith(posts, "Busco cupo").performClick();
        Opened<RoomActivity> detail = new Opened<>();
        RecyclerView invitations = listIn(tab(detail.activity, R.id.room_detail_master_tableyout,
                R.id.room_detail_master_viewpager, "Invitaciones recibidas"));
        // Four rows show; scrolled down, the rows that leave at the top are reused at the bottom.
        for (int step = 0; step < 10; step++) {
            // Ten steps of 200 pixels scroll 2000 in total. The short idle lets the list rebind
            // reused rows between steps.
            invitations.scrollBy(0, 200);
            Nav.idle(10);
        }
        for (int i = 0; i < invitations.getChildCount(); i++) {
            View row = invitations.getChildAt(i);
            // (?s) lets . match line breaks, so the driver's label is found anywhere in the row's
            // joined texts.
            boolean withOccupation = Screen.texts(row).toString().matches("(?s).*Conductor[D-H].*");
            // A reused row must show the occupation field only for a driver who has one, and hide
            // it otherwise.
            assertEquals(withOccupation, row.findViewById(R.id.item_inv_rv_tx_occupation).getVisibility() == View.VISIBLE);
        }
    }

    @Test
    public void passengerAcceptsAndRejectsInvitations() {
        Backend.User[] me = new Backend.User[1];
        MainActivity main = App.startLoggedIn(me, "Paula");
        completePassenger(me[0]);
        JSONObject room = publishRoom(me[0], "Busco cupo");
        // Index 0 is the driver whose invitation is accepted below, and index 1 is the one
        // rejected first.
        JSONObject[] rollins = {driverWithRollin("Camilo", "Viaje de Camilo"), driverWithRollin("Andres", "Viaje de Andres")};
        for (JSONObject rollin : rollins) {
            // Each invitation is sent as that rollin's own driver, found through the drivers map.
            Backend.call("POST", S + "/roller/sendInvitation", Backend.json("room_id", room.optString("id"),
                    "rollin_id", rollin.optString("id"), "seat_count", 1), drivers.get(rollin.optString("id")));
        }

        RecyclerView posts = openMyRollins(main);
        rowWith(posts, "Busco cupo").performClick();
        Opened<RoomActivity> detail = new Opened<>();
        RecyclerView invitations = listIn(tab(detail.activity, R.id.room_detail_master_tableyout,
                R.id.room_detail_master_viewpager, "Invitaciones recibidas"));
        Await.until(() -> invitations.getChildCount() == 2);

        rowContaining(invitations, "Andres").performClick();
        Opened<InvitationActivity> invitation = new Opened<>();
        // Option 1 opens InvitationActivity as the invited passenger's view.
        assertEquals(1, invitation.intent.getIntExtra("option", 0));
        awaitText(invitation.activity, "Andres te ofrece un cupo");
        chooseMenu(invitation.activity, R.id.menu_reject);
        Await.until(invitation.activity::isFinishing);
        assertEquals("Invitación rechazada", ShadowToast.getTextOfLatestToast());
        invitation.returnTo(detail.activity);

        // Accept: the first time the warning about the trip date is cancelled.
        rowContaining(invitations, "Camilo").findViewById(R.id.item_person_tx_accept).performClick();
        tapDialog(DialogInterface.BUTTON_NEGATIVE);
        // After the cancelled warning, one invitation is still pending: the one not yet answered.
        assertEquals(1, Backend.call("GET", S + "/user/invitation/pending?room_id=" + room.optString("id"), null, me[0])
                .optJSONArray("results").length());
        rowContaining(invitations, "Camilo").findViewById(R.id.item_person_tx_accept).performClick();
        // This time the warning is confirmed, and the acceptance goes through.
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        awaitText(detail.activity, "Aceptaste la invitación");

        // Both answered: Paula rides in Camilo's rollin only.
        JSONArray riding = posts(me[0], "pending").optJSONArray("insideRollins");
        // The passenger now appears inside exactly one rollin, the accepted one.
        assertEquals(1, riding.length());
        assertEquals(rollins[0].optString("id"), riding.optJSONObject(0).optString("id"));
        assertEquals(0, Backend.call("GET", S + "/user/invitation/pending?room_id=" + room.optString("id"), null, me[0])
                .optJSONArray("results").length());
    }
}
