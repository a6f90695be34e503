package com.evmevia.rollin.interfaces;

import com.evmevia.rollin.models.others.Item;

import java.util.List;

/**
 * Success callback carrying a list of Item objects.
 */
public interface ItemListRollinResponse extends RollinResponse {
    void successResponse(List<Item> items);
}
