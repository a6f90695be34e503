/*
 * Turns one parsed JSON reply into a callback. When the "error" flag is true, the "code" and one
 * detail value go to the error callback. Otherwise Gson maps the "results" array into a list of
 * RequestModel for the success callback. A missing or mistyped field, or JSON that does not fit
 * the model, is reported as INTERNAL_ERROR with a null detail.
 */
package com.evmevia.rollin.services.converters;

import com.evmevia.rollin.interfaces.InternetErrorInterface;
import com.evmevia.rollin.interfaces.RequestsRollinResponse;
import com.evmevia.rollin.interfaces.ResponseConverter;
import com.evmevia.rollin.models.RequestModel;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestsResponseConverter implements ResponseConverter
{
	private final InternetErrorInterface errorCallback;
	private final RequestsRollinResponse responseCallback;


	public RequestsResponseConverter(InternetErrorInterface errorCallback, RequestsRollinResponse responseCallback)
	{
		this.errorCallback = errorCallback;
		this.responseCallback = responseCallback;
	}


	@Override
	public void sendResponse(JSONObject response) {
		try
		{
			// getBoolean throws when "error" is absent or not a boolean, so such a reply ends in
			// the catch below rather than on either branch.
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
				// The anonymous TypeToken subclass keeps the element type RequestModel, which
				// erasure would lose with a plain List.class, so Gson builds RequestModel items.
				Type listType = new TypeToken<List<RequestModel>>(){}.getType();
				List<RequestModel> list = gson.fromJson(response.getJSONArray("results").toString(), listType);

				responseCallback.successResponse(list);
			}
		}
		catch (JSONException | JsonSyntaxException e)
		{
			errorCallback.responseError("INTERNAL_ERROR", null);
		}
	}
}
