/*
 * Sends one JSON request over the shared OkHttp client and turns each outcome, including HTTP
 * failures and exceptions, into a JSONObject. When run as an AsyncTask, doInBackground builds and
 * runs the call off the main thread. onPostExecute then runs on the main thread: it sends the user
 * back to login on an UNAUTHENTICATED error, and hands every result except an INTERRUPTED error to
 * the ResponseConverter. getSync runs the same request logic on the caller's thread and returns
 * the object directly, so onPostExecute never runs.
 */
package com.evmevia.rollin.utils;

import android.util.Log;

import com.evmevia.rollin.interfaces.ResponseConverter;
import com.evmevia.rollin.services.AuthService;
import com.evmevia.rollin.services.HttpService;

import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class RESTRollinRequest extends RollinRequest<JSONObject, Void, JSONObject> {

    /**
     * Shared with UploadRollinRequest, which adds the same bearer header.
     */
    static final String HEADER_AUTHORIZATION = "Authorization";
    private final String url;

    /**
     * True sends params[0] as a JSON POST body; false sends a GET with params[0] turned into a
     * query string.
     */
    private final boolean includeParamsInBody;

    private final boolean includeToken;

    private final ResponseConverter responseConverter;

    public RESTRollinRequest(String url, boolean includeParamsInBody, boolean includeToken, ResponseConverter responseConverter) {
        this.url = url;
        this.includeParamsInBody = includeParamsInBody;
        this.includeToken = includeToken;
        this.responseConverter = responseConverter;
    }

    /**
     * Blocks the calling thread until the call finishes and skips onPostExecute, so no converter
     * callback or login redirect happens.
     */
    public JSONObject getSync(JSONObject... params) {
        return doInBackground(params);
    }

    @Override
    protected JSONObject doInBackground(JSONObject... params) {

        OkHttpClient client = HttpService.getClientInstance();

        Request.Builder builder = new Request.Builder();
        builder.addHeader("Accept", "application/json");

        if(includeToken) {
            AuthService authService = AuthService.getInstance();
            // Without valid credentials the login screen is opened, but the request still goes out
            // without an Authorization header.
            if(authService.hasValidCredentials()) {
                builder.addHeader(HEADER_AUTHORIZATION, "Bearer " + authService.getToken());
            } else {
                NavigationUtils.backToLogin();
            }
        }

        try {

            Request request;
            if(includeParamsInBody) {

                // Only the first params element is used; with no params the POST body is an empty
                // string.
                request = builder.url(url).post(
                        RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                        params.length > 0 ? params[0].toString() : "")
                ).build();

            } else {

                // The result of RequestUtils.getQueryString is appended straight onto url, with no
                // separator added here.
                request = builder.url(url +
                        (params.length > 0 ?
                                RequestUtils.getQueryString(params[0]) :
                                "")
                ).build();

            }

            Log.i("request", request.toString());
            Response response = client.newCall(request).execute();

            if(response.isSuccessful()) {
                ResponseBody body = response.body();
                // string() reads the whole body before close(), so the text stays usable after the
                // body is released.
                String responseBody = body.string();
                Log.i("Rollin resp", responseBody);
                body.close();
                return new JSONObject(responseBody);
            }

            ResponseBody body = response.body();
            String responseBody = body.string();
            body.close();
            Log.e("Rolling Error", responseBody);
            // The error body is only logged; the returned result is built from the HTTP status
            // code alone.
            return RequestUtils.createFailedResponse(response.code());

        } catch (SocketTimeoutException e) {
            // SocketTimeoutException extends InterruptedIOException, so it must be caught first;
            // otherwise a timeout would be reported through createInterruptedResponse instead.
            return RequestUtils.createResponseFromException(e);
        } catch (InterruptedIOException e) {
            return RequestUtils.createInterruptedResponse();
        } catch (Exception e) {
            return RequestUtils.createResponseFromException(e);
        }
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        try {
            if(result.getBoolean("error") && result.getString("code").equals("UNAUTHENTICATED")) {
                NavigationUtils.backToLogin();
            }

            // Delivers every result except an error whose code is INTERRUPTED; the code is only
            // read when error is true.
            if(!result.getBoolean("error") || !result.getString("code").equals("INTERRUPTED")) {
                this.responseConverter.sendResponse(result);
            }
        } catch (JSONException e) {
            throw new RuntimeException("WTK error when reading response onPostExecute");
        }
    }

}
