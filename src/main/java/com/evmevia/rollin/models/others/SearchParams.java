/*
 * Holds the room search form and keeps it across launches in the default SharedPreferences under
 * search_* keys, with the two cities stored as Gson JSON. save writes every field, and load reads
 * them back through the eight-argument constructor. equals and hashCode cover all eight fields, so
 * a copy from makeCopy compares equal to its source until either one is changed. Two static
 * helpers keep a separate smart_sort flag in the same preferences.
 */
package com.evmevia.rollin.models.others;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.evmevia.rollin.models.SimpleCity;
import com.google.gson.Gson;

/**
 * Contains parameters for search room
 */
public class SearchParams {

    /**
     * Null until a city is chosen; round-trips through Gson in save and load.
     */
    private SimpleCity cityFrom;
    private SimpleCity cityTo;
    private int seat_count;
    private boolean allowIntermediateCities;
    private String dateFrom;
    private String dateTo;
    /**
     * Room.createSearchRequest leaves out event_id when this is "-1" or null.
     */
    private String eventId;
    private String eventName;

    /**
     * Leaves eventName null; only the eight-argument form sets it.
     */
    public SearchParams(SimpleCity cityFrom, SimpleCity cityTo, int seat_count, boolean allowIntermediateCities, String dateFrom, String dateTo, String eventId) {
        this.cityFrom = cityFrom;
        this.cityTo = cityTo;
        this.seat_count = seat_count;
        this.allowIntermediateCities = allowIntermediateCities;
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
        this.eventId = eventId;
    }

    public SearchParams(SimpleCity cityFrom, SimpleCity cityTo, int seat_count, boolean allowIntermediateCities, String dateFrom, String dateTo, String eventId, String eventName) {
        this.cityFrom = cityFrom;
        this.cityTo = cityTo;
        this.seat_count = seat_count;
        this.allowIntermediateCities = allowIntermediateCities;
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
        this.eventId = eventId;
        this.eventName = eventName;
    }

    public SearchParams() {
        // Empty dates and no event (-1) by default
        cityFrom = null;
        cityTo = null;
        seat_count = 1;
        allowIntermediateCities = false;
        dateFrom = "";
        dateTo = "";
        eventId = "-1";
        eventName = "";
    }

    /**
     * Missing keys give null cities, one seat and no intermediate cities, but null dates, event id
     * and event name rather than the "" and "-1" of the no-argument constructor, so a first load
     * does not equal new SearchParams(). Gson returns null for a null string, which is how a
     * never-saved city comes back as null.
     */
    public static SearchParams load(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String cityFrom = preferences.getString("search_city_from", null);
        String cityTo = preferences.getString("search_city_to", null);
        Gson gson = new Gson();
        return new SearchParams(
                gson.fromJson(cityFrom, SimpleCity.class),
                gson.fromJson(cityTo, SimpleCity.class),
                preferences.getInt("search_seat_count", 1),
                preferences.getBoolean("search_allow_intermediate_cities", false),
                preferences.getString("search_date_from", null),
                preferences.getString("search_date_to", null),
                preferences.getString("search_event_id", null),
                preferences.getString("search_event_name", null)
        );
    }

    /**
     * Gson writes a null city as the text "null", which load turns back into null. commit writes
     * synchronously before returning, so a load straight after sees these values.
     */
    public void save(Context context) {
        Gson gson = new Gson();
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString("search_city_from", gson.toJson(cityFrom))
                .putString("search_city_to", gson.toJson(cityTo))
                .putInt("search_seat_count", seat_count)
                .putBoolean("search_allow_intermediate_cities", allowIntermediateCities)
                .putString("search_date_from", dateFrom)
                .putString("search_date_to", dateTo)
                .putString("search_event_id", eventId)
                .putString("search_event_name", eventName)
                .commit();
    }

    /**
     * Compares all eight fields with null-safe checks, so two nulls match but null and "" do not.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SearchParams that = (SearchParams) o;

        if (seat_count != that.seat_count) return false;
        if (allowIntermediateCities != that.allowIntermediateCities) return false;
        if (cityFrom != null ? !cityFrom.equals(that.cityFrom) : that.cityFrom != null)
            return false;
        if (cityTo != null ? !cityTo.equals(that.cityTo) : that.cityTo != null) return false;
        if (dateFrom != null ? !dateFrom.equals(that.dateFrom) : that.dateFrom != null)
            return false;
        if (dateTo != null ? !dateTo.equals(that.dateTo) : that.dateTo != null) return false;
        if (eventId != null ? !eventId.equals(that.eventId) : that.eventId != null) return false;
        return eventName != null ? eventName.equals(that.eventName) : that.eventName == null;

    }

    /**
     * Folds the fields in equals order with factor 31. For example, all references null with one
     * seat and false gives 1, then 31, 961, 29791, 923521 and finally 28629151.
     */
    @Override
    public int hashCode() {
        int result = cityFrom != null ? cityFrom.hashCode() : 0;
        result = 31 * result + (cityTo != null ? cityTo.hashCode() : 0);
        result = 31 * result + seat_count;
        result = 31 * result + (allowIntermediateCities ? 1 : 0);
        result = 31 * result + (dateFrom != null ? dateFrom.hashCode() : 0);
        result = 31 * result + (dateTo != null ? dateTo.hashCode() : 0);
        result = 31 * result + (eventId != null ? eventId.hashCode() : 0);
        result = 31 * result + (eventName != null ? eventName.hashCode() : 0);
        return result;
    }

    public boolean isValid() {
        return true;
    }

    /**
     * A null context returns false without reading preferences; an unset flag also reads as false.
     */
    public static boolean smartSortIsEnable(Context context) {
        if (context == null)
            return false;
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("smart_sort", false);
    }

    /**
     * Writes synchronously with commit into the same default preferences as the search fields.
     */
    public static void smartSortEnable(Context context, boolean val) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean("smart_sort", val)
                .commit();
    }

    public SimpleCity getCityFrom() {
        return cityFrom;
    }

    public void setCityFrom(SimpleCity cityFrom) {
        this.cityFrom = cityFrom;
    }

    public SimpleCity getCityTo() {
        return cityTo;
    }

    public void setCityTo(SimpleCity cityTo) {
        this.cityTo = cityTo;
    }

    public int getSeatCount() {
        return seat_count;
    }

    /**
     * No range check; load falls back to 1 when nothing is stored.
     */
    public void setSeatCount(int seat_count) {
        this.seat_count = seat_count;
    }

    public boolean allowIntermediateCities() {
        return allowIntermediateCities;
    }

    public void setAllowIntermediateCities(boolean allowIntermediateCities) {
        this.allowIntermediateCities = allowIntermediateCities;
    }

    public String getDateFrom() {
        return dateFrom;
    }

    public void setDateFrom(String dateFrom) {
        this.dateFrom = dateFrom;
    }

    public String getDateTo() {
        return dateTo;
    }

    public void setDateTo(String dateTo) {
        this.dateTo = dateTo;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    /**
     * Passes the same SimpleCity references, so the copy shares its cities with the original;
     * setting a new city on one does not affect the other.
     */
    public SearchParams makeCopy() {
        return new SearchParams(cityFrom, cityTo, seat_count, allowIntermediateCities, dateFrom, dateTo, eventId, eventName);
    }
}
