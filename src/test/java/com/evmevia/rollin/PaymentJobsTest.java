/*
 * Exercises the account tab's money and security screens against the backend. One test changes the
 * password after a local length check and a server refusal of the wrong current password. Another
 * saves the dues, a card entered on the separate card-editor activity and a bank account, then
 * reads the saved profile back from the server. A third test creates, starts and ends a trip
 * through the backend, then checks the payment history list and its detail screen. The helpers
 * share one pattern: act on the UI, then wait on visible state. openAccount must run before any
 * account-tab view is used.
 */
package com.evmevia.rollin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.cooltechworks.creditcarddesign.CardEditActivity;
import com.evmevia.rollin.fragments.session.ChangePasswordFragment;
import com.evmevia.rollin.fragments.session.payment.BankFragment;
import com.evmevia.rollin.fragments.session.payment.PaymentInfoFragment;
import com.evmevia.rollin.fragments.session.payment.TabPaymentInfo;
import com.evmevia.rollin.support.App;
import com.evmevia.rollin.support.Await;
import com.evmevia.rollin.support.Backend;
import com.evmevia.rollin.support.Nav;
import com.evmevia.rollin.support.Screen;
import com.evmevia.rollin.support.ShadowGoogleApiAvailability;
import com.evmevia.rollin.support.Trips;
import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.List;

