package com.evmevia.rollin.interfaces;

import android.location.Address;

import java.util.List;

/**
 * Receives the list of Address results for a location lookup.
 */
public interface LocationNameListener {
    void onResponse(List<Address> addressList);
}
