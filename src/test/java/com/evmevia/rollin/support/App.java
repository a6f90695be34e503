package com.evmevia.rollin.support;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import com.evmevia.rollin.MainActivity;
import com.evmevia.rollin.SplashActivity;
import com.evmevia.rollin.utils.AppState;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Starts the app from its launcher activity as a phone would. */
public final class App {

    private App() { }

    /** Launches SplashActivity with the location permission granted and waits for the screen it opens. */
    public static <T extends Activity> T startFromSplash() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.setupActivity(SplashActivity.class);
        Await.until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null
                || advance());
        return Nav.followNext();
    }

    /** A registered user, already past the introduction, starts the app and reaches the main screen. */
    public static MainActivity startLoggedIn(Backend.User[] userOut, String firstName) {
        AppState.getInstance().setIntroductionShown();
        Backend.User user = Backend.loggedIn(firstName);
        if (userOut != null) {
            userOut[0] = user;
        }
        return startFromSplash();
    }

    private static boolean advance() {
        Nav.idle(500);
        return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
    }
}
