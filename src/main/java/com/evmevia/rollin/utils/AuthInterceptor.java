package com.evmevia.rollin.utils;

import com.evmevia.rollin.models.others.Credential;
import com.evmevia.rollin.services.AuthService;
import com.evmevia.rollin.services.HttpService;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * On a 401 this refreshes credentials synchronously and retries the original request once. Other
 * failures pass through unchanged.
 */
public class AuthInterceptor implements Interceptor {
    private boolean skip = false;

    @Override
    public Response intercept(Chain chain) throws IOException {
        // While skip is set, requests pass straight through without refresh handling.
        if(skip) return chain.proceed(chain.request());

        Request request = chain.request();
        Response response = chain.proceed(request);

        if(response.isSuccessful()) return response;

        if(response.code() == 401){
            AuthService service = AuthService.getInstance();

            if(service.hasValidCredentials()){
                String facebook_token = service.isLoggedWithFacebook() ?
                                        service.getFacebookToken() :
                                        null;
                // Set before refreshing so the refresh call itself is not handled again; cleared
                // once the refresh has been tried, so the next 401 is handled too.
                skip = true;
                JSONObject result = service.refreshSync(service.getRefreshToken(), facebook_token);
                HttpService.enableInterceptor();

                // If the refresh reports an error or is malformed, the original 401 response is
                // returned. Otherwise the request is retried once with the new token.
                if(parseAndSaveResponse(result, service)) {
                    response.close();
                    return chain.proceed(request.newBuilder()
                            .header(RESTRollinRequest.HEADER_AUTHORIZATION, "Bearer " + service.getToken()).build());
                }
            }
        }

        return response;
    }

    /**
     * Expects {"error": bool, "result": {credential}}. It saves nothing and returns false on an
     * error flag or any parse failure.
     */
    private boolean parseAndSaveResponse(JSONObject response, AuthService service) {
        try {
            boolean error = response.getBoolean("error");

            if(error) return false;

            JSONObject content = response.getJSONObject("result");
            Credential credential = new Gson().fromJson(content.toString(), Credential.class);
            service.save(credential);
            return true;
        } catch (JSONException | JsonSyntaxException e) {
            // malformed refresh response counts as a failed refresh
        }

        return false;
    }

    public boolean isSkip() {
        return skip;
    }

    public void setSkip(boolean skip) {
        this.skip = skip;
    }
}
