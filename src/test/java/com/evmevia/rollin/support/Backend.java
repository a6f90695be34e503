package com.evmevia.rollin.support;

import android.content.Context;

import com.evmevia.rollin.R;
import com.evmevia.rollin.models.others.Credential;
import com.evmevia.rollin.services.AuthService;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Talks to the backend stand-in (stubs/server.py) directly, to set up what a test starts from (a
 * registered user, a session), and reads the SMS codes that the stand-in writes to its log.
 */
public final class Backend {

    private static final Path LOG = Paths.get(System.getProperty("rollin.stub.log", "stubs/run/server.log"));
    private static final OkHttpClient HTTP = new OkHttpClient();
    private static final Random RANDOM = new Random();

    /** A registered user and a fresh session of theirs. */
    public static final class User {
        public String phone;
        public String email;
        public String password;
        public Credential credential;
    }

    private Backend() { }

    public static String newPhone() {
        return "3" + String.format("%09d", RANDOM.nextInt(1_000_000_000));
    }

    /** @return the last SMS code that the stand-in sent to the phone, waiting up to 10 s for it. */
    public static String smsCode(String phone) {
        Pattern line = Pattern.compile("SMS to " + phone + ": (\\d+)");
        for (int i = 0; i < 200; i++) {
            try {
                String code = null;
                List<String> lines = Files.readAllLines(LOG, StandardCharsets.UTF_8);
                for (String l : lines) {
                    Matcher m = line.matcher(l);
                    if (m.find()) {
                        code = m.group(1);
                    }
                }
                if (code != null) {
                    return code;
                }
                Thread.sleep(50);
            } catch (IOException | InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no SMS sent to " + phone);
    }

    /** Registers a user by phone as the app does (SMS code, confirmation, registration) and logs in. */
    public static User register(String firstName) {
        User user = new User();
        user.phone = newPhone();
        // A reserved domain with a real top-level domain: the app's forms validate the TLD.
        user.email = firstName.toLowerCase() + user.phone + "@example.com";
        call("GET", "https://service.example/api/user/smsRegister?phone=" + user.phone, null, null);
        user.password = smsCode(user.phone);
        call("POST", "https://service.example/api/user/confirmSMSRegister", json("code", user.password), null);
        call("POST", "https://service.example/api/user/register", json("first_name", firstName,
                "last_name", "Prueba", "email", user.email, "phone", user.phone, "password", user.password), null);
        user.credential = login(user.email, user.password);
        return user;
    }

    public static Credential login(String email, String password) {
        Context app = RuntimeEnvironment.getApplication();
        JSONObject result = call("POST", "https://backend.example/api/oauth/token", json("grant_type", "password",
                "client_id", app.getString(R.string.app_id), "client_secret", app.getString(R.string.app_secret),
                "username", email, "password", password), null).optJSONObject("result");
        Credential credential = new Credential();
        credential.access_token = result.optString("access_token");
        credential.refresh_token = result.optString("refresh_token");
        credential.expires_in = result.optLong("expires_in");
        return credential;
    }

    /** Registers a user and keeps their session in the app, as after a login. */
    public static User loggedIn(String firstName) {
        User user = register(firstName);
        AuthService.getInstance().save(user.credential);
        return user;
    }

    /** The session the app stored, to ask the backend with it. */
    public static User appSession() {
        User user = new User();
        user.credential = new Credential();
        user.credential.access_token = AuthService.getInstance().getToken();
        return user;
    }

    /** Sends a request as the given user; throws unless the envelope says no error. */
    public static JSONObject call(String method, String url, JSONObject body, User user) {
        JSONObject answer = send(method, url, body, user);
        if (answer.optBoolean("error")) {
            throw new AssertionError(url + " answered " + answer);
        }
        return answer;
    }

    public static JSONObject send(String method, String url, JSONObject body, User user) {
        Request.Builder request = new Request.Builder().url(url).header("Accept", "application/json");
        if (user != null) {
            request.header("Authorization", "Bearer " + user.credential.access_token);
        }
        if (body != null) {
            request.method(method, RequestBody.create(MediaType.parse("application/json"), body.toString()));
        }
        try (Response response = HTTP.newCall(request.build()).execute()) {
            return new JSONObject(response.body().string());
        } catch (Exception e) {
            throw new AssertionError(url, e);
        }
    }

    /** Uploads a small PNG under each part name (multipart), as the app's upload screens do. */
    public static JSONObject upload(String url, User user, String... partNames) {
        okhttp3.MultipartBody.Builder body = new okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM);
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};
        for (String part : partNames) {
            body.addFormDataPart(part, part + ".png", RequestBody.create(MediaType.parse("image/png"), png));
        }
        Request request = new Request.Builder().url(url).post(body.build())
                .header("Authorization", "Bearer " + user.credential.access_token).build();
        try (Response response = HTTP.newCall(request).execute()) {
            JSONObject answer = new JSONObject(response.body().string());
            if (answer.optBoolean("error")) {
                throw new AssertionError(url + " answered " + answer);
            }
            return answer;
        } catch (IOException | org.json.JSONException e) {
            throw new AssertionError(url, e);
        }
    }

    public static JSONObject json(Object... keysAndValues) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                object.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return object;
    }
}
