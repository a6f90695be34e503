package com.evmevia.rollin.models;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestGroup {
    public String created_at;
    public Attachment image;
    public String cityFromId;
    public String cityToId;
    public String cityFromName;
    public String cityToName;
    public int request_pending_count;

    /**
     * Only the two city ids are sent. The names, image and count are not included. Without a group
     * (the demands overview) nothing is sent, so every pending request is listed.
     */
    public static JSONObject createPendingRequest(RequestGroup requestGroup) {
        JSONObject result = new JSONObject();
        if (requestGroup == null) return result;
        try {
            result.put("city_from", requestGroup.cityFromId);
            result.put("city_to", requestGroup.cityToId);
        } catch (JSONException e) {
            throw new RuntimeException("Error when creating change status request");
        }
        return result;
    }

    /**
     * Two groups are equal when both city ids match, and all other fields are ignored. A null id
     * on this object throws NullPointerException.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RequestGroup that = (RequestGroup) o;

        if (!cityToId.equals(that.cityToId)) return false;
        return cityFromId.equals(that.cityFromId);

    }

    @Override
    public int hashCode() {
        // Uses the same two ids as equals, so groups hash consistently in sets and maps.
        int result = cityToId.hashCode();
        result = 31 * result + cityFromId.hashCode();
        return result;
    }
}
