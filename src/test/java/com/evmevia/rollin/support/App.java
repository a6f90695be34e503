package com.evmevia.rollin.support;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import com.evmevia.rollin.MainActivity;
import com.evmevia.rollin.SplashActivity;
import com.evmevia.rollin.services.FMService;
import com.evmevia.rollin.utils.AppState;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Starts the app from its launcher activity as a phone would. */
public final class App {

    private App() { }

    /** Launches SplashActivity with the location permission granted and waits for the screen it opens. */
    public static <T extends Activity> T startFromSplash() {
        createProviders();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.setupActivity(SplashActivity.class);
        Await.until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null
                || advance());
        return Nav.followNext();
    }

    /** A push as Firebase delivers it: FMService started with the push's data as extras. */
    public static void push(String... keysAndValues) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        }
        Robolectric.buildService(FMService.class, intent).create().startCommand(0, 1);
        Nav.idle(100);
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

    /**
     * Creates the content providers that the manifest declares, as the phone does when the app's
     * process starts (Robolectric creates them only on first use). FacebookInitProvider initialises
     * the Facebook SDK that the LoginButton and ShareButton need.
     */
    @SuppressWarnings("unchecked")
    private static void createProviders() {
        Context app = RuntimeEnvironment.getApplication();
        try {
            // FileProvider caches its roots in a static map, and each test has other app directories.
            java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
            ProviderInfo[] providers = app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers;
            for (ProviderInfo provider : providers) {
                Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(provider.name)).create(provider);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static boolean advance() {
        Nav.idle(500);
        return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
    }
}
