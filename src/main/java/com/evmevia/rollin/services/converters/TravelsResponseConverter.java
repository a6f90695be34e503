/*
 * Maps one JSON reply to a list of Rollin objects or to an error report. A true "error" flag sends
 * "code" and a "message", a "messages" array or null to the error callback. A false flag has Gson
 * read the "results" array as List<Rollin> for the success callback. Any JSON or Gson failure is
 * reported as INTERNAL_ERROR.
 */
package com.evmevia.rollin.services.converters;

import com.evmevia.rollin.interfaces.InternetErrorInterface;
import com.evmevia.rollin.interfaces.ResponseConverter;
import com.evmevia.rollin.interfaces.TravelsRollinResponse;
import com.evmevia.rollin.models.Rollin;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TravelsResponseConverter implements ResponseConverter
{
	private final InternetErrorInterface errorCallback;
	private final TravelsRollinResponse responseCallback;


	public TravelsResponseConverter(InternetErrorInterface errorCallback, TravelsRollinResponse responseCallback)
	{
		this.errorCallback = errorCallback;
		this.responseCallback = responseCallback;
	}


	@Override
	public void sendResponse(JSONObject response) {
		try
		{
			if (response.getBoolean("error")) {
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
				// Element type Rollin is kept at runtime by the TypeToken subclass; a plain
				// List.class would not carry it.
				Type listType = new TypeToken<List<Rollin>>(){}.getType();
				List<Rollin> list = gson.fromJson(response.getJSONArray("results").toString(), listType);

				responseCallback.successResponse(list);
			}
		}
		catch (JSONException | JsonSyntaxException e)
		{
			// Reached when "error", "code" or "results" cannot be read, or an array item does not
			// fit Rollin.
			errorCallback.responseError("INTERNAL_ERROR", null);
		}
	}
}
