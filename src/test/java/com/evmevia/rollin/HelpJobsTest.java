/*
 * Robolectric tests drive the logged-in main screen through the allies tab and the "more" tab, tap
 * real views, and check what is shown or started. Each test starts a logged-in MainActivity with
 * App.startLoggedIn and switches tabs with the select helper. Nav.idle runs pending work so that
 * fragment changes and layouts finish before the next lookup or click. Intents are read with
 * Nav.nextStarted right after the tap that should start them, and a null result means nothing was
 * started.
 */
package com.evmevia.rollin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.evmevia.rollin.fragments.about.AboutOptionFragment;
import com.evmevia.rollin.fragments.help.HelpFragment;
import com.evmevia.rollin.support.App;
import com.evmevia.rollin.support.Await;
import com.evmevia.rollin.support.Nav;
import com.evmevia.rollin.support.Screen;
import com.evmevia.rollin.support.ShadowGoogleApiAvailability;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 51-52: the allies' ads, and the "more" tab (help topics, e-mail support, legal pages). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGoogleApiAvailability.class)
public class HelpJobsTest {

    /**
     * Two allies are expected. Cancelling the second ally's popup must start nothing. Tapping the
     * image inside the first ally's popup must close it and open the ad link as a browser intent.
     */
    @Test
    public void alliesListOpensTheBigImageAndTheAdLink() {
        MainActivity main = App.startLoggedIn(null, "Gloria");
        select(main, R.id.nav_allies);
        RecyclerView list = main.findViewById(R.id.allies_recycler);
        // The adapter is attached and the list made visible asynchronously after the tab switch,
        // so the test polls instead of asserting at once.
        Await.until(() -> list.getAdapter() != null && list.getVisibility() == View.VISIBLE);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(main.getString(R.string.allies_events), ((Toolbar) main.findViewById(R.id.main_toolbar)).getTitle().toString());
        // Lets the rows lay out so that getChildAt returns real row views before they are clicked.
        Nav.idle(100);

        // Tapping outside the big image only closes it.
        list.getChildAt(1).performClick();
        // Each row click opens a new dialog, so the latest dialog is always the one that row
        // produced.
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        // cancel stands for a tap outside the image. The null check that follows proves the cancel
        // did not also launch the ad.
        popup.cancel();
        assertNull(Nav.nextStarted());

        list.getChildAt(0).performClick();
        popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        ((ViewGroup) popup.findViewById(android.R.id.content)).getChildAt(0).performClick();
        assertFalse(popup.isShowing());
        Intent open = Nav.nextStarted();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://app.example/api/help/home", open.getDataString());
    }

    @Test
    public void moreTabShowsHelpTopicsSupportMailAndLegalPages() {
        MainActivity main = App.startLoggedIn(null, "Hector");
        select(main, R.id.nav_more);
        // The more tab must swap HelpFragment into the shared main container.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container) instanceof HelpFragment);
        // containsAll checks that the topic labels, the support entry and the legal entry appear,
        // in any order and among any other texts.
        assertTrue(Screen.texts(main).containsAll(java.util.Arrays.asList("Inicio", "Pagos", "Penalidades",
                "Comunícate con nosotros", main.getString(R.string.legal))));

        // A help topic opens its page; back returns to the topics.
        ViewGroup topics = main.findViewById(R.id.frg_help_container);
        // The child at index 4 is the payments topic, as the URL and toolbar title asserted below
        // show.
        topics.getChildAt(4).performClick();
        Nav.idle(100);
        WebView page = main.findViewById(R.id.frg_cnt_help_web_view);
        assertEquals("https://app.example/api/help/payment", shadowOf(page).getLastLoadedUrl());
        assertEquals("Ayuda: Pagos", ((Toolbar) main.findViewById(R.id.main_toolbar)).getTitle().toString());
        // Back pops the help page, so the help fragment's own views, such as the support and legal
        // entries, exist again for the lookups that follow.
        main.onBackPressed();
        Nav.idle(100);

        // Support by e-mail: no mail app on this phone, so the chooser gets a plain send to support.
        main.findViewById(R.id.frg_help_communicate_with_us).performClick();
        Intent chooser = Nav.nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // EXTRA_EMAIL holds an array of addresses; only the first one is checked.
        assertEquals("soporte@app.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Ayuda App Rollin", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // Legal: the three pages.
        main.findViewById(R.id.frg_help_legal).performClick();
        Nav.idle(100);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container) instanceof AboutOptionFragment);
        assertEquals(main.getString(R.string.legal), ((Toolbar) main.findViewById(R.id.main_toolbar)).getTitle().toString());
        main.findViewById(R.id.frg_about_option_conditions).performClick();
        // Web pages get a longer idle than fragment switches before their loaded URL is read.
        Nav.idle(1000);
        assertEquals("https://carpool.example/api/terms",
                shadowOf((WebView) main.findViewById(R.id.frg_wb_web_view)).getLastLoadedUrl());
        assertEquals(main.getString(R.string.conditions), ((Toolbar) main.findViewById(R.id.main_toolbar)).getTitle().toString());
        // Back returns to the legal options, so the privacy entry can be found and clicked next.
        main.onBackPressed();
        Nav.idle(1000);
        main.findViewById(R.id.frg_about_option_privacy).performClick();
        Nav.idle(1000);
        assertEquals("https://carpool.example/api/privacy",
                shadowOf((WebView) main.findViewById(R.id.frg_wb_web_view)).getLastLoadedUrl());
    }

    /**
     * Setting the selected item runs the bottom navigation's item listener, as a user tap would.
     * The 500 ms idle then lets the fragment replacement and toolbar title update finish.
     */
    static void select(MainActivity main, int item) {
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(item);
        Nav.idle(500);
    }
}
