/*
 * Converts a JSON reply holding invitations into callback calls. When "error" is true, the code
 * and any detail go to the error callback. Otherwise Gson binds the "results" array to a
 * List<InvitationModel> for the success callback. JSONException and JsonSyntaxException are both
 * caught and reported as INTERNAL_ERROR.
 */
package com.evmevia.rollin.services.converters;

import com.evmevia.rollin.interfaces.InternetErrorInterface;
import com.evmevia.rollin.interfaces.InvitationsRollinResponse;
import com.evmevia.rollin.interfaces.ResponseConverter;
import com.evmevia.rollin.models.InvitationModel;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class InvitationsResponseConverter implements ResponseConverter {

    private final InternetErrorInterface errorCallback;
    private final InvitationsRollinResponse responseCallback;

    public InvitationsResponseConverter(InternetErrorInterface errorCallback, InvitationsRollinResponse responseCallback) {
        this.errorCallback = errorCallback;
        this.responseCallback = responseCallback;
    }

    @Override
    public void sendResponse(JSONObject response) {
        try {
            if (response.getBoolean("error")) {
                // The code is read before the detail, so an error reply with no "code" never
                // reaches the detail checks and ends as INTERNAL_ERROR.
                String code = response.getString("code");
                if (response.has("message")) {
                    errorCallback.responseError(code, response.getString("message"));
                } else if (response.has("messages")) {
                    // The "messages" value is passed as the org.json JSONArray itself, without
                    // converting it to strings.
                    errorCallback.responseError(code, response.getJSONArray("messages"));
                } else {
                    errorCallback.responseError(code, null);
                }
            } else {
                Gson gson = new Gson();
                Type listType = new TypeToken<List<InvitationModel>>() {
                }.getType();
                // A missing "results" key throws JSONException, while "results":[] gives an empty
                // list reported as success.
                List<InvitationModel> results = gson.fromJson(response.getJSONArray("results").toString(), listType);

                responseCallback.successResponse(results);
            }
        } catch (JSONException | JsonSyntaxException e) {
            errorCallback.responseError("INTERNAL_ERROR", null);
        }
    }
}
