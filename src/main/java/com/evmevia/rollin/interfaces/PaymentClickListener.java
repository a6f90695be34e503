package com.evmevia.rollin.interfaces;

import com.evmevia.rollin.models.Payment;

/**
 * Receives the Payment that was clicked.
 */
public interface PaymentClickListener {
    void onPaymentClick(Payment payment);
}
