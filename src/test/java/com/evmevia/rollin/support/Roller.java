package com.evmevia.rollin.support;

import org.json.JSONObject;

import java.util.Random;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Preconditions for drivers on the stand-in: a complete roller profile (document, birth date,
 * vehicle with photo, the four documents, bank account), and rollins or rooms published directly.
 */
public final class Roller {

    private static final String S = "https://service.example/api";
    private static final String C = "https://carpool.example/api";
    private static final OkHttpClient HTTP = new OkHttpClient();
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0};
    /** Routes of the stand-in's data (city ids), so that parallel tests rarely share one. */
    private static final int[][] ROUTES = {{1, 2}, {1, 3}, {1, 4}, {1, 5}, {1, 6}, {1, 8}, {1, 9}, {1, 11},
            {2, 10}, {2, 3}, {3, 7}, {5, 7}};
    private static final Random RANDOM = new Random();

    private Roller() { }

    /** @return city ids {from, to} of a route the stand-in knows, picked at random. */
    public static int[] randomRoute() {
        return ROUTES[RANDOM.nextInt(ROUTES.length)];
    }

    /** Fills everything the stand-in checks before a user may publish a rollin or invite. */
    public static void complete(Backend.User user) {
        Backend.call("POST", S + "/user/profile/edit", Backend.json("document", "10203040", "birth_date", "1990-05-10"), user);
        Backend.call("POST", S + "/roller/vehicle/update", Backend.json("brand", "Chevrolet", "reference", "Sail",
                "model", "2018", "fuel_type", "GASOLINE"), user);
        upload(S + "/roller/vehicle/uploadPhoto", user, "photo_1_image");
        upload(S + "/roller/document/upload", user, "driver_license", "property_card", "soat_card", "mecanica");
        Backend.call("POST", S + "/roller/account/update", Backend.json("bank_id", 1, "bank_number", "123456789",
                "account_type", "SAVING"), user);
    }

    /** Only the personal data a passenger needs (document and birth date). */
    public static void personal(Backend.User user) {
        Backend.call("POST", S + "/user/profile/edit", Backend.json("document", "10203041", "birth_date", "1992-03-04"), user);
    }

    /** Publishes a rollin as the user, as the app's store call does; date "yyyy-MM-dd HH:mm:ss". */
    public static void publishRollin(Backend.User user, int from, int to, String date, int seats) {
        Backend.call("POST", C + "/rollin/store", Backend.json("city_from", String.valueOf(from), "city_to",
                String.valueOf(to), "rollin_date", date, "seat_count", seats, "finish_date", 0), user);
    }

    /** Publishes a room (a seat request) as the user. */
    public static void publishRoom(Backend.User user, int from, int to, String start, String end, int seats) {
        Backend.call("POST", S + "/room/store", Backend.json("city_from", String.valueOf(from), "city_to",
                String.valueOf(to), "tentative_start", start, "tentative_end", end, "seat_count", seats), user);
    }

    /** @return the first of the user's rollins (filter pending), or null. */
    public static JSONObject myRollin(Backend.User user) {
        return Backend.call("GET", C + "/rollin/myRollins?filter=pending", null, user)
                .optJSONArray("results").optJSONObject(0);
    }

    private static void upload(String url, Backend.User user, String... names) {
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (String name : names) {
            body.addFormDataPart(name, name + ".png", RequestBody.create(MediaType.parse("image/png"), PNG));
        }
        Request request = new Request.Builder().url(url).header("Accept", "application/json")
                .header("Authorization", "Bearer " + user.credential.access_token).post(body.build()).build();
        try (Response response = HTTP.newCall(request).execute()) {
            JSONObject answer = new JSONObject(response.body().string());
            if (answer.optBoolean("error")) {
                throw new AssertionError(url + " answered " + answer);
            }
        } catch (Exception e) {
            throw new AssertionError(url, e);
        }
    }
}
