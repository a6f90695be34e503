/*
 * Drives one end-to-end flow on Robolectric. A driver's rollin is set up on the backend for a date
 * a week ahead, and a second user publishes a request for that same date. The test then walks the
 * publish form, the map screen and the share screen, each step reading the screen that the
 * previous step started. It checks the Facebook link content, the match list, the rollin screen
 * opened from a match, and the return to the main screen. rowStartingWith finds a list row by the
 * start of one of its texts.
 */
package com.evmevia.rollin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;

import com.evmevia.rollin.models.Rollin;
import com.evmevia.rollin.support.Await;
import com.evmevia.rollin.support.Backend;
import com.evmevia.rollin.support.Nav;
import com.evmevia.rollin.support.PublishForm;
import com.evmevia.rollin.support.Screen;
import com.evmevia.rollin.support.ShadowGoogleApiAvailability;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareButton;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;

import java.util.Calendar;

/** Job 18: after publishing, share the publication and see its matches. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGoogleApiAvailability.class)
public class ShareJobsTest {

    @Test
    public void sharePublishedRoomAndOpenMatchingRollin() {
        // The same Calendar is given to both users so that Fabiola's rollin and the published
        // request fall on one day; the quote below expects this date at 08:00.
        Calendar when = PublishForm.daysAhead(7, 8);
        PublishJobsTest.driverWithRollin("Fabiola", when, 4);
        Backend.User[] user = new Backend.User[1];
        MainActivity main = PublishJobsTest.start(user, "Nora", PublishJobsTest.PERSONAL);
        PublishForm.fill(main, "Bog", "Medel", 1, 0, when);
        PublishForm.publish(main);
        // Publishing starts the map screen, and its publish button starts the share screen, so
        // these two follows must stay in this order.
        MapsActivity maps = Nav.followWhenStarted();
        maps.findViewById(R.id.publish_btn_publish).performClick();
        ShareActivity share = Nav.followWhenStarted();

        ShareLinkContent content = (ShareLinkContent) ((ShareButton) share.findViewById(R.id.share_fb_btn)).getShareContent();
        assertTrue(content.getQuote(), content.getQuote().startsWith("Estoy buscando cupo para viajar Bogotá - Medellín el "
                + PublishJobsTest.day(when) + " 08:00"));
        assertEquals("#Rollin", content.getShareHashtag().getHashtag());

        // The match list (TravelService.matchList) shows Fabiola's rollin; tapping it opens the rollin.
        RecyclerView list = share.findViewById(R.id.share_rollin_list_recycler);
        // Matches load after the share screen opens, so the row is looked up only after the list
        // is shown and has a text starting with the driver's name.
        Await.until(() -> list.isShown() && Screen.texts(list).stream().anyMatch(t -> t.startsWith("Fabiola P, ")));
        View row = rowStartingWith(list, "Fabiola P, ");
        row.performClick();
        Intent open = Nav.nextStarted();
        assertEquals(RollinActivity.class.getName(), open.getComponent().getClassName());
        // The rollin screen is opened with option 1, and the tapped rollin is passed as JSON in
        // the rolli extra.
        assertEquals(1, open.getIntExtra("option", 0));
        assertEquals("Fabiola", new Gson().fromJson(open.getStringExtra("rolli"), Rollin.class).roller.first_name);

        // Menu "Aceptar" leads back to the main screen, in a new task.
        Menu menu = new RoboMenu(share);
        // The options menu is built into a RoboMenu and the item is selected directly, with no
        // toolbar tap.
        share.onCreateOptionsMenu(menu);
        share.onOptionsItemSelected(menu.findItem(R.id.nav_accept));
        Intent back = Nav.nextStarted();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    /** The row of a list whose texts include one starting with the given text. */
    static View rowStartingWith(RecyclerView list, String start) {
        // Only rows currently attached as children are searched. If no row matches, the test ends
        // with an AssertionError naming the text.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (Screen.texts(row).stream().anyMatch(t -> t.startsWith(start))) {
                return row;
            }
        }
        throw new AssertionError("no row " + start);
    }
}
