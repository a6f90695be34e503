package com.evmevia.rollin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;

import com.evmevia.rollin.models.others.Credential;
import com.evmevia.rollin.services.AuthService;
import com.evmevia.rollin.support.App;
import com.evmevia.rollin.support.Await;
import com.evmevia.rollin.support.Backend;
import com.evmevia.rollin.support.Nav;
import com.evmevia.rollin.support.Screen;
import com.evmevia.rollin.support.ShadowGoogleApiAvailability;
import com.evmevia.rollin.support.Trips;
import com.evmevia.rollin.support.Ui;
import com.evmevia.rollin.utils.AppState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 6, 7 and 8: log out, delete the account, session renewal. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGoogleApiAvailability.class)
public class SessionJobsTest {

    private static final String PROFILE = "https://service.example/api/user/profile";

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /** Job 6: the account tab's logout button ends the session here and on the server, and shows login. */
    @Test
    public void logOutFromTheAccountTab() {
        Backend.User[] user = new Backend.User[1];
        MainActivity main = App.startLoggedIn(user, "Pablo");
        openAccountTab(main);

        main.findViewById(R.id.frg_accopt_btn_logout).performClick();
        assertEquals(app.getString(R.string.logging_out), ShadowToast.getTextOfLatestToast());
        assertLoginShown();
        assertFalse(AuthService.getInstance().isLogged());
        assertEquals("UNAUTHENTICATED", Backend.send("GET", PROFILE, null, user[0]).optString("code"));
    }

    /** Job 7: delete, confirm, the SMS code (a too short one is refused first): account gone, login shown. */
    @Test
    public void deleteAccountWithSmsCode() {
        Backend.User[] user = new Backend.User[1];
        MainActivity main = App.startLoggedIn(user, "Sara");
        openAccountTab(main);

        AlertDialog code = askToDelete(main);
        enterCode(code, "12");
        assertTrue(Screen.texts(main).contains(app.getString(R.string.password_too_short)));

        // A wrong code: the server's message, and the account stays.
        code = askToDelete(main);
        enterCode(code, Backend.smsCode(user[0].phone).equals("0000") ? "1111" : "0000");
        Await.until(() -> Screen.texts(main).contains("El código no es válido o ya venció."));

        code = askToDelete(main);
        enterCode(code, Backend.smsCode(user[0].phone));
        Await.until(() -> app.getString(R.string.deleted_account).equals(ShadowToast.getTextOfLatestToast()));
        assertLoginShown();
        assertEquals("UNAUTHENTICATED", Backend.send("GET", PROFILE, null, user[0]).optString("code"));
    }

    /** Job 7: a user with a rollin still to travel is told to delete it first, and keeps the account. */
    @Test
    public void deleteAccountRefusedWithPendingRollin() {
        Backend.User[] user = new Backend.User[1];
        MainActivity main = App.startLoggedIn(user, "Tomas");
        Trips.completeDriver(user[0]);
        Trips.publishRollin(user[0], "city_from", "1", "city_to", "2", "rollin_date", Trips.inDays(1),
                "finish_date", "1", "seat_count", "2");
        openAccountTab(main);

        toolbar(main).getMenu().performIdentifierAction(R.id.menu_delete, 0);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String refused = app.getString(R.string.must_delete_rollin_before_delete_account);
        Await.until(() -> refused.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(Backend.send("GET", PROFILE, null, user[0]).optBoolean("error"));
    }

    /**
     * Job 8: the server answers 401 to an access token that it has ended: each time, the app renews
     * the session with the refresh token and retries the request (the profile arrives, then the
     * account tab's check). A refresh that the server refuses sends the user to login.
     */
    @Test
    public void expiredTokenIsRenewedEachTimeAndRefusedRefreshGoesToLogin() {
        AppState.getInstance().setIntroductionShown();
        Backend.User user = Backend.loggedIn("Elena");
        String first = user.credential.access_token;
        renewElsewhere(user);   // the stand-in ends a session's access token when it is renewed

        MainActivity main = App.startFromSplash();
        Await.until(() -> "Elena".equals(prefs.getString("first_name", null)));
        String second = AuthService.getInstance().getToken();
        assertNotEquals(first, second);

        renewElsewhere(user);
        openAccountTab(main);
        Await.until(() -> main.findViewById(R.id.frg_accopt_pgr_personal_info).getVisibility() == View.GONE);
        assertNotEquals(second, AuthService.getInstance().getToken());
        assertFalse(Backend.send("GET", PROFILE, null, Backend.appSession()).optBoolean("error"));
        assertEquals(null, shadowOf(app).peekNextStartedActivity());

        renewElsewhere(user);
        Credential session = new Credential();
        session.access_token = AuthService.getInstance().getToken();
        session.refresh_token = "sesion-desconocida";
        session.expires_in = 3600;
        AuthService.getInstance().save(session);
        main.findViewById(R.id.nav_my_rollins).performClick();
        assertLoginShown();
    }

    private static void openAccountTab(MainActivity main) {
        main.findViewById(R.id.nav_my_account).performClick();
        Await.until(() -> main.findViewById(R.id.frg_accopt_btn_logout) != null);
    }

    private static Toolbar toolbar(MainActivity main) {
        return main.findViewById(R.id.main_toolbar);
    }

    /** Taps the menu's delete item, confirms, and returns the dialog that asks for the SMS code. */
    private static AlertDialog askToDelete(MainActivity main) {
        toolbar(main).getMenu().performIdentifierAction(R.id.menu_delete, 0);
        AlertDialog confirm = latestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Await.until(() -> latestDialog() != confirm && latestDialog().isShowing());
        return latestDialog();
    }

    private static void enterCode(AlertDialog dialog, String code) {
        Ui.first(dialog.getWindow().getDecorView(), EditText.class).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Nav.idle(100);
    }

    private static AlertDialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return (AlertDialog) dialog;
    }

    private void assertLoginShown() {
        Await.until(() -> shadowOf(app).peekNextStartedActivity() != null
                && LoginActivity.class.getName().equals(shadowOf(app).peekNextStartedActivity().getComponent().getClassName()));
        Intent login = Nav.nextStarted();
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        Await.requestsAnswered();
    }

    /** Renews the user's session on the server, which ends the access token that the app holds. */
    private static void renewElsewhere(Backend.User user) {
        Backend.call("POST", "https://backend.example/api/oauth/token", Backend.json("grant_type", "refresh_token",
                "client_id", RuntimeEnvironment.getApplication().getString(R.string.app_id),
                "client_secret", RuntimeEnvironment.getApplication().getString(R.string.app_secret),
                "refresh_token", user.credential.refresh_token), null);
    }
}
