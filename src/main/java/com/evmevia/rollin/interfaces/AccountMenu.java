/*
 * Opens each account form, and inherits network error reporting.
 */
package com.evmevia.rollin.interfaces;

public interface AccountMenu extends InternetErrorInterface {
    void showEditPersonalInformationForm();

    void showPaymentInformationForm();

    void showActionChangePassword();

    void showEditVehicleInformationForm();
}
