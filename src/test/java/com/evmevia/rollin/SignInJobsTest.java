/*
 * Runs the three sign-in journeys on Robolectric against the support package's backend: phone
 * login with an SMS code, phone sign-up with a profile form, and sign-up after a Facebook login.
 * Each test starts at splash with the introduction marked as seen, so it lands on the login
 * screen. It then types into fields and taps buttons, and next() follows whichever screen the app
 * starts. Results are checked through field errors, toasts, the default SharedPreferences the app
 * fills after login, and the profile the backend returns for the app's session.
 */
package com.evmevia.rollin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.evmevia.rollin.support.App;
import com.evmevia.rollin.support.Await;
import com.evmevia.rollin.support.Backend;
import com.evmevia.rollin.support.Nav;
import com.evmevia.rollin.support.Screen;
import com.evmevia.rollin.support.ShadowGoogleApiAvailability;
import com.evmevia.rollin.utils.AppState;
import com.facebook.FacebookActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Jobs 3, 4 and 5: log in with the phone, sign up with the phone, sign up with Facebook. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGoogleApiAvailability.class)
public class SignInJobsTest {

    /**
     * The app's default preferences. After login, the tests wait on its first_name, email or
     * full_name keys rather than on a screen.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /** Job 3: phone, then the SMS code (a three-digit code is refused first), then the main screen. */
    @Test
    public void logInWithPhoneAndSmsCode() {
        Backend.User user = Backend.register("Lucia");
        LoginActivity login = loginScreen();
        type(login, R.id.login_main_et_phone, user.phone);
        login.findViewById(R.id.login_main_btn_login).performClick();

        // The login button starts the SMS code screen, which shows the name of the account found
        // for that phone.
        SMSLoginActivity sms = next();
        assertTrue(Screen.texts(sms).contains("Lucia"));
        // A three-digit code is refused with an invalid_code field error; the real code from
        // Backend.smsCode is then typed into the same field.
        EditText code = type(sms, R.id.login_et_code, "123");
        sms.findViewById(R.id.login_btn_login).performClick();
        assertEquals(app.getString(R.string.invalid_code), code.getError().toString());

        type(sms, R.id.login_et_code, Backend.smsCode(user.phone));
        sms.findViewById(R.id.login_btn_login).performClick();
        next(MainActivity.class);
        // The profile may arrive after the main screen opens, so the test waits for first_name
        // before reading email.
        Await.until(() -> "Lucia".equals(prefs.getString("first_name", null)));
        assertEquals(user.email, prefs.getString("email", null));
    }

    /** Job 3: the code is right, but the login is refused (the account was deleted meanwhile): the code screen stays. */
    @Test
    public void refusedLoginAfterTheSmsCodeKeepsTheCodeScreen() {
        Backend.User user = Backend.register("Rosa");
        LoginActivity login = loginScreen();
        type(login, R.id.login_main_et_phone, user.phone);
        login.findViewById(R.id.login_main_btn_login).performClick();
        SMSLoginActivity sms = next();
        // The login code is read before the deletion, because the deletion asks for its own SMS
        // code for the same phone and uses it at once.
        String code = Backend.smsCode(user.phone);
        // smsDelete followed by delete removes the account on the server between opening the code
        // screen and sending the code.
        Backend.call("GET", "https://service.example/api/user/smsDelete", null, user);
        Backend.call("POST", "https://service.example/api/user/delete", Backend.json("code", Backend.smsCode(user.phone)), user);

        type(sms, R.id.login_et_code, code);
        sms.findViewById(R.id.login_btn_login).performClick();
        Await.until(() -> app.getString(R.string.invalid_credentials).equals(ShadowToast.getTextOfLatestToast()));
        // The refusal keeps the code screen open with its button enabled, so the user can try
        // again.
        assertFalse(sms.isFinishing());
        assertTrue(sms.findViewById(R.id.login_btn_login).isEnabled());
    }

