package com.evmevia.rollin.utils.card;

/**
 * Outcome of RegexCardValidator.isValid: whether the number is valid and, when known, its issuer.
 */
public class CardValidationResult {

    private final boolean valid;
    private final CardCompany cardType;

    CardValidationResult(boolean valid, CardCompany cardType) {
        this.valid = valid;
        this.cardType = cardType;
    }

    public boolean isValid() {
        return valid;
    }

    /**
     * The issuer, or null when the number belongs to none of the known issuers.
     */
    public CardCompany getCardType() {
        return cardType;
    }
}
