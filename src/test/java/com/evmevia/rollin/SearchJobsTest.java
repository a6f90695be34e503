/*
 * Tests searching Home's two lists on a tall phone screen, with page 0 of the ViewPager listing
 * rooms (seat requests) and page 1 listing rollins. Each test publishes its own rooms and rollins
 * under a name made unique per run, starts MainActivity logged in, searches a route and then reads
 * the list adapters. The helpers walk the fragment tree from the main container to the fragment
 * tagged "roller", its pager and the pager's page fragments. Because other publications can be on
 * the same route, assertions count or read only rows whose first name matches this run's name.
 */
package com.evmevia.rollin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.evmevia.rollin.adapters.PublishedFragmentAdapter;
import com.evmevia.rollin.adapters.RollinAdapter;
import com.evmevia.rollin.adapters.RoomAdapter;
import com.evmevia.rollin.fragments.home.FilterBottomSheetFragment;
import com.evmevia.rollin.fragments.home.TabHomeFragment;
import com.evmevia.rollin.models.others.SearchParams;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/** Jobs 12-14: searching the home lists (main form, paging), the filter sheet, the event chooser. */
@RunWith(RobolectricTestRunner.class)
// A phone-sized screen, so that the lists below the main form have room to show their rows.
@Config(shadows = ShadowGoogleApiAvailability.class, qualifiers = "w411dp-h891dp")
public class SearchJobsTest {

    /**
     * City ids used as route ends; the lists must show them as "Tunja" and "Sogamoso".
     */
    private static final int TUNJA = 4;
    private static final int SOGAMOSO = 12;

    /** A name nobody else uses, to tell this run's publications among the shared stand-in's. */
    private static String unique(String name) {
        // Appends five random small letters, e.g. "Pasajero" becomes "Pasajeroqhzkt".
        StringBuilder s = new StringBuilder(name);
        Random random = new Random();
        for (int i = 0; i < 5; i++) {
            s.append((char) ('a' + random.nextInt(26)));
        }
        return s.toString();
    }

    private static TabHomeFragment home(MainActivity main) {
        // The section in the main container holds Home as a child fragment tagged "roller"; the
        // cast fails if another section is showing.
        Fragment section = main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
        return (TabHomeFragment) section.getChildFragmentManager().findFragmentByTag("roller");
    }

    private static ViewPager pager(MainActivity main) {
        return home(main).getView().findViewById(R.id.frg_tab_viewpager);
    }

    private static RecyclerView list(MainActivity main, int page) {
        // Page 0 is the rooms list and page 1 the rollins list; the page fragment's view must
        // already exist.
        PublishedFragmentAdapter pages = (PublishedFragmentAdapter) pager(main).getAdapter();
        return pages.getItem(page).getView().findViewById(R.id.frg_rollin_list_recycler);
    }

