/*
 * Wraps read-only resource endpoints (vehicle brands and references, occupations, music styles,
 * interests, banks, states, cities, events, ads) in calls that build a RESTRollinRequest for one
 * fixed endpoint. The asynchronous calls attach a converter bound to the errorCallback held by
 * RollinService and to the caller's response callback, start the request, and return it as a
 * Cancelable. The synchronous overloads call getSync instead and hand back the parsed list, or
 * null after reporting an error. Static helpers build file and image URLs by appending query
 * parameters to fixed endpoints, without sending any request.
 */
package com.evmevia.rollin.services;

import com.evmevia.rollin.interfaces.AdvertisingRollinResponse;
import com.evmevia.rollin.interfaces.Cancelable;
import com.evmevia.rollin.interfaces.EventsRollinResponse;
import com.evmevia.rollin.interfaces.InternetErrorInterface;
import com.evmevia.rollin.interfaces.ItemListRollinResponse;
import com.evmevia.rollin.interfaces.StringListRollinResponse;
import com.evmevia.rollin.models.SimpleCity;
import com.evmevia.rollin.models.others.Item;
import com.evmevia.rollin.services.converters.AdvertisingResponseConverter;
import com.evmevia.rollin.services.converters.EventsResponseConverter;
import com.evmevia.rollin.services.converters.ItemListResponseConverter;
import com.evmevia.rollin.services.converters.SimpleCityResponseConverter;
import com.evmevia.rollin.services.converters.StringListResponseConverter;
import com.evmevia.rollin.utils.AppState;
import com.evmevia.rollin.utils.RESTRollinRequest;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance keeps the errorCallback passed to its constructor. The asynchronous methods report
 * failures through it via their converters, while the synchronous string-list methods call it
 * themselves.
 */
public class ResourceService extends RollinService{

    /**
     * Absolute endpoint URLs. Every request and URL helper below targets one of these, and any
     * query parameters are added per call.
     */
    private static final String PATH_REFERENCES = "https://api.example/api/resource/vehicle/references";
    private static final String PATH_BRANDS = "https://api.example/api/resource/vehicle/brands";
    private static final String PATH_OCCUPATIONS = "https://api.example/api/resource/occupations";
    private static final String PATH_MUSIC_STYLES = "https://api.example/api/resource/musicStyles";
    private static final String PATH_INTERESTS = "https://api.example/api/resource/interests";
    private static final String PATH_BANKS = "https://api.example/api/resource/banks";
    private static final String PATH_STATES = "https://api.example/api/resource/states";
    private static final String PATH_CITIES = "https://api.example/api/resource/cities";
    private static final String PATH_EVENTS = "https://api.example/api/resource/events";
    private static final String PATH_ADVERTISING = "https://api.example/api/resource/ads";
    private static final String PATH_FILE = "https://api.example/api/resource/file";
    private static final String PATH_IMAGE = "https://api.example/api/resource/image";

    public ResourceService(InternetErrorInterface errorCallback) {
        super(errorCallback);
    }

    /**
     * No parameters are sent, so execute() runs with no arguments and StringListResponseConverter
     * turns the reply into strings for callback. The request itself is returned so the caller can
     * cancel it.
     */
    public Cancelable getVehicleBrands(final StringListRollinResponse callback){
        RESTRollinRequest getRequest = new RESTRollinRequest(PATH_BRANDS, false, false, new StringListResponseConverter(errorCallback, callback));
        getRequest.execute();
        return getRequest;
    }

    public Cancelable getVehicleReferences(String brand, final StringListRollinResponse callback){
        RESTRollinRequest getRequest = new RESTRollinRequest(PATH_REFERENCES, false, false, new StringListResponseConverter(errorCallback, callback));
        // The brand filter is sent as a single key-value request under the key "brand".
        getRequest.execute(RollinService.createKeyValueRequest("brand", brand));
        return getRequest;
    }

    public Cancelable getOccupations(String query, final StringListRollinResponse callback){
        RESTRollinRequest getRequest = new RESTRollinRequest(PATH_OCCUPATIONS, false, false, new StringListResponseConverter(errorCallback, callback));
        // A null query means no "q" key is sent at all, because execute() runs without a body. Any
        // non-null value, including an empty one, is sent under "q".
        if(query != null)
            getRequest.execute(RollinService.createKeyValueRequest("q", query));
        else
            getRequest.execute();
        return getRequest;
    }

