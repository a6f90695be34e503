package com.evmevia.rollin.interfaces;

import com.evmevia.rollin.models.Rollin;

/**
 * Notified with the Rollin whose state changed.
 */
public interface OnRollinStateChangedListener {
    void OnRollinStateChanged(Rollin rollin);
}
