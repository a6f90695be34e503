/*
 * Checks splash's start-up gates and the introduction on Robolectric. The first test runs splash
 * three times in one run, changing the installed version, the introduction flag and the stored
 * session between starts. Before each new start, drainStarted empties the queue of started
 * intents, so the next intent read belongs to that start. The second test pages the introduction's
 * ViewPager, reads the texts of the shown page, and picks the toolbar item that ends the
 * introduction.
 */
package com.evmevia.rollin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.evmevia.rollin.models.others.Credential;
import com.evmevia.rollin.services.AuthService;
import com.evmevia.rollin.support.App;
import com.evmevia.rollin.support.Await;
import com.evmevia.rollin.support.Backend;
import com.evmevia.rollin.support.Nav;
import com.evmevia.rollin.support.Screen;
import com.evmevia.rollin.support.ShadowGoogleApiAvailability;
import com.evmevia.rollin.utils.AppState;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 1 and 2: the start-up gates and the introduction. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGoogleApiAvailability.class)
public class StartupJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Job 1: permission, store version, then introduction, main screen (expired token refreshed) or login. */
    @Test
    public void startupGatesLeadToIntroductionMainOrLogin() {
        // The store publishes another version than the installed one; first run, no session.
        setInstalledVersion("2.1.0");
        // Installed version 2.1.0 differs from the store's, so the update dialog is expected once
        // the permission answer arrives.
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);

        // The location permission is asked; the user denies it and start-up goes on.
        ShadowActivity.PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, asked.requestedPermissions);
        // The denial is fed back by hand, and start-up continues to the version check.
        splash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});

        AlertDialog update = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Screen.texts(update.getWindow().getDecorView()).contains(
                "Hay una versión más reciente de Rollin disponible en Play Store. Por favor actualiza tu app para tener una mejor experiencia."));
        // Intents queued so far are dropped, so the wait below sees only what the Cancelar button
        // leads to.
        drainStarted();
        update.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();   // "Cancelar"
        Await.until(() -> {
            // Each check first calls Nav.idle(500), so the wait keeps letting the app run until
            // splash starts a screen.
            Nav.idle(500);
            return shadowOf(app).peekNextStartedActivity() != null;
        });
        assertEquals(IntroductionActivity.class.getName(), Nav.nextStarted().getComponent().getClassName());

        // Same version, introduction seen, a stored session whose token has expired: refreshed, main screen.
        setInstalledVersion(BuildConfig.VERSION_NAME);
        AppState.getInstance().setIntroductionShown();
        Credential expired = Backend.register("Rita").credential;
        // A negative expires_in makes the stored credential already expired, so splash must
        // refresh it. The token comparison below shows that a new token was issued.
        expired.expires_in = -60;
        AuthService.getInstance().save(expired);
        drainStarted();
        assertTrue(App.startFromSplash() instanceof MainActivity);
        assertNotEquals(expired.access_token, AuthService.getInstance().getToken());
        assertTrue(AuthService.getInstance().hasValidCredentials());

        // No session: the login screen.
        AuthService.getInstance().save(null);
        drainStarted();
        assertTrue(App.startFromSplash() instanceof LoginActivity);
    }

    /** Job 2: the three slides page through, the last one offers "Empezar", and skipping opens login. */
    @Test
    public void introductionPagesThroughSlidesAndSkipOpensLogin() {
        IntroductionActivity intro = App.startFromSplash();
        ViewPager pager = intro.findViewById(R.id.introduction_viewpager);
        Toolbar toolbar = intro.findViewById(R.id.toolbar_introduction);

        // There are three slides. The skip item reads Omitir until the last slide, where it reads
        // Empezar.
        assertEquals(3, pager.getAdapter().getCount());
        assertTrue(Screen.texts(intro).contains("Bienvenido a Rollin"));
        assertEquals("Omitir", toolbar.getMenu().findItem(R.id.menu_skip).getTitle().toString());

        pager.setCurrentItem(1);
        Nav.idle(500);
        assertTrue(shownPage(pager).contains("Comparte tu viaje"));
        pager.setCurrentItem(2);
        Nav.idle(500);
        assertTrue(shownPage(pager).contains("Viaja seguro"));
        MenuItem start = toolbar.getMenu().findItem(R.id.menu_skip);
        assertEquals("Empezar", start.getTitle().toString());
        // Reaching the last slide already marks the introduction as shown, before Empezar is
        // tapped.
        assertTrue(AppState.getInstance().introductionIsShown());

        assertTrue(intro.onOptionsItemSelected(start));
        assertTrue(Nav.followNext() instanceof LoginActivity);
    }

    private static List<String> shownPage(ViewPager pager) {
        // Reads the texts of the view of the adapter's item at the current position.
        return Screen.texts(((FragmentStatePagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView());
    }

    private void setInstalledVersion(String versionName) {
        // Writes the version name straight into Robolectric's package info, so the next splash
        // start sees it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = versionName;
    }

    private static void drainStarted() {
        // The loop relies on each call taking one intent off the queue, and it ends when the call
        // returns null.
        while (Nav.nextStarted() != null) {
            // what the previous start opened (the permission request, a screen) is not followed
        }
    }
}
