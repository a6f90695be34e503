package com.evmevia.rollin.services;

import com.evmevia.rollin.interfaces.Cancelable;
import com.evmevia.rollin.interfaces.InternetErrorInterface;
import com.evmevia.rollin.interfaces.SimpleRollinResponse;
import com.evmevia.rollin.models.Roller;
import com.evmevia.rollin.models.Rolli;
import com.evmevia.rollin.services.converters.SimpleResponseConverter;
import com.evmevia.rollin.utils.RESTRollinRequest;

import java.util.Map;

import org.json.JSONObject;

/**
 * Thin wrapper over the score endpoints. Each method builds the JSON body, starts the request at
 * once and returns it so the caller can still cancel it.
 */
public class ScoreService extends RollinService {

    private static final String PATH_SCORE_CAPTAIN = "https://carpool.example/api/score/captain?XDEBUG_SESSION_START=PHPSTORM";
    private static final String PATH_SCORE_PARTNERS = "https://carpool.example/api/score/partners?XDEBUG_SESSION_START=PHPSTORM";
    private static final String PATH_SCORE_APP = "https://carpool.example/api/score/app?XDEBUG_SESSION_START=PHPSTORM";

    /**
     * ScoreService constructor.
     *
     * @param errorCallback Basic callback (for handling connection errors) created for the service methods.
     */
    public ScoreService(InternetErrorInterface errorCallback) {
        super(errorCallback);
    }

    /**
     * Scores the captain of an specific trip (the driver).
     *
     * @param rollinId The ID of the rollin the score is applied to.
     * @param score The score provided.
     * @param callback "isSuccess" boolean response.
     */
    public Cancelable scoreCaptain(String rollinId, float score, SimpleRollinResponse callback) {
        // The converter is handed both the shared connection-error callback and this call's
        // callback, and receives the server reply.
        SimpleResponseConverter converter =
                new SimpleResponseConverter(errorCallback, callback);

        // The captain body layout is owned by Roller; this method only picks the endpoint.
        JSONObject params = Roller.createScoreCaptainRequest(rollinId, score);

        RESTRollinRequest request = new RESTRollinRequest(PATH_SCORE_CAPTAIN, true, true, converter);
        request.execute(params);
        return request;
    }

    /**
     * Sets the score of the parters of a specific travel.
     *
     * @param rollinId The ID of the rollin those partners traveled.
     * @param userIdToScore A map that associates the User ID to score with his score.
     * @param callback "isSuccess" boolean response.
     */
    public Cancelable scorePartners(String rollinId, Map<String,Float> userIdToScore, SimpleRollinResponse callback) {
        SimpleResponseConverter converter =
                new SimpleResponseConverter(errorCallback, callback);

        // All partners go in one request, so a single reply covers the whole map rather than each
        // user.
        JSONObject params = Rolli.createScorePartnersRequest(rollinId, userIdToScore);

        RESTRollinRequest request = new RESTRollinRequest(PATH_SCORE_PARTNERS, true, true, converter);
        request.execute(params);
        return request;
    }

    /**
     * Scores the app. The request also contains the version code of the app.
     *
     * @param scoreValue The score value.
     * @param callback "isSuccess" boolean response.
     */
    public Cancelable scoreApp(int scoreValue, SimpleRollinResponse callback) {
        SimpleResponseConverter converter =
                new SimpleResponseConverter(errorCallback, callback);

        // The score is sent as text. The version is always the literal 35, whatever build is
        // installed, until this line is edited.
        JSONObject params = RollinService.createKeyValueRequest(
                new String[] {"value"   ,String.valueOf(scoreValue)},
                new String[] {"version", String.valueOf(35)});
        RESTRollinRequest request = new RESTRollinRequest(PATH_SCORE_APP, true, true, converter);
        request.execute(params);
        return request;
    }
}
