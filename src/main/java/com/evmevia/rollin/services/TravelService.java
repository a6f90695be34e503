package com.evmevia.rollin.services;

import android.location.Location;

import com.evmevia.rollin.interfaces.Cancelable;
import com.evmevia.rollin.interfaces.ExtraInfoRollinResponse;
import com.evmevia.rollin.interfaces.InternetErrorInterface;
import com.evmevia.rollin.interfaces.SeatsRollinResponse;
import com.evmevia.rollin.interfaces.SimpleRollinResponse;
import com.evmevia.rollin.interfaces.TrackRollinResponse;
import com.evmevia.rollin.interfaces.TravelRollinResponse;
import com.evmevia.rollin.interfaces.TravelsRollinResponse;
import com.evmevia.rollin.models.NotSendLocation;
import com.evmevia.rollin.models.Rollin;
import com.evmevia.rollin.models.others.ExtraInfo;
import com.evmevia.rollin.services.converters.ExtraInfoResponseConverter;
import com.evmevia.rollin.services.converters.SeatsResponseConverter;
import com.evmevia.rollin.services.converters.SimpleResponseConverter;
import com.evmevia.rollin.services.converters.TrackResponseConverter;
import com.evmevia.rollin.services.converters.TravelResponseConverter;
import com.evmevia.rollin.services.converters.TravelsResponseConverter;
import com.evmevia.rollin.utils.RESTRollinRequest;

import java.util.List;

import org.json.JSONObject;

/**
 * Client for the rollin endpoints. Every method creates a converter for the reply, builds the JSON
 * body, starts the request immediately and returns it as a Cancelable. Results arrive through the
 * callback, not the return value.
 */
public class TravelService extends RollinService {

    private static final String PATH_ROLLIN_LIST = "https://carpool.example/api/rollin/list?XDEBUG_SESSION_START=PHPSTORM";
    private static final String PATH_ROLLIN_GET_USERS = "https://carpool.example/api/rollin/users";
    private static final String PATH_ROLLIN_MATCH_LIST = "https://carpool.example/api/rollin/matchList?XDEBUG_SESSION_START=PHPSTORM";
    private static final String PATH_ROLLIN_LIST_MY_ROLLINS = "https://carpool.example/api/rollin/myRollins";
    private static final String PATH_ROLLIN_STORE = "https://carpool.example/api/rollin/store?XDEBUG_SESSION_START=PHPSTORM";
    private static final String PATH_ROLLIN_UPDATE = "https://carpool.example/api/rollin/update?XDEBUG_SESSION_START=PHPSTORM";
    private static final String PATH_ROLLIN_DELETE = "https://carpool.example/api/rollin/cancel?XDEBUG_SESSION_START=PHPSTORM";
    private static final String PATH_ROLLIN_SHOW = "https://carpool.example/api/rollin/show";
    private static final String PATH_ROLLIN_EXTRA_INFO = "https://carpool.example/api/rollin/getExtraInfo?XDEBUG_SESSION_START=PHPSTORM";
    private static final String PATH_ROLLIN_START = "https://carpool.example/api/rollin/start?XDEBUG_SESSION_START=PHPSTORM";
    private static final String PATH_ROLLIN_END = "https://carpool.example/api/rollin/end?XDEBUG_SESSION_START=PHPSTORM";
    private static final String PATH_ROLLIN_SEND_LOCATION = "https://carpool.example/api/rollin/sendLocation?XDEBUG_SESSION_START=PHPSTORM";
    private static final String PATH_ROLLIN_FROM_ROOM = "https://carpool.example/api/rollin/fromRoom";
    /**
     * TravelService constructor.
     *
     * @param errorCallback Basic callback (for handling connection errors) created for the service methods.
     */
    public TravelService(InternetErrorInterface errorCallback) {
        super(errorCallback);
    }

