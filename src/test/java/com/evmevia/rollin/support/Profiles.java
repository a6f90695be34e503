package com.evmevia.rollin.support;

import org.json.JSONObject;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** Completes a user's profile on the stand-in, as a precondition (publishing data, driver data). */
public final class Profiles {

    private static final OkHttpClient HTTP = new OkHttpClient();
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0};

    private Profiles() { }

    /** Birth date (adult) and identity document: what publishing needs. */
    public static void completePersonal(Backend.User user) {
        Backend.call("POST", "https://service.example/api/user/profile/edit",
                Backend.json("document", "1020304050", "birth_date", "1990-03-05"), user);
    }

    /** Everything the stand-in checks before a rollin (roller check): personal data, vehicle, photos, documents, bank. */
    public static void completeDriver(Backend.User user) {
        completePersonal(user);
        Backend.call("POST", "https://service.example/api/roller/vehicle/update", Backend.json("brand", "Chevrolet",
                "reference", "Sail", "model", "2018", "fuel_type", "GASOLINE"), user);
        upload("https://service.example/api/roller/vehicle/uploadPhoto", user, "photo_1_image");
        upload("https://service.example/api/roller/document/upload", user,
                "driver_license", "property_card", "soat_card", "mecanica");
        Backend.call("POST", "https://service.example/api/roller/account/update", Backend.json("bank_id", 1,
                "bank_number", "12345678", "account_type", "SAVING"), user);
    }

    private static void upload(String url, Backend.User user, String... fields) {
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (String field : fields) {
            body.addFormDataPart(field, field + ".png", RequestBody.create(MediaType.parse("image/png"), PNG));
        }
        Request request = new Request.Builder().url(url).post(body.build())
                .header("Authorization", "Bearer " + user.credential.access_token).build();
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
