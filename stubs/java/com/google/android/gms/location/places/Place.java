// Stand-in for the old Places API's Place (not served): a place known only by the name the user typed.
package com.google.android.gms.location.places;

/**
 * No geocoding happens here: the address is the typed name as well.
 */
public class Place {
    private final CharSequence name;
    private final CharSequence address;

    public Place(CharSequence name, CharSequence address) {
        this.name = name;
        this.address = address;
    }

    public CharSequence getName() {
        return name;
    }

    public CharSequence getAddress() {
        return address;
    }
}
