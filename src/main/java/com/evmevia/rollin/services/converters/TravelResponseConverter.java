/*
 * Converts one JSON reply into either an error report or a single Rollin object. The "error" flag
 * picks the branch. Errors pass "code" and a detail to the error callback, while successes pass a
 * Rollin that Gson builds from the "result" object. Read or parse failures are reported as
 * INTERNAL_ERROR with a null detail.
 */
package com.evmevia.rollin.services.converters;

import com.evmevia.rollin.interfaces.InternetErrorInterface;
import com.evmevia.rollin.interfaces.ResponseConverter;
import com.evmevia.rollin.interfaces.TravelRollinResponse;
import com.evmevia.rollin.models.Rollin;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public class TravelResponseConverter implements ResponseConverter
{
	private final InternetErrorInterface errorCallback;
	private final TravelRollinResponse responseCallback;


	public TravelResponseConverter(InternetErrorInterface errorCallback, TravelRollinResponse responseCallback)
	{
		this.errorCallback = errorCallback;
		this.responseCallback = responseCallback;
	}


	@Override
	public void sendResponse(JSONObject response) {
		try
		{
			// A reply lacking a boolean "error" flag throws here, so neither normal branch runs.
			if (response.getBoolean("error")) {
				String code = response.getString("code");
				// "message" is read first; an error carrying just "messages" passes that array on.
				if (response.has("message")) {
					errorCallback.responseError(code, response.getString("message"));
				} else if (response.has("messages")) {
					errorCallback.responseError(code, response.getJSONArray("messages"));
				} else {
					errorCallback.responseError(code, null);
				}
			} else {
				Gson gson = new Gson();
				// A "result" that is missing or not an object throws JSONException; one whose
				// contents do not fit Rollin throws JsonSyntaxException.
				responseCallback.successResponse(gson.fromJson(response.getJSONObject("result").toString(), Rollin.class));
			}
		}
		catch (JSONException | JsonSyntaxException e)
		{
			errorCallback.responseError("INTERNAL_ERROR", null);
		}
	}
}
