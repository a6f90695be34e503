package com.evmevia.rollin.interfaces;

/**
 * Same signature as Future.cancel; TabPaymentInfo calls it with true on stop.
 */
public interface Cancelable {
    boolean cancel(boolean mayInterruptIfRunning);
}