    /** Job 4: phone, SMS code, the form (sent first without accepting the terms), then the main screen. */
    @Test
    public void signUpWithPhone() {
        // A number from newPhone has no account yet, and the email is built from it so that each
        // run gets its own address.
        String phone = Backend.newPhone();
        String email = "mario" + phone + "@correo.com";
        LoginActivity login = loginScreen();
        type(login, R.id.login_main_et_phone, phone);
        login.findViewById(R.id.login_main_btn_register).performClick();

        SMSRegisterActivity sms = next();
        String code = Backend.smsCode(phone);
        type(sms, R.id.smsval_et_code, code);
        sms.findViewById(R.id.smsval_btn_send).performClick();

        RegisterActivity form = next();
        type(form, R.id.register_iet_names, "Mario");
        type(form, R.id.register_iet_lastnames, "Gómez");
        type(form, R.id.register_iet_email, email);
        // The first submit leaves the terms switch off and must be refused with the toast. Only
        // then is the switch turned on and the form sent again.
        form.findViewById(R.id.register_btn_register).performClick();
        assertEquals("Debes aceptar los términos y condiciones.", ShadowToast.getTextOfLatestToast());
        ((Switch) form.findViewById(R.id.register_chk_terms)).setChecked(true);
        form.findViewById(R.id.register_btn_register).performClick();

        next(MainActivity.class);
        // full_name joins the two names typed into the form with a space: "Mario" and "Gómez" give
        // "Mario Gómez".
        Await.until(() -> "Mario Gómez".equals(prefs.getString("full_name", null)));
        // Backend.appSession() is the session the app now holds, so this profile is the account
        // that the sign-up created.
        JSONObject profile = Backend.call("GET", "https://service.example/api/user/profile", null, Backend.appSession())
                .optJSONObject("result");
        assertEquals(phone, profile.optString("phone"));
        assertEquals(email, profile.optString("email"));
    }

    /**
     * Job 5: the Facebook button opens Facebook's login. Facebook's servers can't be reached, so the
     * test hands on what LoginActivity passes after Facebook's login and Graph /me for an account
     * without a user; then phone (a short one is refused first), SMS code and terms, main screen.
     */
    @Test
    public void signUpWithFacebook() {
        LoginActivity login = loginScreen();
        login.findViewById(R.id.login_main_btn_facebook).performClick();
        assertEquals(FacebookActivity.class.getName(), Nav.nextStarted().getComponent().getClassName());

        // The Facebook id is a 1 followed by a fresh phone number, so it differs per run. It also
        // goes into the email and token extras.
        String fbId = "1" + Backend.newPhone();
        // These extras are what LoginActivity passes to FBRegisterActivity. They are built here
        // because the Facebook login screen started above is not followed.
        Intent fromLogin = new Intent(login, FBRegisterActivity.class)
                .putExtra("first_name", "Ana").putExtra("last_name", "Ruiz")
                .putExtra("email", "ana" + fbId + "@correo.example")
                .putExtra("facebook_picture", "https://api.example/api/resource/image?id=city-1&square=1&width=200")
                .putExtra("facebook_user_id", fbId)
                .putExtra("facebook_profile", "https://facebook.example/" + fbId)
                .putExtra("facebook_access_token", "EAAtoken" + fbId);
        FBRegisterActivity fb = Robolectric.buildActivity(FBRegisterActivity.class, fromLogin).setup().get();
        assertTrue(Screen.texts(fb).contains("Ana Ruiz"));

        // Five digits are refused with an invalid_phone field error before the real number is
        // typed.
        EditText phoneField = type(fb, R.id.fbreg_et_phone, "31234");
        fb.findViewById(R.id.fbreg_btn_validate).performClick();
        assertEquals(app.getString(R.string.invalid_phone), phoneField.getError().toString());
        String phone = Backend.newPhone();
        type(fb, R.id.fbreg_et_phone, phone);
        fb.findViewById(R.id.fbreg_btn_validate).performClick();

        SMSRegisterValidationActivity sms = next();
        assertTrue(Screen.texts(sms).contains("¡Casi listo, Ana Ruiz!"));
        type(sms, R.id.smsreg_et_code, Backend.smsCode(phone));
        ((Switch) sms.findViewById(R.id.fbreg_switch)).setChecked(true);
        sms.findViewById(R.id.smsreg_btn_send).performClick();

        next(MainActivity.class);
        JSONObject profile = Backend.call("GET", "https://service.example/api/user/profile", null, Backend.appSession())
                .optJSONObject("result");
        assertEquals(fbId, profile.optString("facebook_username"));
        assertEquals(phone, profile.optString("phone"));
        // Exactly one profile image is expected after a sign-up that carried a facebook_picture.
        assertEquals(1, profile.optJSONArray("profile_images").length());
    }

    private LoginActivity loginScreen() {
        AppState.getInstance().setIntroductionShown();
        return App.startFromSplash();
    }

    /**
     * Sets the text of the field with that id and returns the field, so callers can read its error
     * afterwards.
     */
    private static EditText type(Activity activity, int id, String text) {
        EditText field = activity.findViewById(id);
        field.setText(text);
        return field;
    }

    /** Waits for the next screen the app starts and opens it. */
    private <T extends Activity> T next() {
        // T is inferred from the caller's variable and the cast is unchecked, so if the app starts
        // a different screen the failure is a ClassCastException where the result is assigned.
        return Nav.followWhenStarted();
    }

    /**
     * Follows the next screen and compares its exact class, for callers that do not keep it; a
     * subclass would fail.
     */
    private void next(Class<? extends Activity> expected) {
        Activity shown = next();
        assertEquals(expected, shown.getClass());
    }
}