    public Cancelable getMusicStyles(String query, final StringListRollinResponse callback){
        RESTRollinRequest getRequest = new RESTRollinRequest(PATH_MUSIC_STYLES, false, false, new StringListResponseConverter(errorCallback, callback));
        // Same null handling as getOccupations: null sends no "q" key.
        if(query != null)
            getRequest.execute(RollinService.createKeyValueRequest("q", query));
        else
            getRequest.execute();
        return getRequest;
    }

    /**
     * Synchronous counterpart of the method above. No converter is attached because getSync
     * returns the raw JSONObject, which is parsed here. Unlike the async overload, query is always
     * sent under "q", even when it is null.
     */
    public List<String> getMusicStyles(final String query){
        RESTRollinRequest getRequest = new RESTRollinRequest(PATH_MUSIC_STYLES, false, false, null);
        JSONObject result = getRequest.getSync(RollinService.createKeyValueRequest("q", query));
        try {
            // The response envelope carries a boolean "error". When it is false, "results" holds a
            // JSON array of strings; for example, ["rock","jazz"] becomes a List<String> of two
            // elements.
            if(!result.getBoolean("error"))
            {
                Gson gson = new Gson();
                // The anonymous TypeToken subclass keeps the generic element type, which Gson
                // needs to build a List<String> rather than a raw list.
                TypeToken<List<String>> type = new TypeToken<List<String>>(){};
                return gson.fromJson(result.getJSONArray("results").toString(), type.getType());

            }else
            {
                // On error the code is always read. The detail is the single "message" string if
                // present, otherwise the "messages" array, otherwise null. The method then returns
                // null, so callers must treat null as failure.
                String code = result.getString("code");
                if(result.has("message"))
                    errorCallback.responseError(code, result.getString("message"));
                else if (result.has("messages"))
                    errorCallback.responseError(code, result.getJSONArray("messages"));
                else
                    errorCallback.responseError(code, null);

                return null;
            }

        }catch (JSONException | JsonSyntaxException ex)
        {
            // Missing keys, wrong JSON types, or a results array Gson cannot map to strings all
            // end here. The server's own code is lost, INTERNAL_ERROR is reported, and null is
            // returned below.
            errorCallback.responseError("INTERNAL_ERROR", null);
        }
        return null;
    }

    public Cancelable getInterests(String query, final StringListRollinResponse callback){
        RESTRollinRequest getRequest = new RESTRollinRequest(PATH_INTERESTS, false, false, new StringListResponseConverter(errorCallback, callback));
        if(query != null)
            getRequest.execute(RollinService.createKeyValueRequest("q", query));
        else
            getRequest.execute();
        return getRequest;
    }

    /**
     * Same flow as the synchronous getMusicStyles, but against the interests endpoint; query is
     * always sent under "q".
     */
    public List<String> getInterests(final String query){
        RESTRollinRequest getRequest = new RESTRollinRequest(PATH_INTERESTS, false, false, null);
        JSONObject result = getRequest.getSync(RollinService.createKeyValueRequest("q", query));
        try {
            if(!result.getBoolean("error"))
            {
                Gson gson = new Gson();
                TypeToken<List<String>> type = new TypeToken<List<String>>(){};
                return gson.fromJson(result.getJSONArray("results").toString(), type.getType());

            }else
            {
                String code = result.getString("code");
                if(result.has("message"))
                    errorCallback.responseError(code, result.getString("message"));
                else if (result.has("messages"))
                    errorCallback.responseError(code, result.getJSONArray("messages"));
                else
                    errorCallback.responseError(code, null);

                return null;
            }

        }catch (JSONException | JsonSyntaxException ex)
        {
            errorCallback.responseError("INTERNAL_ERROR", null);
        }
        return null;
    }

    /**
     * Banks, like states, are decoded into Item objects by ItemListResponseConverter rather than
     * into plain strings.
     */
    public Cancelable getBanks(final ItemListRollinResponse callback){
        RESTRollinRequest getRequest = new RESTRollinRequest(PATH_BANKS, false, false, new ItemListResponseConverter(errorCallback, callback));
        getRequest.execute();
        return getRequest;
    }

