/*
 * Robolectric tests cover the "my rollins" section, with a tall test screen so that every row of a
 * list is laid out. The static helpers first set up rollins, rooms, requests and acceptances on
 * the backend through Trips and Backend. Each test then opens the tab, finds rows by their text,
 * and follows taps into the detail and edit activities with Opened. Opened.returnTo hands control
 * back to the screen below before any dialog is answered or any list is checked again. Results are
 * checked both on screen and by reading the records back from the backend. Several helpers are
 * package-visible statics, so other tests in the package can reuse them.
 */
package com.evmevia.rollin;

import static com.evmevia.rollin.support.Trips.C;
import static com.evmevia.rollin.support.Trips.S;
import static com.evmevia.rollin.support.Trips.inDays;
import static com.evmevia.rollin.support.Ui.awaitText;
import static com.evmevia.rollin.support.Ui.chooseMenu;
import static com.evmevia.rollin.support.Ui.tab;
import static com.evmevia.rollin.support.Ui.tabTitles;
import static com.evmevia.rollin.support.Ui.tapDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.evmevia.rollin.fragments.posts.TabPostFragment;
import com.evmevia.rollin.support.App;
import com.evmevia.rollin.support.Await;
import com.evmevia.rollin.support.Backend;
import com.evmevia.rollin.support.Opened;
import com.evmevia.rollin.support.Screen;
import com.evmevia.rollin.support.ShadowGoogleApiAvailability;
import com.evmevia.rollin.support.Trips;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** Jobs 25-29: my rollins, rooms and request groups, opened, edited, cancelled and left. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGoogleApiAvailability.class, qualifiers = "w400dp-h1600dp")
public class MyRollinsJobsTest {

    /** Publishes a rollin Bogotá → Medellín in three days and returns it as the owner sees it. */
    static JSONObject publishRollin(Backend.User driver, String description, int seats) {
        // The response to store is not used. The helper instead finds the new rollin by
        // description among the driver's pending rollins, so descriptions must differ for each
        // driver within a test, or the first match wins.
        Backend.call("POST", C + "/rollin/store", Backend.json("description", description, "city_from", "1",
                "city_to", "2", "finish_date", 0, "rollin_date", inDays(3), "seat_count", seats,
                "allow_intermediate_cities", false, "is_private", false, "city_route_id", "1"), driver);
        org.json.JSONArray mine = Trips.posts(driver, "pending").optJSONArray("myRollins");
        for (int i = 0; i < mine.length(); i++) {
            if (description.equals(mine.optJSONObject(i).optString("description"))) {
                return mine.optJSONObject(i);
            }
        }
        // Not finding the description means the publish failed or the rollin is not pending.
        throw new AssertionError(description + " not published");
    }

    /** Publishes a room Bogotá → Medellín around three days from now and returns it. */
    static JSONObject publishRoom(Backend.User passenger, String description) {
        // The tentative window runs from two to four days out, bracketing the third day.
        Backend.call("POST", S + "/room/store", Backend.json("description", description, "city_from", "1",
                "city_to", "2", "tentative_start", inDays(2), "tentative_end", inDays(4), "seat_count", 2,
                "same_car", false), passenger);
        // The room is read back with Trips.myRoom instead of taken from the store response.
        return Trips.myRoom(passenger);
    }

