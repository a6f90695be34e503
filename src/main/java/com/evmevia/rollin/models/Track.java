/*
 * Holds a single string value named cur, with no behaviour.
 */
package com.evmevia.rollin.models;

public class Track {

    public String cur;
}
