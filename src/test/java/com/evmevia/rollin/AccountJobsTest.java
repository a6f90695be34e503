/*
 * Robolectric tests that drive the account tab, the own and another user's profile, SMS phone
 * verification and e-mail link sending, checking both the screens and what the backend reports
 * afterwards. Each test starts an app session through App, opens screens by clicking views as a
 * user would, then checks texts, dialogs, started intents and the profile JSON the backend
 * returns. The static helpers chain: openOwnProfile goes through openAccount, follows the activity
 * the header starts and waits for its name field to fill. Google API availability is replaced by a
 * shadow in every test.
 */
package com.evmevia.rollin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evmevia.rollin.support.App;
import com.evmevia.rollin.support.Await;
import com.evmevia.rollin.support.Backend;
import com.evmevia.rollin.support.Nav;
import com.evmevia.rollin.support.Screen;
import com.evmevia.rollin.support.ShadowGoogleApiAvailability;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Jobs 42-45: the account tab, profiles, phone and e-mail verification. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGoogleApiAvailability.class)
public class AccountJobsTest {

    /**
     * Read by profileOf, so a test can check what the server stored and not only what a screen
     * shows.
     */
    private static final String PROFILE = "https://service.example/api/user/profile";

    /** Taps the account tab and waits for the completeness check to answer. */
    static void openAccount(MainActivity main) {
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_my_account);
        // The personal-info icon being present and visible is taken as the sign that the tab has
        // rendered and the completeness check has answered.
        Await.until(() -> main.findViewById(R.id.frg_accopt_img_right_personal_info) != null
                && main.findViewById(R.id.frg_accopt_img_right_personal_info).getVisibility() == View.VISIBLE);
    }

    /** From the account tab, taps the header and opens the own profile once loaded. */
    static ProfileActivity openOwnProfile(MainActivity main) {
        openAccount(main);
        main.findViewById(R.id.frg_accopt_profile_info).performClick();
        ProfileActivity profile = Nav.followNext();
        // An empty name means the profile has not been filled in yet, so assertions on the fields
        // made earlier could read blanks.
        Await.until(() -> text(profile, R.id.frg_prof_rolli_tie_name).length() > 0);
        return profile;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Asserts that the latest dialog is still open before reading its standard message view, so a
     * dismissed dialog fails here instead of giving old text.
     */
    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static JSONObject profileOf(Backend.User user) {
        // optJSONObject gives null rather than an exception when the response has no result
        // object.
        return Backend.call("GET", PROFILE, null, user).optJSONObject("result");
    }

    @Test
    public void accountOverviewShowsProfileAndMissingItemsAndSharesTheApp() {
        // One-element array used as an out-parameter: startLoggedIn fills it with the user it logs
        // in, whose e-mail and phone the assertions need.
        Backend.User[] user = new Backend.User[1];
        MainActivity main = App.startLoggedIn(user, "Lucia");
        // The tab shows the profile that the main screen caches on start.
        Await.until(() -> PreferenceManager.getDefaultSharedPreferences(main).contains("full_name"));
        openAccount(main);

        assertTrue(Screen.texts(main).contains("Lucia Prueba"));
        assertTrue(Screen.texts(main).contains(user[0].email));
        // A new user lacks document and birth date: the incomplete icon lists them.
        main.findViewById(R.id.frg_accopt_img_right_personal_info).performClick();
        assertTrue(dialogMessage().contains("Fecha de nacimiento"));
        assertTrue(dialogMessage().contains("Documento de identidad"));
        // The vehicle is missing too.
        main.findViewById(R.id.frg_accopt_img_right_vehicle_info).performClick();
        // The vehicle icon's dialog is now the latest one, so dialogMessage reads the vehicle list
        // instead of the personal one.
        assertTrue(dialogMessage().contains("Marca y referencia"));

        main.findViewById(R.id.frg_accopt_share).performClick();
        // Share opens a chooser that wraps the ACTION_SEND intent, so the text is checked on the
        // inner intent.
        Intent chooser = Nav.nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Rollin"));
    }

    /** The drawable resource that a vehicle status row shows at its start. */
    private static int icon(Dialog status, int rowId) {
        TextView row = status.findViewById(rowId);
        // Index 0 of the relative compound drawables is the start drawable, and the Robolectric
        // shadow tells which resource it was created from.
        return shadowOf(row.getCompoundDrawablesRelative()[0]).getCreatedFromResId();
    }

    @Test
    public void ownProfileShowsDataAndVehicleStatusAndOtherProfilesHideContactData() {
        Backend.User[] user = new Backend.User[1];
        MainActivity main = App.startLoggedIn(user, "Sofia");
        // Only the property and SOAT documents are uploaded, before the profile opens, so the
        // status dialog has two complete rows and two incomplete ones.
        Backend.upload("https://service.example/api/roller/document/upload", user[0], "property_card", "soat_card");
        ProfileActivity profile = openOwnProfile(main);

        assertEquals("Sofia", text(profile, R.id.frg_prof_rolli_tie_name));
        assertEquals(user[0].email, text(profile, R.id.frg_prof_rolli_tie_email));
        assertEquals(user[0].phone, text(profile, R.id.frg_prof_rolli_tie_phone));
        ((ViewPager) profile.findViewById(R.id.profile_master_viewpager)).setCurrentItem(1);
        Await.until(() -> true);
        profile.findViewById(R.id.frg_prof_roller_btn_status).performClick();
        Await.until(() -> ShadowDialog.getLatestDialog() != null);
        Dialog status = ShadowDialog.getLatestDialog();
        assertTrue(status.isShowing());
        // The uploaded documents (they carry an expiry date) are complete, the others are not.
        assertEquals(R.drawable.complete, icon(status, R.id.dg_vehicle_soat));
        assertEquals(R.drawable.complete, icon(status, R.id.dg_vehicle_property));
        assertNotEquals(R.drawable.complete, icon(status, R.id.dg_vehicle_license));
        assertNotEquals(R.drawable.complete, icon(status, R.id.dg_vehicle_mecanica));
        status.findViewById(R.id.dg_vehicle_btn_accept).performClick();
        Await.until(() -> true);
        // The accept button must close the status dialog.
        assertFalse(status.isShowing());

        // Another user's profile, opened as a rollin's passenger list opens it (option 4).
        Backend.User other = Backend.register("Mateo");
        Backend.call("POST", "https://service.example/api/user/profile/edit",
                Backend.json("birth_date", "1990-05-17", "document", "1020304050"), other);
        Intent intent = new Intent(profile, ProfileActivity.class)
                .putExtra("option", 4).putExtra("model", profileOf(other).toString());
        ProfileActivity otherProfile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        Await.until(() -> true);
        assertEquals("Mateo", text(otherProfile, R.id.frg_prof_rolli_tie_name));
        assertEquals(other.email, text(otherProfile, R.id.frg_prof_rolli_tie_email));
        // For a passenger profile the captain rating is hidden and the partner rating is shown.
        assertEquals(View.GONE, otherProfile.findViewById(R.id.frg_prof_star_captain_container).getVisibility());
        assertEquals(View.VISIBLE, otherProfile.findViewById(R.id.frg_prof_star_partner_container).getVisibility());
        assertTrue(Screen.texts(otherProfile).contains(otherProfile.getString(R.string.passenger_profile)));
    }

    @Test
    public void phoneIsVerifiedWithTheSmsCodeAfterAWrongCodeAndAResend() {
        Backend.User[] user = new Backend.User[1];
        AppState_introduced();
        user[0] = Backend.loggedIn("Ana");
        String newPhone = Backend.newPhone();
        // The phone is changed on the server before the app starts, so the profile shows the new
        // number that the SMS step must confirm.
        Backend.call("POST", "https://service.example/api/user/profile/edit", Backend.json("phone", newPhone), user[0]);
        MainActivity main = App.startFromSplash();
        ProfileActivity profile = openOwnProfile(main);

        profile.findViewById(R.id.frg_prof_rolli_tie_phone).performClick();
        // The phone tap only records a start-for-result, so the test builds the SMS activity
        // itself from the recorded intent.
        IntentForResult request = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(newPhone, request.intent.getStringExtra("phone"));
        SmsValidationActivity sms = Robolectric.buildActivity(SmsValidationActivity.class, request.intent).setup().get();
        String code = Backend.smsCode(newPhone);

        // Adding one modulo 10000 and padding to four digits always gives a different code that
        // still fills the four boxes: 9999 becomes 0000 and 0420 becomes 0421.
        String wrong = String.format("%04d", (Integer.parseInt(code) + 1) % 10000);
        type(sms, wrong);
        Await.until(() -> Screen.texts(sms).contains(sms.getString(R.string.sms_bad_code)));

        sms.findViewById(R.id.sms_send_again).performClick();
        // The code is read only once the resend button is enabled again, so smsCode returns the
        // resent code and not the first one.
        Await.until(() -> sms.findViewById(R.id.sms_send_again).isEnabled());
        String resent = Backend.smsCode(newPhone);
        type(sms, resent);
        // Typing the right code must finish the activity with RESULT_OK.
        Await.until(() -> sms.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(sms).getResultCode());

        // The result is handed to the profile by hand with the same intent, because the SMS
        // activity was built apart from it.
        shadowOf(profile).receiveResult(request.intent, Activity.RESULT_OK, null);
        Await.until(() -> Screen.texts(profile).contains(profile.getString(R.string.phone_validate_success)));
        // Also checked on the server, not only on the screen.
        assertTrue(profileOf(user[0]).optBoolean("phone_confirmed"));
    }

    @Test
    public void emailLinkIsSentOnceWithinFifteenMinutes() throws Exception {
        Backend.User[] user = new Backend.User[1];
        MainActivity main = App.startLoggedIn(user, "Elena");
        ProfileActivity profile = openOwnProfile(main);
        String sent = profile.getString(R.string.email_sended);

        profile.findViewById(R.id.frg_prof_rolli_tie_email).performClick();
        Await.until(() -> Screen.texts(profile).contains(sent));
        // Mails are counted in the stub server's log, since no real mail is sent.
        assertEquals(1, mailsTo(user[0].email));
        // The send time is stored so that a second tap within fifteen minutes can be recognised.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(profile).getLong("last_email_sent", -1) > 0);

        // Tapping again at once shows the same message but sends no second link.
        profile.findViewById(R.id.frg_prof_rolli_tie_email).performClick();
        Await.until(() -> Screen.texts(profile).contains(sent));
        // The pause gives a second mail time to reach the log before counting again; without it
        // the count could be taken before any second send.
        Thread.sleep(300);
        assertEquals(1, mailsTo(user[0].email));
    }

    private static void AppState_introduced() {
        com.evmevia.rollin.utils.AppState.getInstance().setIntroductionShown();
    }

    /** Types the four digits as a person would, one box after the other. */
    private static void type(SmsValidationActivity sms, String code) {
        int[] boxes = {R.id.sms_tx_1, R.id.sms_tx_2, R.id.sms_tx_3, R.id.sms_tx_4};
        // Each box gets one character in order, so code must have at least four characters or
        // substring throws.
        for (int i = 0; i < 4; i++) {
            ((EditText) sms.findViewById(boxes[i])).setText(code.substring(i, i + 1));
        }
    }

    private static long mailsTo(String email) throws Exception {
        // The log path comes from the rollin.stub.log system property and otherwise falls back to
        // a path relative to the working directory.
        return Files.readAllLines(Paths.get(System.getProperty("rollin.stub.log", "stubs/run/server.log")),
                StandardCharsets.UTF_8).stream().filter(l -> l.contains("Mail to " + email)).count();
    }
}
