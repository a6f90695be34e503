/*
 * Keeps the session in the default SharedPreferences under access_token, refresh_token and
 * expires_in, and sends login, SMS code, token refresh, logout and password reset requests to the
 * backend. A single instance lives in a static field that initialize sets and unitialize clears.
 * Token requests carry the app id and secret read from string resources and report through
 * converters to the caller's callbacks. save writes a received Credential back, turning its
 * relative lifetime into the absolute expiry string that hasValidCredentials and willExpire parse.
 * Facebook state comes from the Facebook SDK's current AccessToken, not from the stored
 * preferences.
 */
package com.evmevia.rollin.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.evmevia.rollin.R;
import com.evmevia.rollin.interfaces.Cancelable;
import com.evmevia.rollin.interfaces.CredentialRollinResponse;
import com.evmevia.rollin.interfaces.InternetErrorInterface;
import com.evmevia.rollin.interfaces.SimpleRollinResponse;
import com.evmevia.rollin.models.others.Credential;
import com.evmevia.rollin.services.converters.CredentialResponseConverter;
import com.evmevia.rollin.services.converters.SimpleResponseConverter;
import com.evmevia.rollin.utils.RESTRollinRequest;
import com.facebook.AccessToken;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class AuthService {

    private static AuthService instance;

    /**
     * Replaces any earlier instance; the context is kept for resource lookups for as long as the
     * instance lives.
     */
    public static void initialize(Context appContext) {
        instance = new AuthService(appContext);
    }

    public static void unitialize() {
        instance = null;
    }

    /**
     * Returns null until initialize has run, and again after unitialize.
     */
    public static AuthService getInstance() {
        return instance;
    }

    private final SharedPreferences sharedPreferences;
    private final Context appContext;

    private static final String PATH_RESET_PASSWORD = "https://backend.example/api/user/password/email?XDEBUG_SESSION_START=PHPSTORM";
    private static final String PATH_OAUTH_TOKEN = "https://backend.example/api/oauth/token?XDEBUG_SESSION_START=PHPSTORM";
    private static final String PATH_OAUTH_LOGOUT = "https://backend.example/api/user/logout";
    private static final String PATH_SMSLOGIN_VALIDATION = "https://backend.example/api/user/smsLogin";

    private AuthService(Context context) {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        appContext = context;
    }

    /**
     * Valid only if an access token is stored and the stored expiry parses and lies strictly after
     * now. A missing or unreadable expiry gives false instead of an exception; an expiry two
     * minutes in the past also gives false even though the token is still stored.
     */
    public boolean hasValidCredentials() {
        if (!sharedPreferences.contains("access_token")) {
            return false;
        }

        String expiresIn = sharedPreferences.getString("expires_in", null);

        if (expiresIn == null) {
            return false;
        }

        try {
            Date expirationTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(expiresIn);
            return expirationTime.after(new Date());
        } catch (ParseException e) {
            return false;
        }
    }

    /**
     * Returns true when the stored expiry is now or already past. An unparseable value is rethrown
     * as a RuntimeException instead of counting as expired.
     */
    public boolean willExpire() {
        String expiresIn = sharedPreferences.getString("expires_in", null);

        Date expirationTime;
        try {
            expirationTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(expiresIn);

            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DATE, -5);

            return !expirationTime.after(new Date());
        } catch (ParseException e) {
            throw new RuntimeException("Failed to parse expires_in in shared preferences");
        }
    }

    /**
     * Defaults to true when the flag has never been written.
     */
    public boolean isRefreshed() {
        return sharedPreferences.getBoolean("refreshed", true);
    }

    /**
     * apply writes asynchronously, unlike the commit calls in save.
     */
    private void setRefreshed(boolean set) {
        sharedPreferences.edit().putBoolean("refreshed", set).apply();
    }

    public String getToken() {
        return sharedPreferences.getString("access_token", null);
    }

    public String getRefreshToken() {
        return sharedPreferences.getString("refresh_token", null);
    }

    public String getFacebookToken() {
        AccessToken currentToken = AccessToken.getCurrentAccessToken();
        return currentToken != null ? currentToken.getToken() : null;
    }

    public Cancelable login(String email, String password, InternetErrorInterface errorCallback, CredentialRollinResponse callback) {
        return makeLogin(email, password, false, errorCallback, callback);
    }

    /**
     * The body comes from Credential.getRequestCodeValidation, and the reply is reported as a
     * plain success through SimpleResponseConverter.
     */
    public Cancelable smslogin(String email, InternetErrorInterface errorCallback, SimpleRollinResponse callback) {
        JSONObject params = Credential.getRequestCodeValidation(email);
        SimpleResponseConverter converter = new SimpleResponseConverter(errorCallback, callback);
        RESTRollinRequest t = new RESTRollinRequest(PATH_SMSLOGIN_VALIDATION, true, false, converter);
        t.execute(params);
        return t;
    }

    /**
     * login and loginWithFacebook share this path; for Facebook the token travels in the password
     * slot with facebookLogin set to true. Both post to the token endpoint and return the running
     * request so the caller can cancel it.
     */
    private Cancelable makeLogin(String email, String password, boolean facebookLogin, InternetErrorInterface errorCallback, CredentialRollinResponse callback) {
        String secret = appContext.getResources().getString(R.string.app_secret);
        JSONObject params = Credential.getRequestTokenParameters(appContext.getResources().getString(R.string.app_id), secret, email, password, facebookLogin);

        CredentialResponseConverter converter = new CredentialResponseConverter(errorCallback, callback);
        RESTRollinRequest t = new RESTRollinRequest(PATH_OAUTH_TOKEN, true, false, converter);
        t.execute(params);
        return t;
    }

    public Cancelable loginWithFacebook(String email, String token, InternetErrorInterface errorCallback, CredentialRollinResponse callback) {
        return makeLogin(email, token, true, errorCallback, callback);
    }

    /**
     * Uses the same token endpoint as login; refresh passes a null facebookToken, giving a plain
     * refresh-token request.
     */
    private Cancelable makeRefresh(String refreshToken, String facebookToken, InternetErrorInterface errorCallback, CredentialRollinResponse callback) {
        String secret = appContext.getResources().getString(R.string.app_secret);
        JSONObject params = Credential.getRequestRefreshTokenParameters(appContext.getResources().getString(R.string.app_id), secret, refreshToken, facebookToken);

        CredentialResponseConverter converter = new CredentialResponseConverter(errorCallback, callback);
        RESTRollinRequest t = new RESTRollinRequest(PATH_OAUTH_TOKEN, true, false, converter);
        t.execute(params);
        return t;
    }

    public Cancelable refreshWithFacebook(String facebookToken, InternetErrorInterface errorCallback, CredentialRollinResponse callback) {
        String refreshToken = getRefreshToken();
        return makeRefresh(refreshToken, facebookToken, errorCallback, callback);
    }

    /**
     * Takes whatever Facebook token the SDK holds now, which is null if there is no Facebook
     * session.
     */
    public Cancelable refreshWithFacebook(InternetErrorInterface errorCallback, CredentialRollinResponse callback) {
        return makeRefresh(getRefreshToken(), getFacebookToken(), errorCallback, callback);
    }

    public Cancelable refresh(InternetErrorInterface errorCallback, CredentialRollinResponse callback) {
        return makeRefresh(getRefreshToken(), null, errorCallback, callback);
    }

    /**
     * Builds the same parameters as makeRefresh but passes no converter and returns the JSONObject
     * from getSync, so the caller handles the raw reply itself.
     */
    public JSONObject refreshSync(String credRefreshToken, String facebookToken) {
        String secret = appContext.getResources().getString(R.string.app_secret);
        JSONObject params = Credential.getRequestRefreshTokenParameters(appContext.getResources().getString(R.string.app_id), secret, credRefreshToken, facebookToken);

        RESTRollinRequest request = new RESTRollinRequest(PATH_OAUTH_TOKEN, true, false, null);
        return request.getSync(params);
    }

    public Cancelable logout(InternetErrorInterface errorCallback, SimpleRollinResponse callback) {
        SimpleResponseConverter converter = new SimpleResponseConverter(errorCallback, callback);
        RESTRollinRequest t = new RESTRollinRequest(PATH_OAUTH_LOGOUT, false, true, converter);
        t.execute(new JSONObject[0]);
        return t;
    }

    public Cancelable sendResetEmail(String email, InternetErrorInterface errorCallback, SimpleRollinResponse callback) {
        SimpleResponseConverter converter = new SimpleResponseConverter(errorCallback, callback);
        // The body holds the single key email, built by createKeyValueRequest.
        JSONObject params = RollinService.createKeyValueRequest("email", email);

        RESTRollinRequest t = new RESTRollinRequest(PATH_RESET_PASSWORD, true, false, converter);
        t.execute(params);
        return t;
    }

    public void save(Credential credential) {
        // A null credential clears the session locally: putString with null removes each key, so
        // isLogged and hasValidCredentials return false afterwards. commit finishes the write
        // before the method returns.
        if (credential == null) {
            sharedPreferences.edit()
                    .putString("access_token", null)
                    .putString("refresh_token", null)
                    .putString("expires_in", null)
                    .commit();
            return;
        }

        // The stored time uses the same pattern the readers parse; for example, expires_in 3600
        // saved at 10:00:00 stores 11:00:00 of that day.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        Calendar c = Calendar.getInstance();
        c.add(Calendar.SECOND, (int)credential.expires_in);
        String expiration = simpleDateFormat.format(c.getTime());

        sharedPreferences.edit()
                .putString("access_token", credential.access_token)
                .putString("refresh_token", credential.refresh_token)
                .putString("expires_in", expiration)
                .commit();
    }

    /**
     * Depends only on the Facebook SDK session, not on stored backend credentials.
     */
    public boolean isLoggedWithFacebook() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        return token != null;
    }

    /**
     * Only checks that an access token is stored; unlike hasValidCredentials, it ignores the
     * expiry.
     */
    public boolean isLogged() {
        String token = sharedPreferences.getString("access_token", null);
        return token != null;
    }
}
