/*
 * Converts a JSON reply into a list of SimpleCity objects in two ways. sendResponse delivers the
 * list to the success callback. getResponse returns it directly to the caller. Both report errors
 * through the same error callback with one detail, chosen in the order "fields" object, "message"
 * string, "messages" array, then null. A JSON or Gson failure in either becomes INTERNAL_ERROR.
 */
package com.evmevia.rollin.services.converters;

import com.evmevia.rollin.interfaces.InternetErrorInterface;
import com.evmevia.rollin.interfaces.ResponseConverter;
import com.evmevia.rollin.interfaces.SimpleCityRollinResponse;
import com.evmevia.rollin.interfaces.SyncConverter;
import com.evmevia.rollin.models.SimpleCity;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SimpleCityResponseConverter implements ResponseConverter, SyncConverter<List<SimpleCity>>
{
	private final InternetErrorInterface errorCallback;
	private final SimpleCityRollinResponse responseCallback;


	public SimpleCityResponseConverter(InternetErrorInterface errorCallback, SimpleCityRollinResponse responseCallback)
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
				// Unlike the sibling converters, a "fields" object is tried first, so a reply
				// holding both "fields" and "message" passes only the fields object.
				if (response.has("fields")) {
					errorCallback.responseError(code, response.getJSONObject("fields"));
				} else if (response.has("message")) {
					errorCallback.responseError(code, response.getString("message"));
				} else if (response.has("messages")) {
					errorCallback.responseError(code, response.getJSONArray("messages"));
				} else {
					errorCallback.responseError(code, null);
				}
			} else {
				Gson gson = new Gson();
				Type listType = new TypeToken<List<SimpleCity>>(){}.getType();
				// Same TypeToken step as in getResponse; the two methods must be changed together
				// to keep their results alike.
				List<SimpleCity> list = gson.fromJson(response.getJSONArray("results").toString(), listType);

				responseCallback.successResponse(list);
			}
		}
		catch (JSONException | JsonSyntaxException e)
		{
			errorCallback.responseError("INTERNAL_ERROR", null);
		}
	}

	/**
	 * Synchronous form: returns the parsed list on success. On an error reply or a parse failure
	 * it reports through errorCallback and returns null, never calling responseCallback, so
	 * callers must check for null.
	 */
	@Override
	public List<SimpleCity> getResponse(JSONObject response) {
		try
		{
			if (!response.getBoolean("error")) {
				Gson gson = new Gson();
				Type listType = new TypeToken<List<SimpleCity>>(){}.getType();
				return gson.fromJson(response.getJSONArray("results").toString(), listType);
			} else {
				String code = response.getString("code");
				if (response.has("fields")) {
					errorCallback.responseError(code, response.getJSONObject("fields"));
				} else if (response.has("message")) {
					errorCallback.responseError(code, response.getString("message"));
				} else if (response.has("messages")) {
					errorCallback.responseError(code, response.getJSONArray("messages"));
				} else {
					errorCallback.responseError(code, null);
				}
			}
		}
		catch (JSONException | JsonSyntaxException e)
		{
			errorCallback.responseError("INTERNAL_ERROR", null);
		}

		// Reached only after an error has been reported, because the success path returns from
		// inside the try.
		return null;
	}
}
