/*
 * Success callback that delivers a list of Advertising items.
 */
package com.evmevia.rollin.interfaces;

import com.evmevia.rollin.models.Advertising;

import java.util.List;

public interface AdvertisingRollinResponse extends RollinResponse {

    void successResponse(List<Advertising> advertisings);

}
