/*
 * Single-field holder for a confirmation code string, with no behaviour.
 */
package com.evmevia.rollin.models.others;

public class ConfirmationCode {
    public String code;
}
