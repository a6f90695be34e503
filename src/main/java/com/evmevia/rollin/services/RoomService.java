/*
 * Wraps the room endpoints the same way as the roller calls. Each method builds a body through a
 * Room helper or createKeyValueRequest and pairs the callback with the inherited error callback in
 * a converter. It then starts a RESTRollinRequest and returns it as a Cancelable. Searches and
 * room lists decode through RoomsResponseConverter, a single room through RoomResponseConverter,
 * and writes through SimpleResponseConverter. No state is kept between calls beyond that error
 * callback.
 */
package com.evmevia.rollin.services;

import com.evmevia.rollin.interfaces.Cancelable;
import com.evmevia.rollin.interfaces.InternetErrorInterface;
import com.evmevia.rollin.interfaces.RoomRollinResponse;
import com.evmevia.rollin.interfaces.RoomsRollinResponse;
import com.evmevia.rollin.interfaces.SimpleRollinResponse;
import com.evmevia.rollin.models.Room;
import com.evmevia.rollin.services.converters.RoomResponseConverter;
import com.evmevia.rollin.services.converters.RoomsResponseConverter;
import com.evmevia.rollin.services.converters.SimpleResponseConverter;
import com.evmevia.rollin.utils.RESTRollinRequest;

import org.json.JSONObject;

public class RoomService extends RollinService {

    private static final String PATH_ROOM_LIST = "https://service.example/api/room/list?XDEBUG_SESSION_START=PHPSTORM";
    private static final String PATH_ROOM_SHOW = "https://service.example/api/room/show";
    private static final String PATH_ROOM_STORE = "https://service.example/api/room/store?XDEBUG_SESSION_START=PHPSTORM";
    private static final String PATH_ROOM_UPDATE = "https://service.example/api/room/update?XDEBUG_SESSION_START=PHPSTORM";
    private static final String PATH_ROOM_DELETE = "https://service.example/api/room/delete?XDEBUG_SESSION_START=PHPSTORM";
    private static final String PATH_ROOM_MATCH_LIST = "https://service.example/api/room/matchList?XDEBUG_SESSION_START=PHPSTORM";

    private static final String PATH_ROOM_OWN = "https://service.example/api/room/myRooms";
    private static final String PATH_POSSIBLE_ROOMS_FROM_ROLLIN = "https://service.example/api/room/possibleRooms?XDEBUG_SESSION_START=PHPSTORM";

    public RoomService(InternetErrorInterface errorCallback) {
        super(errorCallback);
    }

    /**
     * The page number is fixed at 1 here. The second overload takes pageNumber explicitly and is
     * otherwise identical.
     */
    public Cancelable list(String type, String location, int peopleAmount, String startDate, String endDate, String sortBy,
                         boolean searchOnPublicRooms, RoomsRollinResponse callback) {
        RoomsResponseConverter converter = new RoomsResponseConverter(errorCallback, callback);

        JSONObject parameters = Room.createSearchRequest(type, location, peopleAmount, startDate, endDate, sortBy, searchOnPublicRooms, 1);
        RESTRollinRequest item = new RESTRollinRequest(PATH_ROOM_LIST, true, true, converter);
        item.execute(parameters);
        return item;
    }

    public Cancelable list(String type, String location, int peopleAmount, String startDate, String endDate, String sortBy,
                           boolean searchOnPublicRooms, int pageNumber, RoomsRollinResponse callback) {
        RoomsResponseConverter converter = new RoomsResponseConverter(errorCallback, callback);

        JSONObject parameters = Room.createSearchRequest(type, location, peopleAmount, startDate, endDate, sortBy, searchOnPublicRooms, pageNumber);
        RESTRollinRequest item = new RESTRollinRequest(PATH_ROOM_LIST, true, true, converter);
        item.execute(parameters);
        return item;
    }