    /** Drivers' first names of the rollins the rollin list shows. */
    private static List<String> rollinDrivers(MainActivity main) {
        // Always reads page 1, so names come from RollinAdapter items.
        RollinAdapter adapter = (RollinAdapter) list(main, 1).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            names.add(adapter.getItem(i).roller.first_name);
        }
        return names;
    }

    /**
     * Counts exact matches; name is the receiver of equals, so null entries in the list count as
     * no match.
     */
    private static int count(List<String> names, String name) {
        int n = 0;
        for (String s : names) {
            n += name.equals(s) ? 1 : 0;
        }
        return n;
    }

    /** Types both cities of the main form, picks them from the suggestions and taps "Continuar". */
    private static void searchCities(MainActivity main, int from, int to) {
        // Idles after the search so the lists can start loading before the test waits on them.
        Ui.searchRoute(main, new int[] {from, to});
        Nav.idle(300);
    }

    /** Shows the rollins page of the home lists; it searches again with the saved parameters. */
    private static void showRollins(MainActivity main) {
        pager(main).setCurrentItem(1);
        Nav.idle(300);
    }

    /** Taps the home bar's filter item (the real toolbar menu) and returns the sheet it opens. */
    private static View openFilter(MainActivity main) {
        // performIdentifierAction returns true only when the menu item was handled, which the
        // assertion requires.
        Toolbar toolbar = main.findViewById(R.id.main_toolbar);
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.menu_filter, 0));
        Nav.idle(300);
        // The filter sheet lives in the fragment manager of Home's parent under tag "bottom"; the
        // root of the view holding its search button is the sheet's whole content.
        FilterBottomSheetFragment sheet = (FilterBottomSheetFragment) home(main).getParentFragment()
                .getChildFragmentManager().findFragmentByTag("bottom");
        return sheet.getDialog().findViewById(R.id.frg_home_btn_search).getRootView();
    }

    private static void pickDate(View sheet, int fieldId, String yyyyMmDd) {
        // Tapping the field opens a DatePickerDialog; the month is zero-based there, so "05" is
        // passed as 4 before confirming with the positive button.
        sheet.findViewById(fieldId).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        String[] ymd = yyyyMmDd.split("-");
        picker.updateDate(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Nav.idle(100);
    }

    @Test
    public void citiesPickedInTheMainFormSearchRoomsWithPagingAndRollins() {
        // Twelve seat requests Tunja - Sogamoso (three per passenger, the stand-in's limit) and one rollin.
        String passenger = unique("Pasajero");
        // Four users with three rooms each give twelve rooms, two more than the first page's ten,
        // so paging can be checked.
        for (int p = 0; p < 4; p++) {
            Backend.User user = Backend.register(passenger);
            Trips.completePassenger(user);
            for (int r = 0; r < 3; r++) {
                Trips.publishRoom(user, TUNJA, SOGAMOSO, Trips.date(5, 6 + r), Trips.date(5, 18), 1);
            }
        }
        String captain = unique("Conductor");
        // One rollin on the same route, to be found on page 1.
        Trips.publishRollin(Trips.driver(captain), TUNJA, SOGAMOSO, Trips.date(6, 7), 3);

        MainActivity main = App.startLoggedIn(null, "Sergio");
        // Only the origin: the form asks for both cities.
        Ui.pickCity(main, R.id.publish_city_from, TUNJA);
        // "Continuar" with only the origin picked must show the message asking for both cities.
        main.findViewById(R.id.publish_btn_step2).performClick();
        Nav.idle(300);
        assertTrue(Screen.texts(main).contains("Debes seleccionar la ciudad origen y destino para continuar."));

        Ui.pickCity(main, R.id.publish_city_to, SOGAMOSO);
        main.findViewById(R.id.publish_btn_step2).performClick();
        RecyclerView rooms = list(main, 0);
        // The first page of results holds exactly ten rooms.
        Await.until(() -> rooms.getVisibility() == View.VISIBLE && rooms.getAdapter().getItemCount() == 10);
        RoomAdapter roomAdapter = (RoomAdapter) rooms.getAdapter();
        assertEquals("Tunja", roomAdapter.getItem(0).cityFrom.name);
        assertEquals("Sogamoso", roomAdapter.getItem(0).cityTo.name);

        // Scrolling to the end of the first page loads the next one.
        rooms.scrollToPosition(9);
        // Scrolling to row 9, the last of the first page, must load more, reaching at least the
        // twelve rooms published here.
        Await.until(() -> roomAdapter.getItemCount() >= 12);
        // Every loaded room, from both pages, must end at Sogamoso.
        for (int i = 0; i < roomAdapter.getItemCount(); i++) {
            assertEquals("Sogamoso", roomAdapter.getItem(i).cityTo.name);
        }

        // Switching to page 1 must list the captain's rollin with Tunja in its rows.
        showRollins(main);
        Await.until(() -> rollinDrivers(main).contains(captain));
        assertTrue(Screen.texts(list(main, 1)).contains("Tunja"));
    }

    /** Seats of the named user's rows in the rooms list (page 0) or the rollins list (page 1), in list order. */
    private static List<Integer> seats(MainActivity main, int page, String name) {
        RecyclerView.Adapter<?> adapter = list(main, page).getAdapter();
        List<Integer> seats = new ArrayList<>();
        // An adapter not yet set gives an empty list instead of failing; names are matched on
        // rolli for rooms and on roller for rollins.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            if (page == 0 && name.equals(((RoomAdapter) adapter).getItem(i).rolli.first_name)) {
                seats.add(((RoomAdapter) adapter).getItem(i).seat_count);
            } else if (page == 1 && name.equals(((RollinAdapter) adapter).getItem(i).roller.first_name)) {
                seats.add(((RollinAdapter) adapter).getItem(i).seat_count);
            }
        }
        return seats;
    }

    @Test
    public void theSortIconOrdersBothListsByMatchingSeatsAndBackByDate() {
        // One name is used for both the driver and the passenger, so seats() picks out this run's
        // rows on both pages.
        int[] route = Trips.randomRoute();
        String name = unique("Orden");
        Backend.User driver = Trips.driver(name);
        Trips.publishRollin(driver, route[0], route[1], Trips.date(3, 9), 3);
        Trips.publishRollin(driver, route[0], route[1], Trips.date(4, 9), 1);
        Backend.User passenger = Trips.passenger(name);
        Trips.publishRoom(passenger, route[0], route[1], Trips.date(3, 6), Trips.date(3, 18), 1);
        Trips.publishRoom(passenger, route[0], route[1], Trips.date(4, 6), Trips.date(4, 18), 2);

        MainActivity main = App.startLoggedIn(null, "Tomás");
        searchCities(main, route[0], route[1]);
        showRollins(main);
        // Before sorting, both lists are in publication-date order: rooms with 1 then 2 seats,
        // rollins with 3 then 1.
        Await.until(() -> seats(main, 0, name).equals(Arrays.asList(1, 2)) && seats(main, 1, name).equals(Arrays.asList(3, 1)));

        // Rooms closest to the 3 seats the room list asks for, rollins with the fewest seats to spare.
        Toolbar toolbar = main.findViewById(R.id.main_toolbar);
        // The sort item turns smart sort on: rooms become 2 then 1, rollins 1 then 3.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.menu_sort, 0));
        Await.until(() -> seats(main, 0, name).equals(Arrays.asList(2, 1)) && seats(main, 1, name).equals(Arrays.asList(1, 3)));
        assertTrue(SearchParams.smartSortIsEnable(main));

        // A second tap turns it off and both lists return to date order.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.menu_sort, 0));
        Await.until(() -> seats(main, 0, name).equals(Arrays.asList(1, 2)) && seats(main, 1, name).equals(Arrays.asList(3, 1)));
        assertFalse(SearchParams.smartSortIsEnable(main));
    }

    @Test
    public void theFilterSheetNarrowsTheRollinsBySeatsAndDates() {
        // Two rollins Sogamoso to Tunja: three seats on day 3 and one seat on day 12.
        String captain = unique("Piloto");
        Backend.User driver = Trips.driver(captain);
        Trips.publishRollin(driver, SOGAMOSO, TUNJA, Trips.date(3, 9), 3);
        Trips.publishRollin(driver, SOGAMOSO, TUNJA, Trips.date(12, 9), 1);

        MainActivity main = App.startLoggedIn(null, "Olga");
        searchCities(main, SOGAMOSO, TUNJA);
        showRollins(main);
        Await.until(() -> list(main, 1).getVisibility() == View.VISIBLE && rollinDrivers(main).contains(captain));

        View sheet = openFilter(main);
        // The sheet opens prefilled with the searched origin as "City, State".
        assertEquals("Sogamoso, Boyacá", ((TextView) sheet.findViewById(R.id.frg_home_auto_city_from)).getText().toString());
        // The end date before the start date: the sheet asks for the start first.
        sheet.findViewById(R.id.frg_home_iet_date_rollin).performClick();
        // Tapping the date_rollin field before the other date is set shows this toast and opens no
        // picker.
        assertEquals("Selecciona la fecha final", ShadowToast.getTextOfLatestToast());
        ((TextView) sheet.findViewById(R.id.frg_home_spn_seat_count)).setText("2");
        // The finish field gets day 2 and the rollin field day 4, so only the day-3 rollin with at
        // least two seats remains for the captain.
        pickDate(sheet, R.id.frg_home_iet_date_finish, Trips.date(2, 0).substring(0, 10));
        pickDate(sheet, R.id.frg_home_iet_date_rollin, Trips.date(4, 0).substring(0, 10));
        sheet.findViewById(R.id.frg_home_btn_search).performClick();
        Nav.idle(300);

        // Waits until exactly one captain row is left, then checks it is the day-3 one.
        Await.until(() -> list(main, 1).getVisibility() == View.VISIBLE && count(rollinDrivers(main), captain) == 1);
        RollinAdapter adapter = (RollinAdapter) list(main, 1).getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (captain.equals(adapter.getItem(i).roller.first_name)) {
                assertTrue(adapter.getItem(i).rollin_date.startsWith(Trips.date(3, 9).substring(0, 10)));
            }
        }
    }

    @Test
    public void anEventPickedForTheDestinationFiltersTheRollins() {
        String captain = unique("Guia");
        Backend.User driver = Trips.driver(captain);
        // Published with key/value pairs so it carries event_id "5"; the second rollin, on the
        // same day and route, has no event.
        Trips.publishRollin(driver, "city_from", String.valueOf(SOGAMOSO), "city_to", String.valueOf(TUNJA),
                "rollin_date", Trips.date(20, 9), "seat_count", 2, "finish_date", 0, "event_id", "5");
        Trips.publishRollin(driver, SOGAMOSO, TUNJA, Trips.date(20, 15), 2);

        MainActivity main = App.startLoggedIn(null, "Ines");
        searchCities(main, SOGAMOSO, TUNJA);
        showRollins(main);
        Await.until(() -> list(main, 1).getVisibility() == View.VISIBLE);

        View sheet = openFilter(main);
        // Tapping the event field starts EventChooserActivity with the destination city's id.
        sheet.findViewById(R.id.frg_home_et_event).performClick();
        Intent chooser = Nav.nextStarted();
        assertEquals(EventChooserActivity.class.getName(), chooser.getComponent().getClassName());
        assertEquals(String.valueOf(TUNJA), chooser.getStringExtra("city_id"));
        // Robolectric does not run started activities, so the chooser is built from the captured
        // intent.
        EventChooserActivity events = Robolectric.buildActivity(EventChooserActivity.class, chooser).setup().get();
        RecyclerView eventList = events.findViewById(R.id.event_recycler);
        Await.until(() -> eventList.getVisibility() == View.VISIBLE && eventList.getChildCount() > 0);
        // Tunja must have exactly one event, and tapping it sets RESULT_OK with its id and title.
        assertEquals(1, eventList.getAdapter().getItemCount());
        Ui.rowWith(eventList, "Aguinaldo Boyacense").performClick();
        Intent result = shadowOf(events).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(events).getResultCode());
        assertEquals(5, result.getIntExtra("event_id", -1));
        assertEquals("Aguinaldo Boyacense", result.getStringExtra("event_title"));

        // Hands the chooser's result back to MainActivity, which must pass it on to the sheet's
        // event field.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, result);
        assertEquals("Aguinaldo Boyacense", ((TextView) sheet.findViewById(R.id.frg_home_et_event)).getText().toString());
        sheet.findViewById(R.id.frg_home_btn_search).performClick();
        // The filtered answer replaces the list: every rollin listed then has the event.
        Await.until(() -> {
            // Done once the captain has a single row and the first listed rollin has an event.
            RollinAdapter shown = (RollinAdapter) list(main, 1).getAdapter();
            return list(main, 1).getVisibility() == View.VISIBLE && count(rollinDrivers(main), captain) == 1
                    && shown.getItemCount() > 0 && shown.getItem(0).event != null;
        });
        RollinAdapter adapter = (RollinAdapter) list(main, 1).getAdapter();
        // Every listed rollin must carry the chosen event.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            assertEquals("Aguinaldo Boyacense", adapter.getItem(i).event.title);
        }
    }
}
