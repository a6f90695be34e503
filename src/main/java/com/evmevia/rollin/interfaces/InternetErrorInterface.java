package com.evmevia.rollin.interfaces;

/**
 * Receives an error message plus an accompanying object when a request fails.
 */
public interface InternetErrorInterface {
    void responseError(String error, Object object);
}