    /**
     * Gets from server a list of the rollins available (first page).
     *
     * @param startPoint Trip's beginning.
     * @param endPoint Trip's destination.
     * @param seats Number of seats.
     * @param smoking Whether smoking is allowed.
     * @param startDate The date to look for.
     * @param preferredStart Time to look up.
     * @param carColor You can query based on color of car.
     * @param petAcceptance Whether pets are accepted.
     * @param callback A list of rollins, which can be empty.
     */
    public Cancelable list(String startPoint, String endPoint, int seats, boolean smoking, String
            startDate, String preferredStart, String carColor, boolean petAcceptance, TravelsRollinResponse callback) {
        TravelsResponseConverter converter =
                new TravelsResponseConverter(errorCallback, callback);

        // The page is fixed at 1 here. Use the overload taking page for later pages; both send the
        // same filters to the same endpoint.
        JSONObject params = Rollin.createSearchRequest(startPoint, endPoint, seats, smoking, startDate, preferredStart, carColor, petAcceptance,1 );

        RESTRollinRequest request = new RESTRollinRequest(PATH_ROLLIN_LIST, true, true, converter);
        request.execute(params);
        return request;
    }

    /**
     * Gets from server a list of the rollins available, paginated
     *
     * @param startPoint Trip's beginning.
     * @param endPoint Trip's destination.
     * @param seats Number of seats.
     * @param smoking Whether smoking is allowed.
     * @param startDate The date to look for.
     * @param preferredStart Time to look up.
     * @param carColor You can query based on color of car.
     * @param petAcceptance Whether pets are accepted.
     * @param page Used for pagination.
     * @param callback A list of rollins, which can be empty.
     */
    public Cancelable list(String startPoint, String endPoint, int seats, boolean smoking, String
            startDate, String preferredStart, String carColor, boolean petAcceptance,int page, TravelsRollinResponse callback) {
        TravelsResponseConverter converter =
                new TravelsResponseConverter(errorCallback, callback);

        // Pages count from 1, as the single-page overload shows.
        JSONObject params = Rollin.createSearchRequest(startPoint, endPoint, seats, smoking, startDate, preferredStart, carColor, petAcceptance,page );

        RESTRollinRequest request = new RESTRollinRequest(PATH_ROLLIN_LIST, true, true, converter);
        request.execute(params);
        return request;
    }

    /**
     * Gets from server a paginated list of the rollins matching the given criteria.
     */
    public Cancelable matchList(String startPoint, String endPoint, int seats, String
            startDate, String preferredStart, boolean smoking, boolean petAcceptance,int page, TravelsRollinResponse callback) {
        TravelsResponseConverter converter =
                new TravelsResponseConverter(errorCallback, callback);

        // Unlike list, no car colour is sent, and smoking comes after the date and time. Callers
        // moving between the two must reorder their arguments.
        JSONObject params = Rollin.createMatchingRequest(startPoint, endPoint, seats, startDate, preferredStart, smoking, petAcceptance,page );

        RESTRollinRequest request = new RESTRollinRequest(PATH_ROLLIN_MATCH_LIST, true, true, converter);
        request.execute(params);
        return request;
    }

    /**
     * Gets a list of the rollins of the user
     *
     * @param userId The ID of the user.
     * @param rollinStatus Status to filter by.
     * @param callback A list of rollins, which can be empty.
     */
    public Cancelable getOwn(String userId, String rollinStatus, TravelsRollinResponse callback) {
        TravelsResponseConverter converter =
                new TravelsResponseConverter(errorCallback, callback);

        JSONObject params = Rollin.createOwnSearchRequest(userId, rollinStatus);

        // The second flag is false here, as in get and getConfirmedUsers; the other requests in
        // this class pass true.
        RESTRollinRequest request = new RESTRollinRequest(PATH_ROLLIN_LIST_MY_ROLLINS, false, true, converter);
        request.execute(params);
        return request;
    }

    /**
     * Lists rollins tied to a room. The body holds only "room_id", and the reply is parsed as a
     * rollin list like the search calls.
     */
    public Cancelable getPossibleRollinsfromRoom(String roomId, TravelsRollinResponse callback)
    {
        TravelsResponseConverter converter = new TravelsResponseConverter(errorCallback, callback);

        JSONObject params = RollinService.createKeyValueRequest("room_id", roomId);

        RESTRollinRequest request = new RESTRollinRequest(PATH_ROLLIN_FROM_ROOM, true, true, converter);
        request.execute(params);
        return request;
    }