    /** Opens the "my rollins" tab and waits until its visible list shows rows. */
    static RecyclerView openMyRollins(MainActivity main) {
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_my_rollins);
        // A one-element array lets the polling lambda hand its result out.
        RecyclerView[] list = new RecyclerView[1];
        Await.until(() -> {
            // The fragment is looked up on each poll because the tab switch completes
            // asynchronously.
            Fragment tab = main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
            list[0] = tab instanceof TabPostFragment ? shownList(tab.getView()) : null;
            return list[0] != null && list[0].getChildCount() > 0;
        });
        return list[0];
    }

    /**
     * Searches depth first for the rollin list recycler that is actually on screen. A subtree that
     * is not visible, or whose ancestors hide it, is skipped, so when several pages hold a
     * recycler with this id, only the shown one is returned. It returns null when nothing matches.
     */
    static RecyclerView shownList(View view) {
        if (view == null || view.getVisibility() != View.VISIBLE || !view.isShown()) {
            return null;
        }
        if (view instanceof RecyclerView && view.getId() == R.id.frg_rollin_list_recycler) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = shownList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The row of the list that shows the text (the whole list is laid out on the tall test screen). */
    static View rowWith(RecyclerView list, String text) {
        // The first row whose texts include the given text wins. On failure, the error lists every
        // text in the list to help with diagnosis.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Screen.texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(text + " not in " + Screen.texts(list));
    }

    static boolean listShows(RecyclerView list, String text) {
        return Screen.texts(list).contains(text);
    }

    @Test
    public void listsMyRollinsRoomsAndRequestGroupsAndRefreshes() throws Exception {
        Backend.User[] me = new Backend.User[1];
        MainActivity main = App.startLoggedIn(me, "Diego");
        // The user must be completed as a driver before the backend accepts the rollins published
        // below.
        Trips.completeDriver(me[0]);
        publishRollin(me[0], "Salgo de la 80", 3);
        // Cancelling this rollin must move it out of the active list and into the history.
        JSONObject gone = publishRollin(me[0], "Viaje cancelado", 3);
        Backend.call("POST", C + "/rollin/cancel", Backend.json("rollin_id", gone.optString("id")), me[0]);
        // Another driver's rollin, plus a seat request from this user, should make a request group
        // appear in the active list.
        Backend.User other = Trips.driver("Otro");
        JSONObject theirs = publishRollin(other, "Viaje ajeno", 2);
        publishRoom(me[0], "Busco cupo");
        Backend.call("POST", S + "/user/sendRequest", Backend.json("rollin_id", theirs.optString("id"), "seat_count", 1), me[0]);

        RecyclerView active = openMyRollins(main);
        awaitText(active, "Busco cupo");
        assertEquals("Mis rollins", main.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("Activos", "Historial"), tabTitles(main, R.id.frg_tab_tablelayout));
        // The route line of a rollin shows distance and duration.
        assertTrue(Screen.texts(rowWith(active, "Salgo de la 80")).contains("415km, 9h")); // my rollin and its route
        // The request group row shows the pending request count, which is one here.
        assertTrue(Screen.texts(rowWith(active, "Desde Bogotá")).contains("1")); // request group, one pending
        assertFalse(listShows(active, "Viaje cancelado"));

        View history = tab(main, R.id.frg_tab_tablelayout, R.id.frg_tab_viewpager, "Historial");
        awaitText(history, "Viaje cancelado");

        // A rollin published elsewhere shows after a pull to refresh of the active list.
        tab(main, R.id.frg_tab_tablelayout, R.id.frg_tab_viewpager, "Activos");
        publishRollin(me[0], "Otro viaje mío", 2);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) active.getParent();
        // SwipeRefreshLayout keeps its listener in a private field. The test reads it by
        // reflection and calls onRefresh, as a pull gesture would, which ties it to that internal
        // field name.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        awaitText(active, "Otro viaje mío");
        // Once the reload ends, the refreshing spinner must be off.
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void opensMyRollinAsDriverAndAsPassenger() {
        Backend.User[] me = new Backend.User[1];
        MainActivity main = App.startLoggedIn(me, "Diego");
        Trips.completeDriver(me[0]);
        publishRollin(me[0], "Salgo de la 80", 3);
        Backend.User driver = Trips.driver("Camilo");
        JSONObject theirs = publishRollin(driver, "Llevo a quien quiera", 2);
        // Makes this user an accepted passenger in the other driver's rollin, so it is listed
        // under that driver's name.
        acceptedPassenger(me[0], driver, theirs);

        RecyclerView list = openMyRollins(main);
        awaitText(list, "Camilo Prueba");

        rowWith(list, "Salgo de la 80").performClick();
        Opened<RollinActivity> mine = new Opened<>();
        // The detail screen gets option 5 for the owner's own rollin and, below, option 3 for a
        // rollin joined as a passenger. Each option comes with its own set of tabs.
        assertEquals(5, mine.intent.getIntExtra("option", 0));
        assertEquals("Bogotá - Medellín", mine.activity.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("Descripción", "Pasajeros confirmados", "Solicitudes recibidas", "Invitaciones enviadas"),
                tabTitles(mine.activity, R.id.rollin_detail_master_tablayout));
        awaitText(mine.activity, "Salgo de la 80");
        mine.activity.onBackPressed();
        // After back, control goes to the main screen, which reloads the list.
        mine.returnTo(main);
        // Coming back without a change reloads the list; rows answer taps again once it is loaded.
        Await.until(() -> !((SwipeRefreshLayout) list.getParent()).isRefreshing());

        rowWith(list, "Camilo Prueba").performClick();
        Opened<RollinActivity> joined = new Opened<>();
        assertEquals(3, joined.intent.getIntExtra("option", 0));
        assertEquals(Arrays.asList("Descripción", "Chat", "Perfil del vehículo", "Vehículo"),
                tabTitles(joined.activity, R.id.rollin_detail_master_tablayout));
        View profile = tab(joined.activity, R.id.rollin_detail_master_tablayout, R.id.rollin_detail_master_viewpager,
                "Perfil del vehículo");
        awaitText(profile, "Camilo");
        // The vehicle profile tab of a joined rollin shows the driver's name and email.
        assertTrue(Screen.texts(profile).contains(driver.email));
    }

    @Test
    public void editsMyRollin() {
        Backend.User[] me = new Backend.User[1];
        MainActivity main = App.startLoggedIn(me, "Diego");
        Trips.completeDriver(me[0]);
        JSONObject rollin = publishRollin(me[0], "Salgo de la 80", 2);
        // Before the screen opens, the rollin is made private on the backend, so the edit screen
        // starts from that stored state.
        Backend.call("POST", C + "/rollin/update", Backend.json("rollin_id", rollin.optString("id"),
                "seat_count", 2, "is_private", true), me[0]);
        RecyclerView list = openMyRollins(main);
        rowWith(list, "Salgo de la 80").performClick();
        Opened<RollinActivity> detail = new Opened<>();

        chooseMenu(detail.activity, R.id.rollin_menu_edit);
        Opened<EditRollinActivity> edit = new Opened<>();
        Button save = edit.activity.findViewById(R.id.edit_rollin_btn_save);
        // Save turns enabled only once the edit screen has loaded the rollin, so fields are read
        // after that.
        Await.until(save::isEnabled);
        EditText description = edit.activity.findViewById(R.id.edit_rollin_iet_desc);
        assertEquals("Salgo de la 80", description.getText().toString());
        description.setText("Salgo del parque de la 93");
        // The private rollin is made public with its checkbox.
        ((CheckBox) edit.activity.findViewById(R.id.edit_rollin_chk_is_private)).setChecked(true);

        edit.activity.findViewById(R.id.edit_rollin_iet_loc_desc).performClick();
        // The place screen's content holds a group whose first child is the text field and whose
        // second child confirms the place.
        Opened<Activity> place = new Opened<>();
        ((EditText) ((ViewGroup) ((ViewGroup) place.activity.findViewById(android.R.id.content)).getChildAt(0))
                .getChildAt(0)).setText("Parque de la 93");
        ((ViewGroup) ((ViewGroup) place.activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
        place.returnTo(edit.activity);

        // Fewer seats than published: the screen warns first, and cancelling sends nothing.
        ((TextView) edit.activity.findViewById(R.id.edit_rollin_spn_seat_count)).setText("1");
        // One seat is fewer than the two published, so saving asks first. Cancelling keeps the
        // screen open and sends nothing.
        save.performClick();
        tapDialog(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(edit.activity.isFinishing());

        ((TextView) edit.activity.findViewById(R.id.edit_rollin_spn_seat_count)).setText("3");
        // Three seats is no reduction, so saving proceeds without a warning and closes the screen.
        save.performClick();
        Await.until(edit.activity::isFinishing);
        edit.returnTo(detail.activity);
        awaitText(detail.activity, "Salgo del parque de la 93");

        // The stored record confirms that the description, seats, privacy and place all reached
        // the backend.
        JSONObject stored = Backend.call("GET", C + "/rollin/show?rollin_id=" + rollin.optString("id"), null, me[0])
                .optJSONObject("result");
        assertEquals("Salgo del parque de la 93", stored.optString("description"));
        assertEquals(3, stored.optInt("seat_count"));
        assertFalse(stored.optBoolean("is_private"));
        assertTrue(stored.optString("location_description").contains("Parque de la 93"));

        // Back in my rollins the row shows the change.
        detail.activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        // Up from the detail screen returns to the main screen, whose list must show the new
        // description.
        detail.returnTo(main);
        awaitText(list, "Salgo del parque de la 93");
    }

    @Test
    public void cancelsMyRollinAndLeavesAnother() {
        Backend.User[] me = new Backend.User[1];
        MainActivity main = App.startLoggedIn(me, "Diego");
        Trips.completeDriver(me[0]);
        JSONObject mine = publishRollin(me[0], "Salgo de la 80", 3);
        Backend.User driver = Trips.driver("Camilo");
        JSONObject theirs = publishRollin(driver, "Llevo a quien quiera", 2);
        acceptedPassenger(me[0], driver, theirs);
        RecyclerView list = openMyRollins(main);
        awaitText(list, "Camilo Prueba");

        // Cancel my rollin; the first time the user thinks better of it.
        rowWith(list, "Salgo de la 80").performClick();
        Opened<RollinActivity> detail = new Opened<>();
        // The remove menu hands back to the main screen before the confirmation is answered, so
        // returnTo comes before tapDialog.
        chooseMenu(detail.activity, R.id.rollin_menu_remove);
        detail.returnTo(main);
        tapDialog(DialogInterface.BUTTON_NEGATIVE);
        // The negative answer leaves the rollin unchanged on the backend.
        assertEquals("CREATED", rollinAsSeenBy(mine, me[0]).optString("status"));

        rowWith(list, "Salgo de la 80").performClick();
        detail = new Opened<>();
        chooseMenu(detail.activity, R.id.rollin_menu_remove);
        detail.returnTo(main);
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        // A positive answer shows the cancel confirmation text on the main screen, then drops the
        // row from the list.
        awaitText(main, "Rollin cancelado");
        Await.until(() -> !listShows(list, "Salgo de la 80"));
        assertEquals("CANCELED", rollinAsSeenBy(mine, me[0]).optString("status"));

        // Leave the rollin where I am a passenger.
        rowWith(list, "Camilo Prueba").performClick();
        Opened<RollinActivity> joined = new Opened<>();
        chooseMenu(joined.activity, R.id.rollin_menu_remove);
        joined.returnTo(main);
        assertTrue(Screen.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains("¿Seguro que quieres abandonar este rollin?"));
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        Await.until(() -> !listShows(list, "Camilo Prueba"));
        // The rollin offered two seats and the accepted request took one, leaving one. Leaving
        // gives that seat back, so two are left.
        assertEquals(2, rollinAsSeenBy(theirs, driver).optInt("seat_left"));
    }

    @Test
    public void opensEditsAndDeletesMyRoom() {
        Backend.User[] me = new Backend.User[1];
        MainActivity main = App.startLoggedIn(me, "Paula");
        Trips.completePassenger(me[0]);
        JSONObject room = publishRoom(me[0], "Busco cupo");
        RecyclerView list = openMyRollins(main);
        awaitText(list, "Busco cupo");

        rowWith(list, "Busco cupo").performClick();
        Opened<RoomActivity> detail = new Opened<>();
        // The owner's room opens with option 5, like the owner's rollin, but with its own tabs.
        assertEquals(5, detail.intent.getIntExtra("option", 0));
        assertEquals(Arrays.asList("Descripción", "Invitaciones recibidas", "Solicitudes enviadas"),
                tabTitles(detail.activity, R.id.room_detail_master_tableyout));

        chooseMenu(detail.activity, R.id.menu_edit);
        Opened<EditRoomActivity> edit = new Opened<>();
        EditText description = edit.activity.findViewById(R.id.edit_room_iet_desc);
        assertEquals("Busco cupo", description.getText().toString());
        description.setText("Busco cupo con maleta");
        // Fewer seats: a warning first; cancelling sends nothing.
        ((TextView) edit.activity.findViewById(R.id.edit_room_spn_seat_count)).setText("1");
        edit.activity.findViewById(R.id.edit_room_btn_save).performClick();
        // As with rollins, reducing the seats to one asks first, and the negative answer keeps the
        // edit screen open.
        tapDialog(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(edit.activity.isFinishing());
        ((TextView) edit.activity.findViewById(R.id.edit_room_spn_seat_count)).setText("2");
        edit.activity.findViewById(R.id.edit_room_btn_save).performClick();
        Await.until(edit.activity::isFinishing);
        edit.returnTo(detail.activity);
        awaitText(detail.activity, "Busco cupo con maleta");
        // The new description is also read back from the backend.
        assertEquals("Busco cupo con maleta", Trips.myRoom(me[0]).optString("description"));

        detail.activity.onBackPressed();
        detail.returnTo(main);
        awaitText(list, "Busco cupo con maleta");

        rowWith(list, "Busco cupo con maleta").performClick();
        detail = new Opened<>();
        chooseMenu(detail.activity, R.id.menu_remove);
        detail.returnTo(main);
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        awaitText(main, "Búsqueda de cupo cancelada");
        Await.until(() -> !listShows(list, "Busco cupo con maleta"));
        // After deletion, the user has no pending rooms left on the backend.
        assertEquals(0, Trips.posts(me[0], "pending").optJSONArray("myRooms").length());
    }

    /** The passenger asks the driver for a seat in the rollin and the driver accepts. */
    static void acceptedPassenger(Backend.User passenger, Backend.User driver, JSONObject rollin) {
        // The passenger must be completed before a seat request is accepted.
        Trips.completePassenger(passenger);
        Backend.call("POST", S + "/user/sendRequest", Backend.json("rollin_id", rollin.optString("id"), "seat_count", 1), passenger);
        // Takes the first pending request on the rollin, which assumes this passenger's request is
        // the only one pending there.
        JSONObject request = Backend.call("POST", S + "/roller/request/pending", Backend.json("rollin_id", rollin.optString("id")),
                driver).optJSONArray("results").optJSONObject(0);
        Backend.call("POST", S + "/roller/request/changeStatus", Backend.json("request_id", request.optString("id"),
                "status", "ACCEPTED"), driver);
    }

    static JSONObject rollinAsSeenBy(JSONObject rollin, Backend.User user) {
        // Reads the rollin back as the given user sees it, so status and seats reflect the
        // backend.
        return Backend.call("GET", C + "/rollin/show?rollin_id=" + rollin.optString("id"), null, user).optJSONObject("result");
    }
}
