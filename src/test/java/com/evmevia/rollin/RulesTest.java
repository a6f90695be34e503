/*
 * Checks helper rules directly, without starting an activity: RegexCardValidator's card checks and
 * issuer names, RequestUtils' query strings and error responses, and CustomTimePickerDialog's
 * minute rounding. Each test calls static methods and compares their results with fixed expected
 * values.
 */
package com.evmevia.rollin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evmevia.rollin.utils.CustomTimePickerDialog;
import com.evmevia.rollin.utils.RequestUtils;
import com.evmevia.rollin.utils.card.CardValidationResult;
import com.evmevia.rollin.utils.card.RegexCardValidator;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that the jobs rest on: card numbers by brand, request helpers, rounded minutes. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void cardNumbersAreCheckedAndNamedByTheirIssuer() {
        // Spaces and dashes inside a number are accepted, and each number must map to the issuer
        // name given.
        assertIssuer("VISA", "4111 1111 1111 1111");
        assertIssuer("MASTER", "5555-5555-5555-4444");
        assertIssuer("AMEX", "378282246310005");
        assertIssuer("Diners", "30569309025904");
        // A wrong check digit, a known issuer's wrong length, and letters are refused.
        assertFalse(RegexCardValidator.isValid("4111111111111112").isValid());
        // The AMEX number above with one digit dropped: right prefix, wrong length.
        assertFalse(RegexCardValidator.isValid("37828224631000").isValid());
        assertFalse(RegexCardValidator.isValid("4111abcd11111111").isValid());
    }

    /**
     * Asserts validity first (with the number as failure message), then the issuer name of the
     * detected card type.
     */
    private static void assertIssuer(String issuer, String number) {
        CardValidationResult result = RegexCardValidator.isValid(number);
        assertTrue(number, result.isValid());
        assertEquals(issuer, result.getCardType().getIssuerName());
    }

    @Test
    public void requestsGetEncodedQueriesAndFailuresTheCodesTheAppHandles() throws Exception {
        JSONObject params = new JSONObject().put("city", "Bogotá D.C.").put("page", 2).put("event_id", JSONObject.NULL);
        // The expected string requires the null event_id to be left out, "á" percent-encoded as
        // UTF-8, the space written as "+", and keys in insertion order.
        assertEquals("?city=Bogot%C3%A1+D.C.&page=2", RequestUtils.getQueryString(params));
        // An empty object gives an empty string, with no "?".
        assertEquals("", RequestUtils.getQueryString(new JSONObject()));

        // Status 401 must map to an error response coded UNAUTHENTICATED; status 500 must get some
        // other code.
        JSONObject unauthenticated = RequestUtils.createFailedResponse(401);
        assertTrue(unauthenticated.getBoolean("error"));
        assertEquals("UNAUTHENTICATED", unauthenticated.getString("code"));
        assertEquals("INTERRUPTED", RequestUtils.createInterruptedResponse().getString("code"));
        assertTrue(RequestUtils.createResponseFromException(new java.io.IOException()).getBoolean("error"));
        assertFalse("UNAUTHENTICATED".equals(RequestUtils.createFailedResponse(500).getString("code")));
    }

    @Test
    public void minutesRoundToTheQuarterAndWrapPastTheHour() {
        // Expected values follow nearest-quarter rounding after wrapping past 60: 37 gives 30, 70
        // wraps to 10 and gives 15, 89 wraps to 29 and gives 30.
        assertEquals(30, CustomTimePickerDialog.getRoundedMinute(37));
        assertEquals(15, CustomTimePickerDialog.getRoundedMinute(70));
        assertEquals(30, CustomTimePickerDialog.getRoundedMinute(89));
    }
}
