package com.evmevia.rollin.utils.card;

import java.util.regex.Pattern;

/**
 * Card issuers recognised by their number. The issuer name is the className the server and the
 * franchise images use.
 */
public enum CardCompany {

    VISA("VISA", "^4", "^4\\d{12}(\\d{3}){0,2}$"),
    MASTER("MASTER", "^(5[1-5]|222[1-9]|22[3-9]|2[3-6]|27[01]|2720)",
            "^(5[1-5]\\d{4}|222[1-9]\\d{2}|22[3-9]\\d{3}|2[3-6]\\d{4}|27[01]\\d{3}|2720\\d{2})\\d{10}$"),
    AMEX("AMEX", "^3[47]", "^3[47]\\d{13}$"),
    DINERS("Diners", "^3(0[0-5]|095|[689])", "^3(0[0-5]\\d{11}|095\\d{10}|[689]\\d{12}|6\\d{14,17})$");

    private final String issuerName;
    // Leading digits that identify the issuer.
    private final Pattern prefix;
    // The whole number, with the issuer's lengths.
    private final Pattern number;

    CardCompany(String issuerName, String prefix, String number) {
        this.issuerName = issuerName;
        this.prefix = Pattern.compile(prefix);
        this.number = Pattern.compile(number);
    }

    public String getIssuerName() {
        return issuerName;
    }

    boolean hasPrefixOf(String cardNumber) {
        return prefix.matcher(cardNumber).find();
    }

    boolean matches(String cardNumber) {
        return number.matcher(cardNumber).matches();
    }

    /**
     * The issuer whose leading digits the number has, or null for an unknown issuer.
     */
    static CardCompany fromNumber(String cardNumber) {
        for (CardCompany company : values()) {
            if (company.hasPrefixOf(cardNumber)) {
                return company;
            }
        }
        return null;
    }
}