/** Jobs 48-50: change the password, payment data (dues, credit card, bank account), payment history. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGoogleApiAvailability.class)
public class PaymentJobsTest {

    private static final String PROFILE = "https://service.example/api/user/profile";

    @Test
    public void changesThePasswordFromTheAccountTabAfterAShortOneAndAWrongCurrentOneAreRefused() {
        // One-slot out-parameter: App.startLoggedIn fills it with the created user, and the test
        // reads user[0] from then on.
        Backend.User[] user = new Backend.User[1];
        MainActivity main = App.startLoggedIn(user, "Marta");
        // A phone-registered user's password is the SMS code; give them a full one first.
        Backend.call("POST", "https://service.example/api/user/changePassword",
                Backend.json("password", user[0].password, "new_password", "primera-clave"), user[0]);
        // The account tab is opened only after the backend password change, so the form's current
        // password is the full one just set.
        openAccount(main);

        main.findViewById(R.id.frg_accopt_change_password).performClick();
        Await.until(() -> main.findViewById(R.id.frg_chgpass_btn_save) != null);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container) instanceof ChangePasswordFragment);

        // "corta" is refused before any request is sent, so the error is checked right after
        // fillPassword's short idle without waiting.
        fillPassword(main, "primera-clave", "corta", "corta");
        assertEquals(main.getString(R.string.invalid_password),
                String.valueOf(((TextInputLayout) main.findViewById(R.id.frg_chgpass_til_new_pass)).getError()));

        // A wrong current password: the server's message, and the form can be sent again.
        fillPassword(main, "otra-clave", "segunda-clave", "segunda-clave");
        Await.until(() -> Screen.texts(main).contains("Los datos de acceso no son correctos."));
        // After the server's refusal the save button must be usable again, or the third attempt
        // below could not be sent.
        assertTrue(main.findViewById(R.id.frg_chgpass_btn_save).isEnabled());

        fillPassword(main, "primera-clave", "segunda-clave", "segunda-clave");
        Await.until(() -> Screen.texts(main).contains(main.getString(R.string.password_change_success)));
        // On success the new-password field is emptied; logging in with the new password then
        // proves the server stored it.
        assertEquals("", ((EditText) main.findViewById(R.id.frg_chgpass_tie_new_pass)).getText().toString());
        assertNotNull(Backend.login(user[0].email, "segunda-clave").access_token);
    }

    @Test
    public void savesDuesACreditCardAndABankAccountAfterAnInvalidCardIsRefused() throws Exception {
        Backend.User[] user = new Backend.User[1];
        MainActivity main = App.startLoggedIn(user, "Ramiro");
        openAccount(main);

        main.findViewById(R.id.frg_accopt_payment_info).performClick();
        Await.until(() -> main.getSupportFragmentManager().findFragmentByTag("payment_info") != null);
        TabPaymentInfo tabs = (TabPaymentInfo) main.getSupportFragmentManager().findFragmentByTag("payment_info");
        // page returns null until a tab's view exists, so this waits for both pages and for the
        // add-card button that the card page reveals once loaded.
        Await.until(() -> page(tabs, BankFragment.class) != null && page(tabs, PaymentInfoFragment.class) != null
                && page(tabs, PaymentInfoFragment.class).getView().findViewById(R.id.frg_bank_btn_add_card).getVisibility() == View.VISIBLE);
        // These views are captured once and reused through the test, so they must not be recreated
        // by later steps.
        View card = page(tabs, PaymentInfoFragment.class).getView();
        View bank = page(tabs, BankFragment.class).getView();

        // Dues.
        ((MaterialBetterSpinner) card.findViewById(R.id.frg_account_spn_dues)).setText("3");
        card.findViewById(R.id.frg_account_btn_save).performClick();
        Await.until(() -> Screen.texts(main).contains(main.getString(R.string.dues_information_saved)));

        // A card number with a wrong check digit, then a valid VISA.
        String expiry = String.format("12/%02d", (Calendar.getInstance().get(Calendar.YEAR) + 2) % 100);
        addCard(main, card, "4111111111111112", expiry);
        Await.until(() -> Screen.texts(main).contains(main.getString(R.string.invalid_credit_number)));
        // After the refusal the add button stays visible, so the same page can start the next
        // attempt.
        assertEquals(View.VISIBLE, card.findViewById(R.id.frg_bank_btn_add_card).getVisibility());

        addCard(main, card, "4111111111111111", expiry);
        Await.until(() -> card.findViewById(R.id.frg_account_container_payment_method).getVisibility() == View.VISIBLE);
        // Only the last four digits are shown; the server's profile must hold the same masked
        // form.
        assertEquals("**** **** **** 1111", ((TextView) card.findViewById(R.id.frg_bank_card_number)).getText().toString());
        assertEquals(main.getString(R.string.card_expires, expiry), ((TextView) card.findViewById(R.id.frg_bank_expiration)).getText().toString());

        // Bank account.
        MaterialBetterSpinner banks = bank.findViewById(R.id.frg_account_spn_bank);
        // The bank names load asynchronously; the first one is kept to compare with what the
        // server saved.
        Await.until(() -> banks.getAdapter().getCount() > 0);
        String bankName = String.valueOf(banks.getAdapter().getItem(0));
        banks.setText(bankName);
        ((MaterialBetterSpinner) bank.findViewById(R.id.frg_account_spn_account_type)).setText("Ahorros");
        ((EditText) bank.findViewById(R.id.frg_account_iet_number)).setText("0012345678");
        bank.findViewById(R.id.frg_account_btn_save).performClick();
        Await.until(() -> Screen.texts(main).contains(main.getString(R.string.bank_information_saved)));

        JSONObject profile = Backend.call("GET", PROFILE, null, user[0]).getJSONObject("result");
        JSONObject account = profile.getJSONObject("account");
        assertEquals(3, account.getInt("dues"));
        // The assertion checks that the spinner's "Ahorros" is stored as the code SAVING, not as
        // the shown label.
        assertEquals("SAVING", account.getString("account_type"));
        assertEquals(bankName, account.getString("bank_name"));
        assertEquals("**** **** **** 1111", profile.getJSONObject("payment_information").getString("card_number"));
    }

    @Test
    public void paymentHistoryListsTheTripCommissionAndOpensItsDetail() {
        // The logged-in user acts as the driver of the trip whose commission is listed.
        Backend.User[] driver = new Backend.User[1];
        MainActivity main = App.startLoggedIn(driver, "Olga");
        Trips.completeDriver(driver[0]);
        Backend.User passenger = Trips.passenger("Pedro");
        String rollinId = Trips.trip(driver[0], passenger, false);
        // The trip is started and then ended, in that order, through the backend before the
        // history screen is opened.
        Backend.call("POST", Trips.C + "/rollin/start", Backend.json("rollin_id", rollinId), driver[0]);
        Backend.call("POST", Trips.C + "/rollin/end", Backend.json("rollin_id", rollinId), driver[0]);

        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_more);
        Nav.idle(500);
        main.findViewById(R.id.frg_help_payments).performClick();
        Nav.idle(300);
        RecyclerView list = main.findViewById(R.id.frg_rollin_list_recycler);
        // Exactly one row is expected: the single trip created above.
        Await.until(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() == 1);
        assertEquals(main.getString(R.string.payments),
                ((android.support.v7.widget.Toolbar) main.findViewById(R.id.main_toolbar)).getTitle().toString());
        // The message argument prints every text in the list when the assertion fails.
        assertTrue(Screen.texts(list).toString(), Screen.texts(list).stream().anyMatch(t -> t.startsWith("Comisión del viaje")));

        list.getChildAt(0).performClick();
        PaymentActivity detail = Nav.followNext();
        List<String> shown = Screen.texts(detail);
        assertTrue(shown.toString(), shown.stream().anyMatch(t -> t.startsWith("Comisión del viaje")));
        assertTrue(shown.toString(), shown.contains("Pendiente"));
        // The detail must show a reference made of "F" followed by six digits.
        assertTrue(shown.toString(), shown.stream().anyMatch(t -> t.matches("F\\d{6}")));
    }

    /**
     * Package-visible so other tests can reuse it. The bank-info arrow becoming visible is taken
     * as the sign that the account options have loaded.
     */
    static void openAccount(MainActivity main) {
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_my_account);
        Await.until(() -> main.findViewById(R.id.frg_accopt_img_right_bank_info) != null
                && main.findViewById(R.id.frg_accopt_img_right_bank_info).getVisibility() == View.VISIBLE);
    }

    /**
     * Fills all three fields, then taps save and idles briefly; callers make their own assertions
     * or waits afterwards.
     */
    private static void fillPassword(MainActivity main, String current, String next, String again) {
        ((EditText) main.findViewById(R.id.frg_chgpass_tie_current_pass)).setText(current);
        ((EditText) main.findViewById(R.id.frg_chgpass_tie_new_pass)).setText(next);
        ((EditText) main.findViewById(R.id.frg_chgpass_tie_new_pass_again)).setText(again);
        main.findViewById(R.id.frg_chgpass_btn_save).performClick();
        Nav.idle(100);
    }

    /** Taps "add card", types the card on the card screen and returns its result to the app. */
    private static void addCard(MainActivity main, View page, String number, String expiry) {
        page.findViewById(R.id.frg_bank_btn_add_card).performClick();
        // Reading the intent for result also consumes it, so each addCard call sees only its own
        // request.
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(CardEditActivity.class.getName(), started.getComponent().getClassName());
        // The card editor is not run by the app under test; it is built by hand from the captured
        // intent and taken through its lifecycle.
        CardEditActivity editor = Robolectric.buildActivity(CardEditActivity.class, started).setup().get();
        // The editor's fields are reached by position: number, holder name, expiry and code, with
        // the submit control at index 4. A change in that layout's child order breaks these
        // lookups.
        ViewGroup form = (ViewGroup) ((ViewGroup) editor.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText(number);
        ((EditText) form.getChildAt(1)).setText("RAMIRO PRUEBA");
        ((EditText) form.getChildAt(2)).setText(expiry);
        ((EditText) form.getChildAt(3)).setText("123");
        form.getChildAt(4).performClick();
        // The editor returns RESULT_OK even for the bad number, so the refusal seen at the
        // invalid-card step comes from the app after it receives the result.
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // Hands the editor's result intent back to the main activity as the answer to the request
        // it started.
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
    }

    private static <T extends Fragment> T page(TabPaymentInfo tabs, Class<T> type) {
        // Returns the first child fragment of the requested type that already has a view, and null
        // otherwise, which callers treat as "not ready yet".
        for (Fragment f : tabs.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.getView() != null) {
                return type.cast(f);
            }
        }
        return null;
    }
}
