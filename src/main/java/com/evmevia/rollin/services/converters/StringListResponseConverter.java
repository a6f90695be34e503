/*
 * Maps one JSON reply to a list of strings or to an error report. When "error" is true, the "code"
 * and a "message", a "messages" array or null go to the error callback. Otherwise Gson reads the
 * "results" array as List<String> and passes it to the success callback.
 */
package com.evmevia.rollin.services.converters;

import com.evmevia.rollin.interfaces.InternetErrorInterface;
import com.evmevia.rollin.interfaces.ResponseConverter;
import com.evmevia.rollin.interfaces.StringListRollinResponse;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class StringListResponseConverter implements ResponseConverter
{
	private final InternetErrorInterface errorCallback;
	private final StringListRollinResponse responseCallback;


	public StringListResponseConverter(InternetErrorInterface errorCallback, StringListRollinResponse responseCallback)
	{
		this.errorCallback = errorCallback;
		this.responseCallback = responseCallback;
	}


	@Override
	public void sendResponse(JSONObject response) {
		try
		{
			if (response.getBoolean("error")) {
				// getString throws if "code" is missing, which turns the whole reply into
				// INTERNAL_ERROR.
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
				Type listType = new TypeToken<List<String>>(){}.getType();
				// With a List<String> TypeToken, a JSON array of strings such as ["a","b"] gives a
				// two-item list. An object item cannot become a String, so Gson throws and the
				// catch reports it.
				List<String> list = gson.fromJson(response.getJSONArray("results").toString(), listType);

				responseCallback.successResponse(list);
			}
		}
		catch (JSONException | JsonSyntaxException e)
		{
			// The detail is null here, so callers cannot tell a missing key from a Gson mismatch.
			errorCallback.responseError("INTERNAL_ERROR", null);
		}
	}
}
