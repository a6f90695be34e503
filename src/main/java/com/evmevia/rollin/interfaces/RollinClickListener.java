package com.evmevia.rollin.interfaces;

import com.evmevia.rollin.models.Rollin;

/**
 * Receives the Rollin that was clicked.
 */
public interface RollinClickListener {
    void onRollinClick(Rollin rollin);
}
