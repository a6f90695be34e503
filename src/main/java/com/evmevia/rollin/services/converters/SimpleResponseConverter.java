/*
 * Handles replies that carry no payload. Success calls successResponse with no arguments and
 * ignores every other key. An error passes "code" with a detail chosen in the order "fields"
 * object, "message" string, "messages" value of any JSON type, then null.
 */
package com.evmevia.rollin.services.converters;

import com.evmevia.rollin.interfaces.InternetErrorInterface;
import com.evmevia.rollin.interfaces.ResponseConverter;
import com.evmevia.rollin.interfaces.SimpleRollinResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class SimpleResponseConverter implements ResponseConverter
{
	private final InternetErrorInterface errorCallback;
	private final SimpleRollinResponse responseCallback;


	public SimpleResponseConverter(InternetErrorInterface errorCallback, SimpleRollinResponse responseCallback)
	{
		this.errorCallback = errorCallback;
		this.responseCallback = responseCallback;
	}


	@Override
	public void sendResponse(JSONObject response)
	{
		try
		{
			if (response.getBoolean("error"))
			{
				String code = response.getString("code");
				if (response.has("fields"))
				{
					errorCallback.responseError(code, response.getJSONObject("fields"));
				}
				else if (response.has("message"))
				{
					errorCallback.responseError(code, response.getString("message"));
				}
				else if (response.has("messages"))
				{
					// "messages" is read as a plain Object, so an array, a string or any other
					// JSON value passes without throwing.
					Object messages = response.get("messages");
					errorCallback.responseError(code, messages);
				}
				else
				{
					errorCallback.responseError(code, null);
				}
			}
			else
			{
				responseCallback.successResponse();
			}
		}
		catch (JSONException e)
		{
			// Only JSONException is caught, because nothing here parses with Gson.
			errorCallback.responseError("INTERNAL_ERROR", null);
		}
	}
}
