/*
 * Hands the implementer a SearchParams object to use.
 */
package com.evmevia.rollin.interfaces;

import com.evmevia.rollin.models.others.SearchParams;

public interface AllowSearchParameters {
    void setParams(SearchParams params);
}
