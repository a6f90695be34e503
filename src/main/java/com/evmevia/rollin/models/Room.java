/*
 * Holds a shared trip offer as read from JSON, with Gson mapping the city_from_model,
 * city_to_model and count keys onto the annotated fields, and created_at/updated_at coming from
 * TimestampModel. Identity is the server id alone, so lists and sets treat two copies of a room as
 * one. The static builders turn form values into org.json request bodies for storing, searching,
 * matching and updating rooms, and wrap any JSONException in a RuntimeException.
 */
package com.evmevia.rollin.models;

import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

public class Room extends TimestampModel {

    public String id;
    public String description;
    @SerializedName("city_from_model")
    public City cityFrom;
    @SerializedName("city_to_model")
    public City cityTo;
    public String status;
    public String tentative_start;
    public String tentative_end;
    public int seat_count;
    public int seat_left;
    public boolean mine = false;
    public boolean same_car;
    public Event event;
    public boolean selected;
    public Rolli rolli;
    @SerializedName("invitations_received_count")
    public int invitationsReceivedCount;
    @SerializedName("requests_sent_count")
    public int requestsSentCount;

    /**
     * Compares only id, so two rooms whose ids are both null count as equal whatever their other
     * fields hold.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        Room room = (Room) obj;

        return (id != null) ? id.equals(room.id) : room.id == null;

    }

    /**
     * Matches equals by hashing id alone; a null id hashes to 0.
     */
    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    /**
     * Builds the store body with sameColor sent under same_car; event_id is left out when eventId
     * is null, "-1" or "null". For example, eventId "-1" with seatSelected 0 gives a body with
     * neither event_id nor seat_selected.
     */
    public static JSONObject createStoreRequest(String description, String cityFrom, String cityTo, String eventId, String tentativeStart, String tentativeEnd, int seatCount, boolean sameColor, String rollinId, int seatSelected) {
        JSONObject res = new JSONObject();
        try {
            res.put("description", description);
            res.put("city_from", cityFrom);
            res.put("city_to", cityTo);
            if (eventId != null && !eventId.equals("-1") && !eventId.equals("null")) {
                res.put("event_id", eventId);
            }
            res.put("tentative_start", tentativeStart);
            res.put("tentative_end", tentativeEnd);
            res.put("seat_count", seatCount);
            res.put("same_car", sameColor);
            ModelUtils.put(res, "rollin_id", rollinId);
            // Only a positive count is sent; 0 or less leaves seat_selected absent.
            if (seatSelected > 0)
                res.put("seat_selected", seatSelected);
        } catch (JSONException e) {
            throw new RuntimeException("Error when converting room store parameter to json");
        }
        return res;
    }

    /**
     * Builds a search body; event_id is skipped for null or "-1", the no-event value SearchParams
     * starts with, but unlike createStoreRequest the text "null" is passed through. seat_count,
     * page and matching are always present.
     */
    public static JSONObject createSearchRequest(String cityFrom, String cityTo, int seatCount, String dateFrom, String dateTo, String eventId, boolean matching, int page) {
        JSONObject res = new JSONObject();
        try {
            ModelUtils.put(res, "city_from", cityFrom);
            ModelUtils.put(res, "city_to", cityTo);
            res.put("seat_count", seatCount);
            res.put("page", page);
            ModelUtils.put(res, "date_from", dateFrom);
            ModelUtils.put(res, "date_to", dateTo);
            if (eventId != null && !eventId.equals("-1")) {
                res.put("event_id", eventId);
            }
            res.put("matching", matching);
        } catch (JSONException e) {
            throw new RuntimeException("Error when converting room search parameter to json");
        }
        return res;
    }

    /**
     * Same body as createSearchRequest except that no event_id key is ever written.
     */
    public static JSONObject createMatchingSearchRequest(String cityFrom, String cityTo, int seatCount, String dateFrom, String dateTo, boolean matching, int page) {
        JSONObject res = new JSONObject();
        try {
            ModelUtils.put(res, "city_from", cityFrom);
            ModelUtils.put(res, "city_to", cityTo);
            res.put("seat_count", seatCount);
            res.put("page", page);
            ModelUtils.put(res, "date_from", dateFrom);
            ModelUtils.put(res, "date_to", dateTo);
            res.put("matching", matching);
        } catch (JSONException e) {
            throw new RuntimeException("Error when converting room search parameter to json");
        }
        return res;
    }

    /**
     * Maps id to room_id and name to description; every key is always written.
     */
    public static JSONObject createUpdateRequest(String id, String name, boolean sameColor, int seatCount) {
        JSONObject res = new JSONObject();
        try {
            res.put("room_id", id);
            res.put("description", name);
            res.put("same_car", sameColor);
            res.put("seat_count", seatCount);
        } catch (JSONException e) {
            throw new RuntimeException("Error when converting room search parameter to json");
        }
        return res;
    }

}
