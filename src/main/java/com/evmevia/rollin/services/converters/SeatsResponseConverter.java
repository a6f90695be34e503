/*
 * Maps one JSON reply to a list of Seat objects or to an error report. When "error" is true, the
 * "code" and a "message", a "messages" array or null go to the error callback. Otherwise Gson
 * reads the "results" array as List<Seat> and passes it to the success callback.
 */
package com.evmevia.rollin.services.converters;

import com.evmevia.rollin.interfaces.InternetErrorInterface;
import com.evmevia.rollin.interfaces.ResponseConverter;
import com.evmevia.rollin.interfaces.SeatsRollinResponse;
import com.evmevia.rollin.models.Seat;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SeatsResponseConverter implements ResponseConverter
{
	private final InternetErrorInterface errorCallback;
	private final SeatsRollinResponse responseCallback;


	public SeatsResponseConverter(InternetErrorInterface errorCallback, SeatsRollinResponse responseCallback)
	{
		this.errorCallback = errorCallback;
		this.responseCallback = responseCallback;
	}


	@Override
	public void sendResponse(JSONObject response) {
		try
		{
			if (response.getBoolean("error")) {
				// An error reply must carry "code"; without it getString throws and the reply is
				// reported as INTERNAL_ERROR.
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
				// A TypeToken subclass is needed because List<Seat> loses its element type to
				// erasure.
				Type listType = new TypeToken<List<Seat>>(){}.getType();
				List<Seat> list = gson.fromJson(response.getJSONArray("results").toString(), listType);

				responseCallback.successResponse(list);
			}
		}
		catch (JSONException | JsonSyntaxException e)
		{
			// JSONException covers missing or mistyped keys, and JsonSyntaxException covers array
			// items that do not fit Seat.
			errorCallback.responseError("INTERNAL_ERROR", null);
		}
	}
}
