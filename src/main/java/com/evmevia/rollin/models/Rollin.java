/*
 * Holds a rollin as read from JSON, with its cities, dates, seats, price, roller and route, and
 * builds the request bodies for creating, updating, searching and matching rollins and for sending
 * locations. Identity rests on id alone: equals and hashCode compare only id, so two copies with
 * different status or seats count as one in a set or list lookup. convertStatus maps the server
 * status codes to Spanish display labels.
 */
package com.evmevia.rollin.models;

import android.location.Location;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Rollin extends TimestampModel {

    @SerializedName("city_from_model")
    public City cityFrom;
    public String id;
    @SerializedName("city_to_model")
    public City cityTo;
    public String description;
    public String location_description;
    public int seat_count;
    @SerializedName("start_rollin")
    public String start;
    public String finish_date;
    public String status;
    public String status_description;
    public boolean paid;
    public int seat_left;
    public float price;
    public Track track;
    public Roller roller;
    public boolean is_private;
    public float earn;
    @SerializedName("city_route")
    public CityRoute cityRoute;
    public int request_received_count;
    public Event event;
    public String rollin_date;
    public int invitation_sent_count;
    public boolean allow_intermediate_cities;
    public boolean selected;
    @SerializedName("can_finish")
    public boolean canFinish;

    /**
     * Starts false unless the parsed data or the caller sets it.
     */
    public boolean mine = false;

    @SerializedName("seat_status")
    public String seatStatus;
    @SerializedName("seat_created_at")
    public String seatCreatedAt;

    //<editor-fold desc="Request">
    public static JSONObject createStoreRequest(String description,
                                                String locationDescription,
                                                String cityFromId,
                                                String cityToId,
                                                String eventId,
                                                int finishDateMinutes,
                                                String rollinDate,
                                                int seatCount,
                                                boolean allowIntermediateCities,
                                                boolean isPrivate,
                                                String cityRouteId,
                                                Integer earn,
                                                String roomId) {
        // Builds the body for creating a rollin. Cities, finish_date, rollin_date, seat_count,
        // both flags and city_route_id are put directly; description, location description,
        // event_id, room_id and earn only when not null.
        JSONObject jsonObject = new JSONObject();
        try {
            ModelUtils.put(jsonObject, "description", description);
            ModelUtils.put(jsonObject, "location_description", locationDescription);
            // The two city ids skip the null check, yet a null one still drops its key, as
            // org.json removes keys put with null.
            jsonObject.put("city_from", cityFromId);
            jsonObject.put("city_to", cityToId);
            ModelUtils.put(jsonObject, "event_id", eventId);
            // finishDateMinutes is sent as an int under finish_date, with no conversion to a date.
            jsonObject.put("finish_date", finishDateMinutes);
            jsonObject.put("rollin_date", rollinDate);
            jsonObject.put("seat_count", seatCount);
            jsonObject.put("allow_intermediate_cities", allowIntermediateCities);
            jsonObject.put("is_private", isPrivate);
            jsonObject.put("city_route_id", cityRouteId);
            ModelUtils.put(jsonObject, "room_id", roomId);
            // earn is turned into a string before the null check, so 15000 is sent as "15000" and
            // a null earn leaves the key out.
            ModelUtils.put(jsonObject, "earn", earn == null ? null : earn.toString());

            return jsonObject;
        } catch (JSONException ex) {
            throw new RuntimeException("Error when converting rolli store parameter to json");
        }
    }

    /**
     * Builds the body for editing a rollin; only description and location_description are
     * optional, while is_private and seat_count are always sent.
     */
    public static JSONObject createUpdateRequest(String rollinId,
                                                 String description,
                                                 String locationDescription,
                                                 boolean isPrivate,
                                                 int seatCount) {
        JSONObject jsonObject = new JSONObject();
        try {
            // rollin_id names the rollin to change and is put without the null check.
            jsonObject.put("rollin_id", rollinId);
            ModelUtils.put(jsonObject, "description", description);
            ModelUtils.put(jsonObject, "location_description", locationDescription);
            jsonObject.put("is_private", isPrivate);
            jsonObject.put("seat_count", seatCount);

            return jsonObject;
        } catch (JSONException ex) {
            throw new RuntimeException("Error when converting rolli update parameter to json");
        }
    }

    /**
     * Both keys are put directly, so a null filter or role drops that key.
     */
    public static JSONObject createOwnSearchRequest(String filter, String role) {
        JSONObject result = new JSONObject();

        try {
            result.put("filter", filter);
            result.put("role", role);
        } catch (JSONException e) {
            throw new RuntimeException("Error when converting rolli search parameter to json");
        }

        return result;
    }

    /**
     * Search filters: cities, dates and event are optional, while seat_count,
     * allow_intermediate_cities, page and matching are always present.
     */
    public static JSONObject createSearchRequest(String cityFrom,
                                                 String cityTo,
                                                 int seatCount,
                                                 boolean allowIntermediateCities,
                                                 String initialDate,
                                                 String lastDate,
                                                 String event,
                                                 boolean matching,
                                                 int page) {
        JSONObject result = new JSONObject();

        try {
            ModelUtils.put(result, "city_from", cityFrom);
            ModelUtils.put(result, "city_to", cityTo);
            result.put("seat_count", seatCount);
            result.put("allow_intermediate_cities", allowIntermediateCities);
            // page is sent as given, with no default or range check.
            result.put("page", page);
            ModelUtils.put(result, "date_from", initialDate);
            ModelUtils.put(result, "date_to", lastDate);
            ModelUtils.put(result, "event_id", event);
            result.put("matching", matching);
        } catch (JSONException e) {
            throw new RuntimeException("Error when converting rolli search parameter to json");
        }

        return result;
    }

    /**
     * Same body as createSearchRequest without event_id; the parameter order differs, with
     * matching before allowIntermediateCities.
     */
    public static JSONObject createMatchingRequest(String cityFrom,
                                                   String cityTo,
                                                   int seatCount,
                                                   String initialDate,
                                                   String lastDate,
                                                   boolean matching,
                                                   boolean allowIntermediateCities,
                                                   int page) {
        JSONObject result = new JSONObject();

        try {
            ModelUtils.put(result, "city_from", cityFrom);
            ModelUtils.put(result, "city_to", cityTo);
            result.put("seat_count", seatCount);
            result.put("page", page);
            ModelUtils.put(result, "date_from", initialDate);
            ModelUtils.put(result, "date_to", lastDate);
            result.put("matching", matching);
            result.put("allow_intermediate_cities", allowIntermediateCities);
        } catch (JSONException e) {
            throw new RuntimeException("Error when converting rolli search parameter to json");
        }

        return result;
    }

    /**
     * Sends one position as lon and lat doubles; location must not be null.
     */
    public static JSONObject createSendLocationRequest(String rollinId, Location location) {
        JSONObject result = new JSONObject();
        try {
            result.put("rollin_id", rollinId);
            result.put("lon", location.getLongitude());
            result.put("lat", location.getLatitude());
        } catch (JSONException e) {
            throw new RuntimeException("Error when converting send location parameters to json");
        }

        return result;
    }

    /**
     * Batched form of the one above: each NotSendLocation becomes {lat, lon, created_at} in the
     * locations array, in list order. An empty list sends an empty array; a null list or an item
     * with a null location throws NullPointerException.
     */
    public static JSONObject createSendLocationRequest(String rollinId, List<NotSendLocation> array) {
        JSONObject result = new JSONObject();
        try {
            result.put("rollin_id", rollinId);

            JSONArray locations = new JSONArray();
            for (NotSendLocation item : array) {
                JSONObject jo = new JSONObject();
                jo.put("lat", item.location.getLatitude());
                jo.put("lon", item.location.getLongitude());
                // created_at is the time stored with each point, so the batch keeps every point's
                // own time rather than the send time.
                jo.put("created_at", item.createdAt);
                locations.put(jo);
            }

            result.put("locations", locations);

        } catch (JSONException e) {
            throw new RuntimeException("Error when converting send location parameters to json");
        }

        return result;
    }
    //</editor-fold>

    @Override
    public boolean equals(Object o) {
        // Two rollins are equal only when both share a non-null id; a rollin with a null id equals
        // nothing but itself.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Rollin rollin = (Rollin) o;

        return id != null && id.equals(rollin.id);

    }

    @Override
    public int hashCode() {
        // Matches equals: the id's hash, or 0 when id is null, which stays consistent since
        // null-id rollins only equal themselves.
        return id != null ? id.hashCode() : 0;
    }

    /**
     * Maps a status code to its Spanish label, so "PROGRESS" gives "En progreso"; any other code
     * gives "No definido", and a null status throws NullPointerException from the switch.
     */
    public static String convertStatus(String status) {

        switch (status) {
            case "CREATED":
                return "Activo";
            case "PREPARED":
                return "Esperando pasajeros";
            case "PROGRESS":
                return "En progreso";
            case "CANCELED":
                return "Cancelado";
            case "FINISHED":
                return "Finalizado";
            case "INTERRUPTED":
                return "Interrumpido";
            default:
                return "No definido";
        }
    }
}
