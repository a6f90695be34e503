/*
 * Maps one JSON reply to a list of Room objects or to an error report. A true "error" flag sends
 * "code" and a detail to the error callback. A false one has Gson read the "results" array into
 * List<Room> for the success callback. Any JSON or Gson failure becomes INTERNAL_ERROR with a null
 * detail.
 */
package com.evmevia.rollin.services.converters;

import com.evmevia.rollin.interfaces.InternetErrorInterface;
import com.evmevia.rollin.interfaces.ResponseConverter;
import com.evmevia.rollin.interfaces.RoomsRollinResponse;
import com.evmevia.rollin.models.Room;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RoomsResponseConverter implements ResponseConverter
{
	private final InternetErrorInterface errorCallback;
	private final RoomsRollinResponse responseCallback;


	public RoomsResponseConverter(InternetErrorInterface errorCallback, RoomsRollinResponse responseCallback)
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
				// The TypeToken subclass carries the generic type List<Room> at runtime; without
				// it Gson could not know the element type.
				Type listType = new TypeToken<List<Room>>(){}.getType();
				List<Room> list = gson.fromJson(response.getJSONArray("results").toString(), listType);

				responseCallback.successResponse(list);
			}
		}
		catch (JSONException | JsonSyntaxException e)
		{
			// Also reached when "results" is missing or is not an array, so an empty list is never
			// sent for a malformed reply.
			errorCallback.responseError("INTERNAL_ERROR", null);
		}
	}
}
