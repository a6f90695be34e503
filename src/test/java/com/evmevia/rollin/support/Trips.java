package com.evmevia.rollin.support;

import static com.evmevia.rollin.support.Backend.call;
import static com.evmevia.rollin.support.Backend.json;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

/**
 * Preconditions on the stand-in: complete passengers and drivers, rollins and rooms published
 * directly, a trip about to leave. Dates are "yyyy-MM-dd HH:mm:ss", as the stand-in takes them.
 */
public final class Trips {

    public static final String S = "https://service.example/api";
    public static final String C = "https://carpool.example/api";
    /** Routes of the stand-in's data (city ids), so that parallel tests rarely share one. */
    private static final int[][] ROUTES = {{1, 2}, {1, 3}, {1, 4}, {1, 5}, {1, 6}, {1, 8}, {1, 9}, {1, 11},
            {2, 10}, {2, 3}, {3, 7}, {5, 7}};
    private static final Random RANDOM = new Random();

    private Trips() { }

    /** Identity data that publishing and joining need (born 1990-05-10: RollinJobsTest reads the age shown). */
    public static void completePassenger(Backend.User user) {
        call("POST", S + "/user/profile/edit", json("document", "10203040", "birth_date", "1990-05-10"), user);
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

    /** Another user, registered, with the identity data a passenger needs. */
    public static Backend.User passenger(String name) {
        Backend.User user = Backend.register(name);
        completePassenger(user);
        return user;
    }

    /** Another user, registered, with a complete driver's profile. */
    public static Backend.User driver(String name) {
        Backend.User user = Backend.register(name);
        completeDriver(user);
        return user;
    }

    /** @return city ids {from, to} of a route the stand-in knows, picked at random. */
    public static int[] randomRoute() {
        return ROUTES[RANDOM.nextInt(ROUTES.length)];
    }

    /** What the user's "my rollins" tab reads (filter pending, progress or historial). */
    public static JSONObject posts(Backend.User user, String filter) {
        return call("GET", S + "/user/posts?filter=" + filter, null, user).optJSONObject("result");
    }

    /** Publishes a rollin as the driver with these fields, as the app's store call does; returns its id. */
    public static String publishRollin(Backend.User driver, Object... fields) {
        call("POST", C + "/rollin/store", json(fields), driver);
        JSONArray mine = posts(driver, "pending").optJSONArray("myRollins");
        return mine.optJSONObject(mine.length() - 1).optString("id");
    }

    /** Publishes a rollin on the route, seats closing when it leaves; returns its id. */
    public static String publishRollin(Backend.User driver, int from, int to, String date, int seats) {
        return publishRollin(driver, "city_from", String.valueOf(from), "city_to", String.valueOf(to),
                "rollin_date", date, "seat_count", seats, "finish_date", 0);
    }

    /** Publishes a room (a seat request) as the passenger. */
    public static void publishRoom(Backend.User passenger, int from, int to, String start, String end, int seats) {
        call("POST", S + "/room/store", json("city_from", String.valueOf(from), "city_to", String.valueOf(to),
                "tentative_start", start, "tentative_end", end, "seat_count", seats), passenger);
    }

    /** @return the first of the user's rollins still to travel, or null. */
    public static JSONObject myRollin(Backend.User user) {
        return posts(user, "pending").optJSONArray("myRollins").optJSONObject(0);
    }

    /** @return the first of the user's rooms still active, or null. */
    public static JSONObject myRoom(Backend.User user) {
        return posts(user, "pending").optJSONArray("myRooms").optJSONObject(0);
    }

    /** The day that many days from now, at the hour on the hour. */
    public static String date(int days, int hour) {
        return format(PublishForm.daysAhead(days, hour).getTime());
    }

    /** That many days from this moment. */
    public static String inDays(int days) {
        return format(new Date(System.currentTimeMillis() + days * 86_400_000L));
    }

    private static String format(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
    }

    /**
     * The driver publishes Bogotá - Medellín with seats closing an hour before leaving; the passenger
     * asks for a seat and the driver accepts. A prepared trip leaves in an hour (seats close a few
     * seconds from now: this returns once it is PREPARED), another a day later. Returns its id.
     */
    public static String trip(Backend.User driver, Backend.User passenger, boolean prepared) {
        long closeAt = System.currentTimeMillis() + (prepared ? 3000 : 86_400_000L);
        String rollinId = publishRollin(driver, "city_from", "1", "city_to", "2", "rollin_date",
                format(new Date(closeAt + 3_600_000)), "finish_date", "1", "seat_count", "2",
                "description", "Salgo del parque");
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