    /**
     * Gets a specific rollin from the server.
     *
     * @param rollinId The ID of the rollin to retrieve
     * @param callback The requested rollin.
     */
    public Cancelable get(String rollinId, TravelRollinResponse callback) {
        TravelResponseConverter converter =
                new TravelResponseConverter(errorCallback, callback);

        JSONObject params = RollinService.createKeyValueRequest("rollin_id", rollinId);

        RESTRollinRequest request = new RESTRollinRequest(PATH_ROLLIN_SHOW, false, true, converter);
        request.execute(params);
        return request;
    }

    /**
     * Stores a new rollin on the server
     *
     * @param startPoint The start point.
     * @param endPoint The end point.
     * @param departureDate The departure date.
     * @param departureTime The departure time.
     * @param carModel The car model to register.
     * @param seats The seats available.
     * @param carColor The car color.
     * @param price The price of the trip.
     * @param canSmoke Boolean, can people smoke on the ride.
     * @param acceptsPets Boolean, can people travel with pets on the ride.
     * @param description Description of the trip.
     * @param maxPassengers Maximum number of passengers.
     * @param callback "isSuccess" boolean response.
     */
    public Cancelable save(String startPoint, String endPoint, String departureDate, String
            departureTime, String carModel, int seats, String carColor, int price, boolean canSmoke,
                           boolean acceptsPets,String description,Integer maxPassengers, SimpleRollinResponse callback) {
        SimpleResponseConverter converter =
                new SimpleResponseConverter(errorCallback, callback);

        // A null room ID makes this the plain store. saveWithRoom is the same call with roomId
        // filled in, so keep both parameter lists in step.
        JSONObject params = Rollin.createStoreRequest(startPoint, endPoint, departureDate, departureTime, carModel, seats, carColor, price, canSmoke, acceptsPets,description,maxPassengers,null);

        RESTRollinRequest request = new RESTRollinRequest(PATH_ROLLIN_STORE, true, true, converter);
        request.execute(params);
        return request;
    }

    /**
     * Same as save, but the new rollin is tied to roomId.
     */
    public Cancelable saveWithRoom(String startPoint, String endPoint, String departureDate, String
            departureTime, String carModel, int seats, String carColor, int price, boolean canSmoke,
                           boolean acceptsPets,String description,Integer maxPassengers,String roomId, SimpleRollinResponse callback) {
        SimpleResponseConverter converter =
                new SimpleResponseConverter(errorCallback, callback);

        JSONObject params = Rollin.createStoreRequest(startPoint, endPoint, departureDate, departureTime, carModel, seats, carColor, price, canSmoke, acceptsPets,description,maxPassengers,roomId);

        RESTRollinRequest request = new RESTRollinRequest(PATH_ROLLIN_STORE, true, true, converter);
        request.execute(params);
        return request;
    }

    /**
     * Updates the values of a rollin. Empty departure time or description are sent as null.
     *
     * @param rollinId The ID of the trip to update.
     * @param departureTime Time trip will start on.
     */
    // TODO: What happens if user reduces to less than booked seats, also if user is author
    public Cancelable update(String rollinId, String departureTime, String description, boolean canSmoke, int availableSeats, SimpleRollinResponse callback) {
        SimpleResponseConverter converter =
                new SimpleResponseConverter(errorCallback, callback);

        // Null and empty strings are both sent as null, so callers need not tell them apart.
        // availableSeats is passed through unchecked.
        JSONObject params = Rollin.createUpdateRequest(rollinId, (departureTime == null || departureTime.isEmpty()) ? null : departureTime,
                (description == null || description.isEmpty()) ? null : description, canSmoke,availableSeats);

        RESTRollinRequest request = new RESTRollinRequest(PATH_ROLLIN_UPDATE, true, true, converter);
        request.execute(params);
        return request;
    }

