/*
 * Maps one JSON reply to a list of SimpleCity objects or to an error report. The "error" flag
 * picks the branch. An error passes its "code" with a "message" string, a "messages" array or
 * null. A success has Gson turn the "results" array into List<SimpleCity> for the success
 * callback. Read or parse failures are reported under the code INTERNAL_ERROR.
 */
package com.evmevia.rollin.services.converters;

import com.evmevia.rollin.interfaces.InternetErrorInterface;
import com.evmevia.rollin.interfaces.ResponseConverter;
import com.evmevia.rollin.interfaces.SimpleCitiesRollinResponse;
import com.evmevia.rollin.models.SimpleCity;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SimpleCitiesResponseConverter implements ResponseConverter
{
	private final InternetErrorInterface errorCallback;
	private final SimpleCitiesRollinResponse responseCallback;


	public SimpleCitiesResponseConverter(InternetErrorInterface errorCallback, SimpleCitiesRollinResponse responseCallback)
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
				Type listType = new TypeToken<List<SimpleCity>>(){}.getType();
				// An empty "results" array yields an empty list, not null, so the success callback
				// still fires with zero cities.
				List<SimpleCity> list = gson.fromJson(response.getJSONArray("results").toString(), listType);

				responseCallback.successResponse(list);
			}
		}
		catch (JSONException | JsonSyntaxException e)
		{
			// The error callback receives null as its detail here, since the failing exception is
			// not passed on.
			errorCallback.responseError("INTERNAL_ERROR", null);
		}
	}
}
