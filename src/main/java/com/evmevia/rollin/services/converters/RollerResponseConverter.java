/*
 * Converts one JSON reply into either an error report or a single Roller. A true "error" flag
 * sends "code" plus a "message" string, a "messages" array or null to the error callback.
 * Otherwise Gson binds the "result" object to Roller for the success callback.
 */
package com.evmevia.rollin.services.converters;

import com.evmevia.rollin.interfaces.InternetErrorInterface;
import com.evmevia.rollin.interfaces.ResponseConverter;
import com.evmevia.rollin.interfaces.RollerRollinResponse;
import com.evmevia.rollin.models.Roller;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public class RollerResponseConverter implements ResponseConverter
{
	private final InternetErrorInterface errorCallback;
	private final RollerRollinResponse responseCallback;


	public RollerResponseConverter(InternetErrorInterface errorCallback, RollerRollinResponse responseCallback)
	{
		this.errorCallback = errorCallback;
		this.responseCallback = responseCallback;
	}


	@Override
	public void sendResponse(JSONObject response) {
		try
		{
			if (response.getBoolean("error")) {
				// getString throws when an error reply has no "code", so that reply is reported as
				// INTERNAL_ERROR instead of under its own code.
				String code = response.getString("code");
				if (response.has("message")) {
					errorCallback.responseError(code, response.getString("message"));
				} else if (response.has("messages")) {
					errorCallback.responseError(code, response.getJSONArray("messages"));
				} else {
					errorCallback.responseError(code, null);
				}
			} else {
				Gson gson = new Gson();
				// The object is turned back into text so Gson can parse it; JSON keys with no
				// matching Roller field are skipped.
				responseCallback.successResponse(gson.fromJson(response.getJSONObject("result").toString(), Roller.class));
			}
		}
		catch (JSONException | JsonSyntaxException e)
		{
			errorCallback.responseError("INTERNAL_ERROR", null);
		}
	}
}
