package com.evmevia.rollin.models;

/**
 * Gson model of a city as returned by the city searches. The coordinates are kept as the raw
 * server string "lat,lng".
 */
public class SimpleCity {

    public String id;
    public String full_name;
    public String coordinates;
    /**
     * 1 when the city has an active route, 0 otherwise.
     */
    public int working;

    /**
     * Compares all fields, nulls included, so cities reloaded through Gson equal the originals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SimpleCity that = (SimpleCity) o;

        if (working != that.working) return false;
        if (id != null ? !id.equals(that.id) : that.id != null) return false;
        if (full_name != null ? !full_name.equals(that.full_name) : that.full_name != null)
            return false;
        return coordinates != null ? coordinates.equals(that.coordinates) : that.coordinates == null;
    }

    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (full_name != null ? full_name.hashCode() : 0);
        result = 31 * result + (coordinates != null ? coordinates.hashCode() : 0);
        result = 31 * result + working;
        return result;
    }

    /**
     * The autocomplete fields show this text when a city is picked from the popup.
     */
    @Override
    public String toString() {
        return full_name;
    }
}
