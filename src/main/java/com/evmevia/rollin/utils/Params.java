/*
 * Shared constants: the server base address with the API path under it, the CONTEXT_ codes 0 to 3
 * and the OPTION_ codes 1 to 5.
 */
package com.evmevia.rollin.utils;

public class Params {
    public static final String URL_BASE = "https://app.example/";
    /**
     * API routes build on URL_API.
     */
    public static final String URL_API = URL_BASE + "api/";

    public static final int CONTEXT_ACTIVES = 0;
    public static final int CONTEXT_HISTORIAL = 1;
    public static final int CONTEXT_RUNNING = 2;
    public static final int CONTEXT_HOME = 3;

    public static final int OPTION_FOR_PUBLIC_DRIVERS = 2;
    public static final int OPTION_FOR_PUBLIC_PASSENGERS = 1;
    public static final int OPTION_FOR_PASSENGERS_IN_ROLLIN = 3;
    public static final int OPTION_FOR_DRIVERS_IN_ROLLIN = 4;
    public static final int OPTION_FOR_CREATOR = 5;
}
