/*
 * Wraps each roller-side server call. Every public method builds a JSON body, either through a
 * model helper or createKeyValueRequest, and picks the converter for the expected reply. It then
 * starts a RESTRollinRequest or UploadRollinRequest at once and returns that request as a
 * Cancelable. Each converter pairs the caller's callback with an InternetErrorInterface. That is
 * the one stored by RollinService unless an overload takes its own. The class holds no state
 * besides that inherited callback, and each call builds a fresh converter and request.
 */
package com.evmevia.rollin.services;

import android.content.ContentResolver;
import android.net.Uri;

import com.evmevia.rollin.interfaces.Cancelable;
import com.evmevia.rollin.interfaces.InternetErrorInterface;
import com.evmevia.rollin.interfaces.InvitationsRollinResponse;
import com.evmevia.rollin.interfaces.PassenRollinResponse;
import com.evmevia.rollin.interfaces.PaymentsRollinResponse;
import com.evmevia.rollin.interfaces.RequestsRollinResponse;
import com.evmevia.rollin.interfaces.RollerCheckResponse;
import com.evmevia.rollin.interfaces.RollerRollinResponse;
import com.evmevia.rollin.interfaces.SimpleRollinResponse;
import com.evmevia.rollin.interfaces.UploadProgressListener;
import com.evmevia.rollin.models.Account;
import com.evmevia.rollin.models.Attachment;
import com.evmevia.rollin.models.RequestModel;
import com.evmevia.rollin.models.Roller;
import com.evmevia.rollin.models.Vehicle;
import com.evmevia.rollin.models.others.UploadParameter;
import com.evmevia.rollin.services.converters.InvitationsResponseConverter;
import com.evmevia.rollin.services.converters.PassenResponseConverter;
import com.evmevia.rollin.services.converters.PaymentsResponseConverter;
import com.evmevia.rollin.services.converters.RequestsResponseConverter;
import com.evmevia.rollin.services.converters.RollerCheckResponseConverter;
import com.evmevia.rollin.services.converters.RollerResponseConverter;
import com.evmevia.rollin.services.converters.SimpleResponseConverter;
import com.evmevia.rollin.utils.RESTRollinRequest;
import com.evmevia.rollin.utils.RequestUtils;
import com.evmevia.rollin.utils.UploadRollinRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class RollerService extends RollinService {

    private static final String PATH_PROFILE = "https://service.example/api/user/profile";

    /**
     * Only becomeRoller posts here, and it calls execute with no parameters.
     */
    private static final String PATH_INVOLVE = "https://service.example/api/roller/involve";
    /**
     * Shared by updateVehicle and editCustomVehicle, which differ only in the Vehicle helper that
     * builds the body.
     */
    private static final String PATH_VEHICLE_UPDATE = "https://service.example/api/roller/vehicle/update?XDEBUG_SESSION_START=PHPSTORM";
    /**
     * Both branches of uploadVehiclePhoto hit this path. The multipart upload is used when any
     * attachment has a uri, and the plain JSON request when none does.
     */
    private static final String PATH_VEHICLE_UPLOAD_PHOTO = "https://service.example/api/roller/vehicle/uploadPhoto?XDEBUG_SESSION_START=PHPSTORM";
    private static final String PATH_ACCOUNT_UPDATE = "https://service.example/api/roller/account/update?XDEBUG_SESSION_START=PHPSTORM";
    private static final String PATH_DOCUMENT_UPLOAD = "https://service.example/api/roller/document/upload?XDEBUG_SESSION_START=PHPSTORM";
    private static final String PATH_CHECK = "https://service.example/api/roller/check?XDEBUG_SESSION_START=PHPSTORM";

    private static final String PATH_SEND_INVITATION = "https://service.example/api/roller/sendInvitation?XDEBUG_SESSION_START=PHPSTORM";

    private static final String PATH_REQUEST_PENDING = "https://service.example/api/roller/request/pending?XDEBUG_SESSION_START=PHPSTORM";
    private static final String PATH_REQUEST_HISTORICAL = "https://service.example/api/roller/request/historical";
    private static final String PATH_INVITATION_PENDING = "https://service.example/api/roller/invitation/pending";
    private static final String PATH_INVITATION_HISTORICAL = "https://service.example/api/roller/invitation/historical";

    /**
     * acceptRequest and rejectRequest both post here; only the status string in the body tells
     * them apart.
     */
    private static final String PATH_REQUEST_CHANGE_STATUS = "https://service.example/api/roller/request/changeStatus?XDEBUG_SESSION_START=PHPSTORM";

    private static final String PATH_INVITATION_CANCEL = "https://service.example/api/roller/invitation/cancel";
    private static final String PATH_CONFIRM_USER = "https://service.example/api/roller/confirmUser";

    /**
     * Public, unlike the other paths, so code outside this class can read the payments address.
     */
    public static final String PATH_PAYMENTS = "https://service.example/api/roller/payments?XDEBUG_SESSION_START=PHPSTORM";

    /**
     * The given callback becomes the default error handler for every method here that takes no
     * error callback of its own.
     */
    public RollerService(InternetErrorInterface errorCallback) {
        super(errorCallback);
    }

    /**
     * Sends a one-entry body built by createKeyValueRequest rather than no body, and
     * RollerResponseConverter parses the reply into a roller for the callback.
     */
    public Cancelable getProfile(RollerRollinResponse callback) {
        RollerResponseConverter converter = new RollerResponseConverter(errorCallback, callback);
        // The first flag is false here, as for the historical requests and both invitation lists,
        // while the other calls here pass true.
        RESTRollinRequest item = new RESTRollinRequest(PATH_PROFILE, false, true, converter);
        item.execute(createKeyValueRequest("XDEBUG_SESSION_START", "PHPSTORM"));
        // execute runs before the return, so the caller receives a request that has already
        // started, typed as Cancelable.
        return item;
    }

    /**
     * The errorCallback parameter shadows the inherited field, so the stored default is not used
     * here, and no shorter overload supplies it.
     */
    public Cancelable becomeRoller(SimpleRollinResponse callback, InternetErrorInterface errorCallback) {
        SimpleResponseConverter converter = new SimpleResponseConverter(errorCallback, callback);
        RESTRollinRequest item = new RESTRollinRequest(PATH_INVOLVE, false, true, converter);
        item.execute();
        return item;
    }

    public Cancelable updateVehicle(String plate, String model, String color, String brand,
                                    HashMap<String, Boolean> features, SimpleRollinResponse callback) {
        JSONObject parameters = Vehicle.createVehicleParameters(plate, model, color, brand, features);
        SimpleResponseConverter converter = new SimpleResponseConverter(errorCallback, callback);

        RESTRollinRequest item = new RESTRollinRequest(PATH_VEHICLE_UPDATE, true, true, converter);
        item.execute(parameters);
        return item;
    }

    /**
     * Same endpoint and converter as updateVehicle. The only difference is that
     * createCustomVehicleParameters builds the body.
     */
    public Cancelable editCustomVehicle(String plate, String model, String color, String brand,
                                    HashMap<String, Boolean> features, SimpleRollinResponse callback) {
        JSONObject parameters = Vehicle.createCustomVehicleParameters(plate, model, color, brand, features);
        SimpleResponseConverter converter = new SimpleResponseConverter(errorCallback, callback);

        RESTRollinRequest item = new RESTRollinRequest(PATH_VEHICLE_UPDATE, true, true, converter);
        item.execute(parameters);
        return item;
    }

    /**
     * Convenience overload that passes the inherited error callback to the full version below.
     */
    public Cancelable uploadVehiclePhoto(ContentResolver resolver, final List<Attachment> attachments,
                                         UploadProgressListener progressListener,
                                         SimpleRollinResponse callback) {
        return uploadVehiclePhoto(resolver, attachments, progressListener, errorCallback, callback);
    }

    /**
     * The errorCallback parameter shadows the field and is what the converter receives.
     */
    public Cancelable uploadVehiclePhoto(ContentResolver resolver, final List<Attachment> attachments,
                                              UploadProgressListener progressListener, InternetErrorInterface errorCallback,
                                              SimpleRollinResponse callback) {
        SimpleResponseConverter converter = new SimpleResponseConverter(errorCallback, callback);

        List<UploadParameter> files = new ArrayList<>();
        List<String[]> fields = new ArrayList<>();
        // The slot number starts at 1 and advances for every attachment, even a skipped one, so
        // each name keeps the attachment's place in the list.
        int i = 1;
        for (Attachment attachment : attachments) {
            // A uri wins over an id. For [uri photo, id "7", neither] this gives file
            // photo_1_image, field photo_2 = "7", and nothing for slot 3.
            if (attachment.uri != null) {
                files.add(new UploadParameter("photo_" + i + "_image", Uri.parse(attachment.uri), progressListener));
            } else if (attachment.id != null && attachment.id.length() > 0) {
                fields.add(new String[] { "photo_" + i, String.valueOf(attachment.id) });
            }
            i++;
        }

        // New photos need a multipart upload; otherwise only the kept photo ids are sent
        if (files.size() > 0) {
            UploadRollinRequest item = new UploadRollinRequest(PATH_VEHICLE_UPLOAD_PHOTO, true, converter);
            item.addFiles(files, resolver);
            // The id pairs travel as form fields beside the file parts. The toArray size fixes
            // only the outer length, and each entry is a two-element pair built above.
            item.execute(fields.toArray(new String[fields.size()][2]));
            return item;
        } else {
            // With no file part, which includes an empty attachment list, the same path receives a
            // JSON object of the id pairs instead.
            RESTRollinRequest item = new RESTRollinRequest(PATH_VEHICLE_UPLOAD_PHOTO, true, true, converter);
            item.execute(RequestUtils.parseToJSONObject(fields));
            return item;
        }
    }

    public Cancelable uploadAccountInformation(String firstName, String lastName, String address, Integer phone, SimpleRollinResponse callback) {
        JSONObject parameters = Account.createParameters(firstName, lastName, address, phone);
        SimpleResponseConverter converter = new SimpleResponseConverter(errorCallback, callback);

        RESTRollinRequest item = new RESTRollinRequest(PATH_ACCOUNT_UPDATE, true, true, converter);
        item.execute(parameters);
        return item;
    }

    public Cancelable uploadDocuments(ContentResolver resolver, List<Attachment> attachments,
                                      UploadProgressListener progressListener, SimpleRollinResponse callback) {
        return uploadDocuments(resolver, attachments, progressListener, errorCallback, callback);
    }

    /**
     * The explicit errorCallback shadows the field. The four-argument overload above passes the
     * stored one.
     */
    public Cancelable uploadDocuments(ContentResolver resolver, List<Attachment> attachments,
                                      UploadProgressListener progressListener, InternetErrorInterface errorCallback,
                                      SimpleRollinResponse callback) {
        SimpleResponseConverter converter = new SimpleResponseConverter(errorCallback, callback);

        UploadRollinRequest item = new UploadRollinRequest(PATH_DOCUMENT_UPLOAD, true, converter);
        List<UploadParameter> items = new ArrayList<>();
        // Each attachment with a uri becomes one file part named by its type, and the others are
        // skipped. Two attachments with the same type yield two parts under one name.
        for (Attachment attachment : attachments) {
            if (attachment.uri != null) {
                items.add(new UploadParameter(attachment.type, Uri.parse(attachment.uri), progressListener));
            }
        }

        // addFiles runs even when no attachment had a uri, so the request is still executed with
        // an empty file list.
        item.addFiles(items, resolver);
        // No extra fields are sent, only the file parts added above.
        item.execute();
        return item;
    }

    /**
     * Sends no parameters, and RollerCheckResponseConverter turns the reply into the result for
     * the RollerCheckResponse callback.
     */
    public Cancelable checkRoller(RollerCheckResponse callback) {
        RollerCheckResponseConverter converter = new RollerCheckResponseConverter(errorCallback, callback);

        RESTRollinRequest item = new RESTRollinRequest(PATH_CHECK, true, true, converter);
        item.execute();
        return item;
    }

    /**
     * plate, email and the int type go unchanged into Roller.createRollinInvitation, which builds
     * the body.
     */
    public Cancelable sendRollinInvitation(String plate, String email, int type, SimpleRollinResponse callback) {
        SimpleResponseConverter converter = new SimpleResponseConverter(errorCallback, callback);

        JSONObject parameters = Roller.createRollinInvitation(plate, email, type);
        RESTRollinRequest item = new RESTRollinRequest(PATH_SEND_INVITATION, true, true, converter);
        item.execute(parameters);
        return item;
    }

    /**
     * Pending requests are fetched for one rollin, sent as rollin_id. The historical list below
     * takes no id and has its first flag false.
     */
    public Cancelable getPendingRequests(String rollinId, RequestsRollinResponse callback) {
        RequestsResponseConverter converter = new RequestsResponseConverter(errorCallback, callback);

        RESTRollinRequest request = new RESTRollinRequest(PATH_REQUEST_PENDING, true, true, converter);
        request.execute(RollinService.createKeyValueRequest("rollin_id", rollinId));
        return request;
    }

    public Cancelable getHistoricalRequests(RequestsRollinResponse callback) {
        RequestsResponseConverter converter = new RequestsResponseConverter(errorCallback, callback);

        RESTRollinRequest request = new RESTRollinRequest(PATH_REQUEST_HISTORICAL, false, true, converter);
        request.execute();
        return request;
    }

    /**
     * Both invitation lists send rollin_id with the first flag false, whereas pending requests
     * pass true.
     */
    public Cancelable getPendingInvitations(String rollinId, InvitationsRollinResponse callback) {
        InvitationsResponseConverter converter = new InvitationsResponseConverter(errorCallback, callback);

        RESTRollinRequest request = new RESTRollinRequest(PATH_INVITATION_PENDING, false, true, converter);
        request.execute(RollinService.createKeyValueRequest("rollin_id", rollinId));

        return request;
    }

    public Cancelable getHistoricalInvitations(String rollinId, InvitationsRollinResponse callback) {
        InvitationsResponseConverter converter = new InvitationsResponseConverter(errorCallback, callback);

        RESTRollinRequest request = new RESTRollinRequest(PATH_INVITATION_HISTORICAL, false, true, converter);
        request.execute(RollinService.createKeyValueRequest("rollin_id", rollinId));

        return request;
    }

    /**
     * The explicit errorCallback shadows the field. The two-argument overload below supplies the
     * stored one.
     */
    public Cancelable acceptRequest(String requestId, SimpleRollinResponse callback, InternetErrorInterface errorCallback) {
        SimpleResponseConverter converter = new SimpleResponseConverter(errorCallback, callback);

        // The status travels as the literal "ACCEPTED"; rejectRequest differs only by "REJECTED".
        JSONObject parameters = RequestModel.createChangeStatusRequest(requestId, "ACCEPTED");
        RESTRollinRequest item = new RESTRollinRequest(PATH_REQUEST_CHANGE_STATUS, true, true, converter);
        item.execute(parameters);
        return item;
    }

    public Cancelable acceptRequest(String requestId, SimpleRollinResponse callback) {
        return acceptRequest(requestId, callback, errorCallback);
    }

    public Cancelable rejectRequest(String requestId, SimpleRollinResponse callback, InternetErrorInterface errorCallback) {
        SimpleResponseConverter converter = new SimpleResponseConverter(errorCallback, callback);

        JSONObject parameters = RequestModel.createChangeStatusRequest(requestId, "REJECTED");
        RESTRollinRequest item = new RESTRollinRequest(PATH_REQUEST_CHANGE_STATUS, true, true, converter);
        item.execute(parameters);
        return item;
    }

    public Cancelable rejectRequest(String requestId, SimpleRollinResponse callback) {
        return rejectRequest(requestId, callback, errorCallback);
    }

    /**
     * The invitation id goes up as invitation_id, and this overload uses its own error callback
     * instead of the field.
     */
    public Cancelable cancelInvitation(String invitationId, SimpleRollinResponse callback, InternetErrorInterface errorCallback) {
        SimpleResponseConverter converter = new SimpleResponseConverter(errorCallback, callback);

        JSONObject parameters = RollinService.createKeyValueRequest("invitation_id", invitationId);
        RESTRollinRequest item = new RESTRollinRequest(PATH_INVITATION_CANCEL, true, true, converter);
        item.execute(parameters);
        return item;
    }

    public Cancelable cancelInvitation(String invitationId, SimpleRollinResponse callback) {
        return cancelInvitation(invitationId, callback, errorCallback);
    }

    /**
     * The qrCode string is sent unchanged under qr_code, and PassenResponseConverter decodes the
     * reply for the callback.
     */
    public Cancelable confirmUser(String qrCode, PassenRollinResponse callback) {
        PassenResponseConverter converter = new PassenResponseConverter(errorCallback, callback);

        JSONObject parameters = RollinService.createKeyValueRequest("qr_code", qrCode);
        RESTRollinRequest item = new RESTRollinRequest(PATH_CONFIRM_USER, true, true, converter);
        item.execute(parameters);
        return item;
    }

    /**
     * Sends no parameters; PaymentsResponseConverter turns the reply into payments for the
     * callback.
     */
    public Cancelable getPayments(PaymentsRollinResponse callback) {
        PaymentsResponseConverter converter = new PaymentsResponseConverter(errorCallback, callback);

        RESTRollinRequest item = new RESTRollinRequest(PATH_PAYMENTS, true, true, converter);
        item.execute();
        return item;
    }

}
