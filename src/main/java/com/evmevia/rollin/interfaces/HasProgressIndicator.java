package com.evmevia.rollin.interfaces;

/**
 * Shows and hides a loading bar; TabPaymentInfo brackets its profile request with these calls.
 */
public interface HasProgressIndicator {
    void showLoadingBar();

    void hideLoadingBar();
}