    public Cancelable getStates(boolean withActiveCities, final ItemListRollinResponse callback){
        RESTRollinRequest getRequest = new RESTRollinRequest(PATH_STATES, false, false, new ItemListResponseConverter(errorCallback, callback));
        // The "active" flag is sent only when it is true, as the string "true". A false value
        // sends no parameter rather than "false".
        if(withActiveCities) {
            getRequest.execute(RollinService.createKeyValueRequest("active", String.valueOf(true)));
        }else {
            getRequest.execute();
        }
        return getRequest;
    }

    /**
     * Builds the request body through Item.getCityRequest and parses the getSync result with the
     * converter's getResponse. The converter gets a null callback because the list is returned
     * directly instead of being delivered.
     */
    public List<SimpleCity> getCities(String stateId, boolean active){
        SimpleCityResponseConverter converter = new SimpleCityResponseConverter(errorCallback, null);
        RESTRollinRequest cityRequest = new RESTRollinRequest(PATH_CITIES, false, false, null);
        JSONObject request = Item.getCityRequest(stateId, active);
        try {
            request.put("XDEBUG_SESSION_START", "PHPSTORM");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject results = cityRequest.getSync(request);
        List<SimpleCity> cities = converter.getResponse(results);
        return cities;
    }

    /**
     * Same flow as getCities, except that the body comes from Item.getCityFromOriginRequest, which
     * is given both the state id and an origin id.
     */
    public List<SimpleCity> getCitiesFromOrigin(String stateId, String originId){
        SimpleCityResponseConverter converter = new SimpleCityResponseConverter(errorCallback, null);
        RESTRollinRequest cityRequest = new RESTRollinRequest(PATH_CITIES, false, false, null);
        JSONObject request = Item.getCityFromOriginRequest(stateId, originId);
        try {
            request.put("XDEBUG_SESSION_START", "PHPSTORM");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject results = cityRequest.getSync(request);
        List<SimpleCity> cities = converter.getResponse(results);
        return cities;
    }

    /**
     * The city id is sent under "city_id", and EventsResponseConverter delivers the parsed events
     * to callback.
     */
    public Cancelable getEvents(String cityId, final EventsRollinResponse callback){
        EventsResponseConverter converter = new EventsResponseConverter(errorCallback, callback);
        RESTRollinRequest eventRequest = new RESTRollinRequest(PATH_EVENTS, false, false, converter);
        JSONObject request = RollinService.createKeyValueRequest("city_id", cityId);
        try {
            request.put("XDEBUG_SESSION_START", "PHPSTORM");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        eventRequest.execute(request);
        return eventRequest;
    }

    /**
     * No parameters are sent. AdvertisingResponseConverter converts the reply for callback, and
     * the request is returned for cancellation.
     */
    public Cancelable getAdvertising(final AdvertisingRollinResponse callback){
        AdvertisingResponseConverter converter = new AdvertisingResponseConverter(errorCallback, callback);
        RESTRollinRequest eventRequest = new RESTRollinRequest(PATH_ADVERTISING, false, false, converter);
        eventRequest.execute();
        return eventRequest;
    }

    public static String getFileUrl(final String id){
        // The id is concatenated as is, with no encoding. For example, id "42" gives PATH_FILE
        // followed by "?id=42".
        String url = PATH_FILE + "?id=" + id;
        return url;
    }

    public static String getImageUrl(final String id){
        // The width comes from AppState.getWidth(), read at call time. For example, id "7" with a
        // width of 1080 yields PATH_IMAGE followed by "?id=7&width=1080".
        String url = PATH_IMAGE + "?id=" + id + "&width=" + AppState.getWidth();
        return url;
    }

    public static String getImageUrl(final String id, int width){
        String url = PATH_IMAGE + "?id=" + id + "&width=" + width + "&XDEBUG_SESSION_START=PHPSTORM";
        return url;
    }

    public static String getImageUrl(final String id, int width, boolean square){
        // square is encoded as "1" or "0". For example, ("7", 300, true) gives
        // "?id=7&width=300&square=1" after PATH_IMAGE, followed by the fixed trailing parameter.
        String url = PATH_IMAGE + "?id=" + id + "&width=" + width + "&square="+(square ? "1":"0") + "&XDEBUG_SESSION_START=PHPSTORM";
        return url;
    }
}
