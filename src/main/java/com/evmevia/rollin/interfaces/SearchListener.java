package com.evmevia.rollin.interfaces;

import com.evmevia.rollin.models.others.SearchParams;

/**
 * Runs a search with SearchParams and turns sorting on or off.
 */
public interface SearchListener {
    void search(SearchParams params);

    void enableSort();

    void disableSort();
}
