/*
 * Single callback that asks the implementer to run a search.
 */
package com.evmevia.rollin.interfaces;

public interface AutoSearchListener {
    void autoSearch();
}
