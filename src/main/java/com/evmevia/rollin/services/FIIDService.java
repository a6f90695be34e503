package com.evmevia.rollin.services;

import android.util.Log;

import com.evmevia.rollin.interfaces.InternetErrorInterface;
import com.evmevia.rollin.interfaces.SimpleRollinResponse;
import com.evmevia.rollin.utils.AppState;
import com.evmevia.rollin.utils.DebugUtils;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The push activation service.
 */
public class FIIDService extends FirebaseInstanceIdService implements InternetErrorInterface {

    /**
     * When the push token is refreshed we take the new token and send it to the server.
     * The push sync state is marked as synced only when the server accepts it.
     */
    @Override
    public void onTokenRefresh() {
        // Marked unsynced first, so a skipped or failed upload leaves the state false until a
        // later upload succeeds.
        AppState.getInstance().setPushSyncState(false);
        String pushToken = FirebaseInstanceId.getInstance().getToken();

        //push token only will be synced if the user is already logged.
        if (AuthService.getInstance().isLogged()) {
            PassenService passenService = new PassenService(this);
            passenService.updatePushToken(pushToken, new SimpleRollinResponse() {
                @Override
                public void successResponse() {
                    AppState.getInstance().setPushSyncState(true);
                }
            });
        }

    }

    /**
     * Errors are only logged, so the push sync state stays false.
     */
    @Override
    public void responseError(String tag, Object error) {
        Log.w("push token FIID", tag + ": " + DebugUtils.parseError(tag, error));
    }

    /**
     * @param pushToken The push token to be used on the request.
     * @return The json object containing the push token request information.
     */
    public static JSONObject getPushRequest(String pushToken) {
        // If a JSONException occurs it is printed, and whatever was already put is returned.
        JSONObject props = new JSONObject();
        try {
            props.put("installation_id", AppState.getInstance().getInstallationId());
            props.put("push_token", pushToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return props;
    }
}
