/*
 * Strips separators, rejects anything but 12 to 19 digits, then requires the Luhn sum and, when
 * CardCompany recognises the leading digits, that issuer's full pattern. The issuer is reported
 * even when the number fails.
 */
package com.evmevia.rollin.utils.card;

/**
 * Validates a card number: digits only (spaces and dashes are ignored), the Luhn checksum, and,
 * for a known issuer, the issuer's number pattern and length.
 */
public class RegexCardValidator {

    private static final int MIN_LENGTH = 12;
    private static final int MAX_LENGTH = 19;

    public static CardValidationResult isValid(String cardNumber) {
        if (cardNumber == null) {
            return new CardValidationResult(false, null);
        }
        String number = cardNumber.replaceAll("[\\s-]", "");
        if (!number.matches("\\d{" + MIN_LENGTH + "," + MAX_LENGTH + "}")) {
            return new CardValidationResult(false, null);
        }

        CardCompany company = CardCompany.fromNumber(number);
        // With an unknown issuer only Luhn is checked, so any 12 to 19 digit number with a good
        // checksum passes.
        boolean valid = luhn(number) && (company == null || company.matches(number));
        return new CardValidationResult(valid, company);
    }

    private static boolean luhn(String number) {
        int sum = 0;
        boolean doubleDigit = false;
        for (int i = number.length() - 1; i >= 0; i--) {
            int digit = number.charAt(i) - '0';
            if (doubleDigit) {
                digit *= 2;
                if (digit > 9) {
                    // Subtracting 9 adds the two digits of the doubled value: a 7 doubles to 14
                    // and counts as 5.
                    digit -= 9;
                }
            }
            sum += digit;
            doubleDigit = !doubleDigit;
        }
        return sum % 10 == 0;
    }
}