    /**
     * Unlike list, this takes no sortBy, uses its own endpoint and builds its body with
     * createMatchingSearchRequest.
     */
    public Cancelable matchList(String type, String location, int peopleAmount, String startDate, String endDate,
                                boolean searchOnPublicRooms, int pageNumber, RoomsRollinResponse callback) {
        RoomsResponseConverter converter = new RoomsResponseConverter(errorCallback, callback);

        JSONObject parameters = Room.createMatchingSearchRequest(type, location, peopleAmount, startDate, endDate, searchOnPublicRooms, pageNumber);
        RESTRollinRequest item = new RESTRollinRequest(PATH_ROOM_MATCH_LIST, true, true, converter);
        item.execute(parameters);
        return item;
    }

    /**
     * The id goes up as room_id with the first flag false, as for getOwn, while the write calls
     * here pass true.
     */
    public Cancelable get(String id, RoomRollinResponse callback) {
        RoomResponseConverter converter = new RoomResponseConverter(errorCallback, callback);
        JSONObject parameters = RollinService.createKeyValueRequest("room_id", id);
        RESTRollinRequest item = new RESTRollinRequest(PATH_ROOM_SHOW, false, true, converter);

        item.execute(parameters);
        return item;
    }

    /**
     * Delegates with rollinId null and rollinKey -1, so a plain save and a save tied to a rollin
     * share one code path.
     */
    public Cancelable save(String name, String description, String address, String country, String state,
                           String city, int capacity, boolean active, SimpleRollinResponse callback) {
        return saveWithRollin(name, description, address, country, state, city, capacity, active, null, -1, callback);
    }

    /**
     * rollinId and rollinKey pass unchanged into Room.createStoreRequest along with the room
     * fields.
     */
    public Cancelable saveWithRollin(String name, String description, String address, String country, String state,
                           String city, int capacity, boolean active,
                           String rollinId, int rollinKey, SimpleRollinResponse callback) {
        SimpleResponseConverter converter = new SimpleResponseConverter(errorCallback, callback);
        JSONObject parameters = Room.createStoreRequest(name, description, address, country, state, city, capacity, active, rollinId, rollinKey);
        RESTRollinRequest item = new RESTRollinRequest(PATH_ROOM_STORE, true, true, converter);

        item.execute(parameters);
        return item;
    }

    /**
     * The body carries only id, name, active and capacity, built by Room.createUpdateRequest.
     */
    public Cancelable update(String id, String name, boolean active, int capacity, SimpleRollinResponse callback) {
        SimpleResponseConverter converter = new SimpleResponseConverter(errorCallback, callback);
        JSONObject parameters = Room.createUpdateRequest(id, name, active, capacity);
        RESTRollinRequest item = new RESTRollinRequest(PATH_ROOM_UPDATE, true, true, converter);

        item.execute(parameters);
        return item;
    }

    /**
     * The room id is the only parameter, under room_id, and the reply goes through
     * SimpleResponseConverter like the other writes.
     */
    public Cancelable delete(String id, SimpleRollinResponse callback) {
        SimpleResponseConverter converter = new SimpleResponseConverter(errorCallback, callback);
        JSONObject parameters = RollinService.createKeyValueRequest("room_id", id);
        RESTRollinRequest item = new RESTRollinRequest(PATH_ROOM_DELETE, true, true, converter);

        item.execute(parameters);
        return item;
    }

    /**
     * filter is sent unchanged under the key filter, and the reply is decoded as a room list.
     */
    public Cancelable getOwn(String filter, RoomsRollinResponse callback) {
        RoomsResponseConverter converter = new RoomsResponseConverter(errorCallback, callback);
        JSONObject parameters = RollinService.createKeyValueRequest("filter", filter);
        RESTRollinRequest item = new RESTRollinRequest(PATH_ROOM_OWN, false, true, converter);

        item.execute(parameters);
        return item;
    }

    /**
     * Sends only rollin_id and decodes the reply as a room list, the same as a search result.
     */
    public Cancelable getPossibleRoomsFromRollin(String rollinId, RoomsRollinResponse callback) {
        RoomsResponseConverter converter = new RoomsResponseConverter(errorCallback, callback);
        JSONObject parameters = RollinService.createKeyValueRequest("rollin_id", rollinId);
        RESTRollinRequest item = new RESTRollinRequest(PATH_POSSIBLE_ROOMS_FROM_ROLLIN, true, true, converter);

        item.execute(parameters);
        return item;
    }

}
