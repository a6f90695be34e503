package com.evmevia.rollin.support;

import static com.evmevia.rollin.support.Backend.call;
import static com.evmevia.rollin.support.Backend.json;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Preconditions on the stand-in for the trip jobs: a complete driver, a passenger, a trip about to leave. */
public final class Trips {

    public static final String S = "https://service.example/api";
    public static final String C = "https://carpool.example/api";

    private Trips() { }

    /** Identity data that publishing and joining need. */
    public static void completePassenger(Backend.User user) {
        call("POST", S + "/user/profile/edit", json("document", "10203040", "birth_date", "1990-05-04"), user);
    }

    /** Everything a driver's profile needs: identity, vehicle with photo and documents, bank account. */
    public static void completeDriver(Backend.User user) {
        completePassenger(user);
        call("POST", S + "/roller/vehicle/update", json("brand", "Chevrolet", "reference", "Sail", "model", "2018",
                "fuel_type", "GASOLINE"), user);
        Backend.upload(S + "/roller/vehicle/uploadPhoto", user, "photo_1_image");
        Backend.upload(S + "/roller/document/upload", user, "driver_license", "property_card", "soat_card", "mecanica");
        call("POST", S + "/roller/account/update", json("bank_id", "1", "bank_number", "12345678",
                "account_type", "SAVING"), user);
    }

    /**
     * The driver publishes Bogotá - Medellín with seats closing an hour before leaving; the passenger
     * asks for a seat and the driver accepts. A prepared trip leaves in an hour (seats close a few
     * seconds from now: this returns once it is PREPARED), another a day later. Returns its id.
     */
    public static String trip(Backend.User driver, Backend.User passenger, boolean prepared) {
        long closeAt = System.currentTimeMillis() + (prepared ? 3000 : 86_400_000L);
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(closeAt + 3_600_000));
        call("POST", C + "/rollin/store", json("city_from", "1", "city_to", "2", "rollin_date", date,
                "finish_date", "1", "seat_count", "2", "description", "Salgo del parque"), driver);
        JSONArray mine = call("GET", C + "/rollin/myRollins", null, driver).optJSONArray("results");
        String rollinId = mine.optJSONObject(mine.length() - 1).optString("id");
        call("POST", S + "/user/sendRequest", json("rollin_id", rollinId, "seat_count", "1"), passenger);
        JSONObject request = call("POST", S + "/roller/request/pending", json("rollin_id", rollinId), driver)
                .optJSONArray("results").optJSONObject(0);
        call("POST", S + "/roller/request/changeStatus", json("request_id", request.optString("id"),
                "status", "ACCEPTED"), driver);
        try {
            Thread.sleep(prepared ? Math.max(0, closeAt - System.currentTimeMillis() + 1200) : 0);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return rollinId;
    }
}
