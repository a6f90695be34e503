package com.evmevia.rollin.interfaces;

import com.evmevia.rollin.models.RequestGroup;

/**
 * Receives the RequestGroup that was clicked.
 */
public interface RequestGroupClickListener {

    void onRequestGroupClick(RequestGroup requestGroup);

}
