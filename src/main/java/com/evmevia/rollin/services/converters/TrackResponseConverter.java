/*
 * Converts one JSON reply into either an error report or a single Track. A true "error" flag sends
 * "code" plus a "message" string, a "messages" array or null to the error callback. Otherwise Gson
 * binds the "result" object to Track for the success callback.
 */
package com.evmevia.rollin.services.converters;

import com.evmevia.rollin.interfaces.InternetErrorInterface;
import com.evmevia.rollin.interfaces.ResponseConverter;
import com.evmevia.rollin.interfaces.TrackRollinResponse;
import com.evmevia.rollin.models.Track;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackResponseConverter implements ResponseConverter
{
	private final InternetErrorInterface errorCallback;
	private final TrackRollinResponse responseCallback;


	public TrackResponseConverter(InternetErrorInterface errorCallback, TrackRollinResponse responseCallback)
	{
		this.errorCallback = errorCallback;
		this.responseCallback = responseCallback;
	}


	@Override
	public void sendResponse(JSONObject response) {
		try
		{
			if (response.getBoolean("error")) {
				// An error reply missing "code" throws here and is reported as INTERNAL_ERROR
				// instead.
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
				// The object is turned back into text for Gson; Track fields absent from the JSON
				// keep their default values.
				responseCallback.successResponse(gson.fromJson(response.getJSONObject("result").toString(), Track.class));
			}
		}
		catch (JSONException | JsonSyntaxException e)
		{
			errorCallback.responseError("INTERNAL_ERROR", null);
		}
	}
}