    /**
     * Cancels the rollin.
     *
     * @param rollinId The ID of the rollin to cancel
     */
    public Cancelable delete(String rollinId, SimpleRollinResponse callback) {
        SimpleResponseConverter converter =
                new SimpleResponseConverter(errorCallback, callback);

        // Cancelling uses its own endpoint, with only the rollin ID in the body.
        JSONObject params = RollinService.createKeyValueRequest("rollin_id", rollinId);

        RESTRollinRequest request = new RESTRollinRequest(PATH_ROLLIN_DELETE, true, true, converter);
        request.execute(params);
        return request;
    }

    /**
     * extraInfoType selects which extra data is requested. The body layout belongs to ExtraInfo.
     */
    public Cancelable getExtraTravelInformation(String travelID,String extraInfoType,ExtraInfoRollinResponse callback){
        ExtraInfoResponseConverter converter =
                new ExtraInfoResponseConverter(errorCallback,callback);
        JSONObject params = ExtraInfo.getRequest(travelID,extraInfoType);

        RESTRollinRequest request = new RESTRollinRequest(PATH_ROLLIN_EXTRA_INFO, true, true, converter);
        request.execute(params);
        return request;
    }

    /**
     * Gets confirmed users for this ride.
     *
     * @param rollinId The ID of the rollin users are looked up.
     * @param callback The seats of the rollin.
     */
    public Cancelable getConfirmedUsers(final String rollinId, final SeatsRollinResponse callback) {
        SeatsResponseConverter converter =
                new SeatsResponseConverter(errorCallback, callback);

        // Unlike the other ID-only calls, this body carries a second pair besides rollin_id.
        JSONObject params = RollinService.createKeyValueRequest(
                new String[] {"rollin_id", rollinId},
                new String[] {"XDEBUG_SESSION_START", "PHPSTORM"});

        RESTRollinRequest request = new RESTRollinRequest(PATH_ROLLIN_GET_USERS, false, true, converter);
        request.execute(params);
        return request;
    }



    /**
     * Starts the trip on the server. The reply goes through TrackResponseConverter rather than
     * being read as a plain success flag.
     */
    public Cancelable startRollin(String rollinId, TrackRollinResponse callback) {
        TrackResponseConverter converter =
                new TrackResponseConverter(errorCallback, callback);

        RESTRollinRequest request = new RESTRollinRequest(PATH_ROLLIN_START, true, true, converter);
        request.execute(RollinService.createKeyValueRequest("rollin_id", rollinId));
        return request;
    }


    /**
     * Ends the trip; only a success flag comes back.
     */
    public Cancelable endRollin(String rollinId, SimpleRollinResponse callback) {
        SimpleResponseConverter converter =
                new SimpleResponseConverter(errorCallback, callback);

        RESTRollinRequest request = new RESTRollinRequest(PATH_ROLLIN_END, true, true, converter);
        request.execute(RollinService.createKeyValueRequest("rollin_id", rollinId));
        return request;
    }

    /**
     * Sends a location of a trip to the server
     *
     * @param rollinId The ID of the rollin
     * @param location Android's native location object
     */
    public Cancelable sendLocation(String rollinId, Location location, SimpleRollinResponse callback) {
        SimpleResponseConverter converter =
                new SimpleResponseConverter(errorCallback, callback);

        RESTRollinRequest request = new RESTRollinRequest(PATH_ROLLIN_SEND_LOCATION, true, true, converter);
        // Single-point variant. It shares the endpoint with the batch overload; only the body
        // built by Rollin differs.
        request.execute(Rollin.createSendLocationRequest(rollinId, location));
        return request;
    }

    /**
     * Sends multiple locations of a trip to the server
     *
     * @param rollinId The ID of the rollin
     * @param locations Locations not sent yet, with date and time
     */
    public Cancelable sendLocation(String rollinId, List<NotSendLocation> locations, SimpleRollinResponse callback) {
        SimpleResponseConverter converter =
                new SimpleResponseConverter(errorCallback, callback);

        RESTRollinRequest request = new RESTRollinRequest(PATH_ROLLIN_SEND_LOCATION, true, true, converter);
        // Sends points read back from TrackDBHelper together with their stored creation times.
        // Nothing is deleted locally here, so stored rows remain until truncate is called.
        request.execute(Rollin.createSendLocationRequest(rollinId, locations));
        return request;
    }
}
