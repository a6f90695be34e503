package com.evmevia.rollin.interfaces;

import com.evmevia.rollin.models.RequestModel;

/**
 * Receives the RequestModel that was clicked.
 */
public interface RequestClickListener {

    void onRequestClick(RequestModel requestModel);

}
