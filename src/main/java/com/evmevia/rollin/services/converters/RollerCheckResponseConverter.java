/*
 * Routes one JSON reply to one of two callbacks. When "error" is true, the "code" and an optional
 * detail go to the error callback. Otherwise the "result" object is bound by Gson to a single
 * RollerCheck and handed to the success callback.
 */
package com.evmevia.rollin.services.converters;

import com.evmevia.rollin.interfaces.InternetErrorInterface;
import com.evmevia.rollin.interfaces.ResponseConverter;
import com.evmevia.rollin.interfaces.RollerCheckResponse;
import com.evmevia.rollin.models.RollerCheck;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public class RollerCheckResponseConverter implements ResponseConverter
{
	private final InternetErrorInterface errorCallback;
	private final RollerCheckResponse responseCallback;


	public RollerCheckResponseConverter(InternetErrorInterface errorCallback, RollerCheckResponse responseCallback)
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
				// A string "message" wins over a "messages" array; with neither key present, the
				// detail passed on is null.
				if (response.has("message")) {
					errorCallback.responseError(code, response.getString("message"));
				} else if (response.has("messages")) {
					errorCallback.responseError(code, response.getJSONArray("messages"));
				} else {
					errorCallback.responseError(code, null);
				}
			} else {
				Gson gson = new Gson();
				responseCallback.successResponse(gson.fromJson(response.getJSONObject("result").toString(), RollerCheck.class));
			}
		}
		catch (JSONException | JsonSyntaxException e)
		{
			// A missing "result", a value that is not an object, or JSON that does not fit
			// RollerCheck all end here under the fixed code INTERNAL_ERROR.
			errorCallback.responseError("INTERNAL_ERROR", null);
		}
	}
}
