/*
 * Converts one JSON reply into either an error report or a single Room. The "error" flag picks the
 * branch. Errors pass "code" and a detail to the error callback, and successes pass a Room that
 * Gson builds from the "result" object. Parse failures collapse into the code INTERNAL_ERROR with
 * no detail.
 */
package com.evmevia.rollin.services.converters;

import com.evmevia.rollin.interfaces.InternetErrorInterface;
import com.evmevia.rollin.interfaces.ResponseConverter;
import com.evmevia.rollin.interfaces.RoomRollinResponse;
import com.evmevia.rollin.models.Room;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public class RoomResponseConverter implements ResponseConverter
{
	private final InternetErrorInterface errorCallback;
	private final RoomRollinResponse responseCallback;


	public RoomResponseConverter(InternetErrorInterface errorCallback, RoomRollinResponse responseCallback)
	{
		this.errorCallback = errorCallback;
		this.responseCallback = responseCallback;
	}


	@Override
	public void sendResponse(JSONObject response) {
		try
		{
			// A reply without a readable boolean "error" flag throws here and is reported as
			// INTERNAL_ERROR.
			if (response.getBoolean("error")) {
				String code = response.getString("code");
				// "message" is read first; an error carrying just "messages" passes that array on.
				if (response.has("message")) {
					errorCallback.responseError(code, response.getString("message"));
				} else if (response.has("messages")) {
					// If "messages" exists but is not an array, getJSONArray throws, and the
					// server's code is replaced by INTERNAL_ERROR.
					errorCallback.responseError(code, response.getJSONArray("messages"));
				} else {
					errorCallback.responseError(code, null);
				}
			} else {
				Gson gson = new Gson();
				responseCallback.successResponse(gson.fromJson(response.getJSONObject("result").toString(), Room.class));
			}
		}
		catch (JSONException | JsonSyntaxException e)
		{
			errorCallback.responseError("INTERNAL_ERROR", null);
		}
	}
}
