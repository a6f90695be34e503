package com.evmevia.rollin.interfaces;

import com.evmevia.rollin.models.RequestModel;

/**
 * Actions on a RequestModel: accepting, rejecting or cancelling it.
 */
public interface RequestActionListener {

    void accept(RequestModel requestModel);

    void reject(RequestModel requestModel);

    void cancel(RequestModel requestModel);
}
