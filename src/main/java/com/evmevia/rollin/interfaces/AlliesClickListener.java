/*
 * Receives the Advertising item the user clicked.
 */
package com.evmevia.rollin.interfaces;

import com.evmevia.rollin.models.Advertising;

public interface AlliesClickListener {
    void onAlliesClick(Advertising advertising);
}
