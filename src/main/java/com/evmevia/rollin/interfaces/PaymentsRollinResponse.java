package com.evmevia.rollin.interfaces;

import com.evmevia.rollin.models.Payment;

import java.util.List;

/**
 * Success callback carrying a list of Payment objects.
 */
public interface PaymentsRollinResponse extends RollinResponse {

    void successResponse(List<Payment> payments);

}
