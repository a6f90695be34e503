/*
 * Wraps the app's user-side server endpoints (registration, profile, phone and email confirmation,
 * photos, invitations, ride requests, posts, payment card and QR codes) behind one method per
 * call. Each public method builds a JSON body with a model helper or createKeyValueRequest and
 * wraps the caller's callback in a converter for that result type. It then creates a
 * RESTRollinRequest, or an UploadRollinRequest for photos with new files, starts it with execute,
 * and returns it as a Cancelable. Errors go to the errorCallback field inherited from
 * RollinService unless an overload takes its own InternetErrorInterface. The only state kept
 * across calls is the last-email timestamp in the default shared preferences.
 */
package com.evmevia.rollin.services;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.evmevia.rollin.interfaces.Cancelable;
import com.evmevia.rollin.interfaces.CodeRollinResponse;
import com.evmevia.rollin.interfaces.InternetErrorInterface;
import com.evmevia.rollin.interfaces.InvitationsRollinResponse;
import com.evmevia.rollin.interfaces.PassenRollinResponse;
import com.evmevia.rollin.interfaces.PostsRollinResponse;
import com.evmevia.rollin.interfaces.RequestsGroupRollinResponse;
import com.evmevia.rollin.interfaces.RequestsRollinResponse;
import com.evmevia.rollin.interfaces.SimpleCitiesRollinResponse;
import com.evmevia.rollin.interfaces.SimpleRollinResponse;
import com.evmevia.rollin.interfaces.UploadProgressListener;
import com.evmevia.rollin.models.Attachment;
import com.evmevia.rollin.models.InvitationModel;
import com.evmevia.rollin.models.PasswordChange;
import com.evmevia.rollin.models.PaymentInfo;
import com.evmevia.rollin.models.RequestGroup;
import com.evmevia.rollin.models.Rolli;
import com.evmevia.rollin.models.others.Credential;
import com.evmevia.rollin.models.others.FbUploadParameter;
import com.evmevia.rollin.models.others.UploadParameter;
import com.evmevia.rollin.services.converters.CodeResponseConverter;
import com.evmevia.rollin.services.converters.InvitationsResponseConverter;
import com.evmevia.rollin.services.converters.PassenResponseConverter;
import com.evmevia.rollin.services.converters.PostsResponseConverter;
import com.evmevia.rollin.services.converters.RequestsGroupResponseConverter;
import com.evmevia.rollin.services.converters.RequestsResponseConverter;
import com.evmevia.rollin.services.converters.SimpleCitiesResponseConverter;
import com.evmevia.rollin.services.converters.SimpleResponseConverter;
import com.evmevia.rollin.utils.AppState;
import com.evmevia.rollin.utils.RESTRollinRequest;
import com.evmevia.rollin.utils.RequestUtils;
import com.evmevia.rollin.utils.UploadRollinRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class PassenService extends RollinService {
    /**
     * Endpoint addresses, some shared by several methods: registration by both register variants,
     * profile edit by both edit methods, photo upload by both upload methods, pending requests by
     * both overloads, and change-status by accept and reject, so editing one constant changes
     * every method that uses it.
     */
    private static final String PATH_REGISTER = "https://service.example/api/user/register?XDEBUG_SESSION_START=PHPSTORM";
    private static final String PATH_CONFIRM_EMAIL = "https://service.example/api/user/mail/confirmation?XDEBUG_SESSION_START=PHPSTORM";
    private static final String PATH_CONFIRM_PHONE = "https://service.example/api/user/phone/confirmation?XDEBUG_SESSION_START=PHPSTORM";
    private static final String PATH_PROFILE = "https://service.example/api/user/profile";
    private static final String PATH_PROFILE_EDIT = "https://service.example/api/user/profile/edit?XDEBUG_SESSION_START=PHPSTORM";
    private static final String PATH_UPLOAD_PHOTO = "https://service.example/api/user/profile/uploadPhoto";
    private static final String PATH_SEND_PHONE_CODE = "https://service.example/api/user/profile/phone/sendCode";
    private static final String PATH_PHONE_SEARCH = "https://service.example/api/user/searchPhone";
    private static final String PATH_SMS_REGISTER = "https://service.example/api/user/smsRegister";
    private static final String PATH_SMS_REGISTER_VAL = "https://service.example/api/user/confirmSMSRegister";
    private static final String PATH_SEND_EMAIL_LINK = "https://service.example/api/user/profile/email/sendLink";
    private static final String PATH_DELETE_SMS = "https://service.example/api/user/smsDelete";
    private static final String PATH_DELETE_USER = "https://service.example/api/user/delete?XDEBUG_SESSION_START=PHPSTORM";
    private static final String PATH_UPDATE_TOKEN = "https://service.example/api/user/updatePushToken";
    private static final String PATH_CHANGE_PASS = "https://service.example/api/user/changePassword";
    private static final String PATH_SEND_REQUEST = "https://service.example/api/user/sendRequest?XDEBUG_SESSION_START=PHPSTORM";
    private static final String PATH_INVITATION_PENDING = "https://service.example/api/user/invitation/pending";
    private static final String PATH_INVITATION_HISTORICAL = "https://service.example/api/user/invitation/historical";
    private static final String PATH_REQUEST_PENDING = "https://service.example/api/user/request/pending";
    private static final String PATH_REQUEST_HISTORICAL = "https://service.example/api/user/request/historical";
    private static final String PATH_INVITATION_CHANGE_STATUS = "https://service.example/api/user/invitation/changeStatus?XDEBUG_SESSION_START=PHPSTORM";
    private static final String PATH_REQUEST_CANCEL = "https://service.example/api/user/request/cancel";
    private static final String PATH_REQUEST_PENDING_GROUP = "https://service.example/api/user/request/pending/group";
    private static final String PATH_REQUEST_FIGURE_OUT_CITIES = "https://service.example/api//figureOutCities?XDEBUG_SESSION_START=PHPSTORM";
    private static final String PATH_REQUEST_POSTS = "https://service.example/api/user/posts";
    private static final String PATH_ADD_CREDIT = "https://service.example/api/user/creditCard/add?XDEBUG_SESSION_START=PHPSTORM";
    private static final String PATH_DELETE_CREDIT = "https://service.example/api/user/creditCard/remove?XDEBUG_SESSION_START=PHPSTORM";
    private static final String PATH_GENERATE_CODE = "https://service.example/api/user/generateQr?XDEBUG_SESSION_START=PHPSTORM";
    private static final String PATH_CANCEL_ROLLIN = "https://service.example/api/user/cancelRollin?XDEBUG_SESSION_START=PHPSTORM";

    /**
     * Passes the error interface up to RollinService; no other setup is done here.
     */
    public PassenService(InternetErrorInterface ie){
        super(ie);
    }

    /**
     * Sends the same payload as registerWithFacebook except that the boolean handed to
     * createRegisterParameters is false; both post to the same registration endpoint and report
     * through a SimpleResponseConverter.
     */
    public Cancelable register(String name, String lastName, String email, String password, String document,
                                             String phone, String facebookId, SimpleRollinResponse response){
        // The registration, SMS-registration check and city lookups are the only calls here built
        // with the flags true, false. That second flag stays consistent with the other
        // unauthenticated-looking endpoints only by convention, so keep it when copying.
        JSONObject request = Rolli.createRegisterParameters(name, lastName, email, password, document,
                phone, false,facebookId);
        SimpleResponseConverter converter = new SimpleResponseConverter(errorCallback, response);
        RESTRollinRequest task = new RESTRollinRequest(PATH_REGISTER,true,false,converter);
        task.execute(request);
        return task;
    }

    /**
     * Identical to register apart from passing true to createRegisterParameters, so the server
     * receives the same fields with the flag set.
     */
    public Cancelable registerWithFacebook(String name, String lastName, String email, String password, String document,
                                           String phone, String facebookId, SimpleRollinResponse response){
        JSONObject request = Rolli.createRegisterParameters(name, lastName, email, password, document,
                phone, true,facebookId);
        SimpleResponseConverter converter = new SimpleResponseConverter(errorCallback, response);
        RESTRollinRequest task = new RESTRollinRequest(PATH_REGISTER,true,false,converter);
        task.execute(request);
        return task;
    }

    /**
     * The code is wrapped by Rolli.createConfimationRequest; validatePhone uses the same helper
     * and differs only in the endpoint.
     */
    public Cancelable validateEmail(String code, SimpleRollinResponse response){
        SimpleResponseConverter converter = new SimpleResponseConverter(errorCallback, response);
        RESTRollinRequest task = new RESTRollinRequest(PATH_CONFIRM_EMAIL,true,true,converter);
        task.execute(Rolli.createConfimationRequest(code));
        return task;
    }

    /**
     * Sends no body (execute with no arguments); the PassenResponseConverter turns the reply into
     * the object handed to the PassenRollinResponse.
     */
    public Cancelable getProfile(PassenRollinResponse response){
        PassenResponseConverter converter = new PassenResponseConverter(errorCallback, response);
        RESTRollinRequest task = new RESTRollinRequest(PATH_PROFILE,false,true,converter);
        task.execute();
        return task;
    }

    /**
     * Shares the profile-edit endpoint with editProfile but sends only the first and last name
     * built by createPublishProfileParameters.
     */
    public Cancelable editPublishProfile(String fName, String lastName, SimpleRollinResponse response){
        JSONObject request = Rolli.createPublishProfileParameters(fName,lastName);
        SimpleResponseConverter converter = new SimpleResponseConverter(errorCallback, response);
        RESTRollinRequest task = new RESTRollinRequest(PATH_PROFILE_EDIT,true,true,converter);
        task.execute(request);
        return task;
    }

    /**
     * All profile fields, including the levels map and the interest and language lists, go to
     * Rolli.createProfileParameters as given and are posted as one JSON body.
     */
    public Cancelable editProfile(String name,HashMap<String,Boolean> levels,String desc,
                                  List<String> interests,List<String> langs,boolean motorcycle,
                                  String email, String phone, String emergency, SimpleRollinResponse response){
        JSONObject request = Rolli.createProfileParameters(name,levels,desc,interests, langs, motorcycle, email, phone, emergency);
        SimpleResponseConverter converter = new SimpleResponseConverter(errorCallback, response);
        RESTRollinRequest task = new RESTRollinRequest(PATH_PROFILE_EDIT,true,true,converter);
        task.execute(request);
        return task;
    }

    /**
     * Convenience overload that routes errors to the inherited errorCallback.
     */
    public Cancelable uploadPhoto(ContentResolver resolver, List<Attachment> attachments, UploadProgressListener listener, SimpleRollinResponse response){
        return uploadPhoto(resolver, attachments, listener, errorCallback, response);
    }

    /**
     * Example: attachments [A with uri, B with id "7", C with neither, D with uri] give files
     * photo_1_image and photo_4_image and the field pair photo_2 = 7; C is skipped but still uses
     * up index 3.
     */
    public Cancelable uploadPhoto(ContentResolver resolver, List<Attachment> attachments, UploadProgressListener listener, InternetErrorInterface error, SimpleRollinResponse response){
        SimpleResponseConverter converter = new SimpleResponseConverter(error, response);
        List<UploadParameter> files = new ArrayList<>();
        List<String[]> fields = new ArrayList<>();
        // The index is 1-based and advances for every attachment, so each name keeps the
        // attachment's position in the list even when earlier entries are skipped; a null list
        // throws NullPointerException in the loop.
        int i = 1;
        for(Attachment image:attachments){
            // A uri means a new local image to send; an existing photo is sent only by its
            // non-empty id, and uri takes priority when both are set.
            if(image.uri!=null){
                files.add(new UploadParameter("photo_"+String.valueOf(i)+"_image",
                        Uri.parse(image.uri), listener));
            }else if(image.id!=null && image.id.length()>0){
                fields.add(new String[]{"photo_"+String.valueOf(i),String.valueOf(image.id)});
            }
            i++;
        }
        // Any new file forces the multipart upload task; otherwise only ids remain and a plain
        // JSON request is enough.
        if(files.size()>0){
            UploadRollinRequest task = new UploadRollinRequest(PATH_UPLOAD_PHOTO,true,converter);
            // The files are added before execute so they are registered on the task before it
            // starts; the id pairs go in as a two-column array.
            task.addFiles(files,resolver);
            task.execute(fields.toArray(new String[fields.size()][2]));
            return task;
        }else{
            RESTRollinRequest task = new RESTRollinRequest(PATH_UPLOAD_PHOTO,true,true,converter);
            // With an empty attachment list, fields is empty too and an empty-list JSON conversion
            // is still sent.
            task.execute(RequestUtils.parseToJSONObject(fields));
            return task;
        }
    }

    /**
     * Uses the same indexing and branching as uploadPhoto, but builds FbUploadParameter entries
     * without a progress listener, attaches them with addFbFiles, and always takes the error
     * interface from the caller.
     */
    public Cancelable uploadFbPhoto(ContentResolver resolver, List<Attachment> attachments, InternetErrorInterface error, SimpleRollinResponse response){
        SimpleResponseConverter converter = new SimpleResponseConverter(error, response);
        List<FbUploadParameter> files = new ArrayList<>();
        List<String[]> fields = new ArrayList<>();
        int i = 1;
        for(Attachment image:attachments){
            if(image.uri!=null) {
                files.add(new FbUploadParameter("photo_" + String.valueOf(i) + "_image", Uri.parse(image.uri)));
            } else if(image.id!=null && image.id.length()>0){
                fields.add(new String[]{"photo_"+String.valueOf(i),String.valueOf(image.id)});
            }
            i++;
        }
        if(files.size()>0){
            UploadRollinRequest task = new UploadRollinRequest(PATH_UPLOAD_PHOTO,true,converter);
            task.addFbFiles(files,resolver);
            task.execute(fields.toArray(new String[fields.size()][2]));
            return task;
        }else{
            RESTRollinRequest task = new RESTRollinRequest(PATH_UPLOAD_PHOTO,true,true,converter);
            task.execute(RequestUtils.parseToJSONObject(fields));
            return task;
        }
    }

    /**
     * Sends no body.
     */
    public Cancelable sendPhoneCode(SimpleRollinResponse response){
        SimpleResponseConverter converter = new SimpleResponseConverter(errorCallback, response);
        RESTRollinRequest task = new RESTRollinRequest(PATH_SEND_PHONE_CODE,false,true,converter);
        task.execute();
        return task;
    }

    /**
     * Both flags are false here, as in phoneRegistration; the body comes from
     * Credential.getRequestPhoneSearch and the reply is parsed by the same converter as
     * getProfile.
     */
    public Cancelable phoneSearch(String phone, PassenRollinResponse response){
        JSONObject request = Credential.getRequestPhoneSearch(phone);
        PassenResponseConverter converter = new PassenResponseConverter(errorCallback, response);
        RESTRollinRequest task = new RESTRollinRequest(PATH_PHONE_SEARCH,false,false,converter);
        task.execute(request);
        return task;
    }

    /**
     * Body is the single pair phone = the given number.
     */
    public Cancelable phoneRegistration(String phone, SimpleRollinResponse response){
        SimpleResponseConverter converter = new SimpleResponseConverter(errorCallback, response);
        RESTRollinRequest task = new RESTRollinRequest(PATH_SMS_REGISTER,false,false,converter);
        task.execute(RollinService.createKeyValueRequest("phone",phone));
        return task;
    }

    /**
     * Body is the single pair code = the given code; the flags match register rather than
     * phoneRegistration.
     */
    public Cancelable validateSMSRegistration(String code, SimpleRollinResponse response){
        SimpleResponseConverter converter = new SimpleResponseConverter(errorCallback, response);
        RESTRollinRequest task = new RESTRollinRequest(PATH_SMS_REGISTER_VAL,true,false,converter);
        task.execute(RollinService.createKeyValueRequest("code",code));
        return task;
    }

    /**
     * Throttles link requests through the stored timestamp in the default shared preferences of
     * the application context obtained from AppState.
     */
    public Cancelable sendEmailLink(SimpleRollinResponse response){
        Context context = AppState.getInstance().getApplicationContext();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Default -1 and the last>0 test mean a missing or non-positive timestamp always sends.
        // Example: a link sent 10 minutes ago gives 600000 ms, below 900000, so nothing is sent;
        // after 16 minutes it is sent again.
        long last = pref.getLong("last_email_sent",-1);
        if(last>0){
            // If the clock has moved back, now - last is negative and the call is still
            // suppressed.
            long now = System.currentTimeMillis();
            // A link was already sent within the last 15 minutes: report success without resending
            if(now - last < 15*60*1000){
                // The callback fires synchronously and null is returned, so callers must check for
                // null before cancelling.
                response.successResponse();
                return null;
            }
        }
        // The timestamp is stored before the request starts. A send that later fails still
        // starts the 15-minute window.
        pref.edit().putLong("last_email_sent",System.currentTimeMillis()).apply();
        SimpleResponseConverter converter = new SimpleResponseConverter(errorCallback, response);
        RESTRollinRequest task = new RESTRollinRequest(PATH_SEND_EMAIL_LINK,false,true,converter);
        task.execute();
        return task;
    }

    public Cancelable validatePhone(String code, SimpleRollinResponse response){
        SimpleResponseConverter converter = new SimpleResponseConverter(errorCallback, response);
        RESTRollinRequest task = new RESTRollinRequest(PATH_CONFIRM_PHONE,true,true,converter);
        task.execute(Rolli.createConfimationRequest(code));
        return task;
    }

    /**
     * Unlike most methods here, the response comes before the error interface; no body is sent.
     */
    public Cancelable deleteSMS(SimpleRollinResponse response, InternetErrorInterface error){
        SimpleResponseConverter converter = new SimpleResponseConverter(error,response);
        RESTRollinRequest task = new RESTRollinRequest(PATH_DELETE_SMS,false,true,converter);
        task.execute();
        return task;
    }

    /**
     * The code and the user id are passed to execute as two separate single-key objects, not
     * merged into one.
     */
    public Cancelable deleteAccount(String id, String code, SimpleRollinResponse response, InternetErrorInterface error){
        SimpleResponseConverter converter = new SimpleResponseConverter(error,response);
        RESTRollinRequest task = new RESTRollinRequest(PATH_DELETE_USER,true,true,converter);
        task.execute(RollinService.createKeyValueRequest("code",code),
                RollinService.createKeyValueRequest("user",id));
        return task;
    }

    /**
     * The body is built by FIIDService.getPushRequest from the token.
     */
    public Cancelable updatePushToken(String token, SimpleRollinResponse response){
        SimpleResponseConverter converter = new SimpleResponseConverter(errorCallback,response);
        RESTRollinRequest task = new RESTRollinRequest(PATH_UPDATE_TOKEN,true,true,converter);
        task.execute(FIIDService.getPushRequest(token));
        return task;
    }

    /**
     * Old and new passwords go into one body through PasswordChange.createParameters.
     */
    public Cancelable changePassword(String oldPass, String newPassword, SimpleRollinResponse response){
        SimpleResponseConverter converter = new SimpleResponseConverter(errorCallback,response);
        JSONObject request = PasswordChange.createParameters(oldPass,newPassword);
        RESTRollinRequest task = new RESTRollinRequest(PATH_CHANGE_PASS,true,true,converter);
        task.execute(request);
        return task;
    }

    /**
     * Origin, destination and seat count are passed to Rolli.createRollinRequest as given; any
     * seat value, including zero, is forwarded unchanged.
     */
    public Cancelable sendRollinRequest(String origin, String dest, int seats, SimpleRollinResponse response){
        SimpleResponseConverter converter = new SimpleResponseConverter(errorCallback,response);
        JSONObject request = Rolli.createRollinRequest(origin,dest,seats);
        RESTRollinRequest task;
        task = new RESTRollinRequest(PATH_SEND_REQUEST,true,true,converter);
        task.execute(request);
        return task;
    }

    /**
     * Body is room_id = room; the historical variant differs only in endpoint.
     */
    public Cancelable getPendingInvitations(String room, InvitationsRollinResponse response){
        InvitationsResponseConverter converter = new InvitationsResponseConverter(errorCallback, response);
        RESTRollinRequest task = new RESTRollinRequest(PATH_INVITATION_PENDING,false,true,converter);
        task.execute(RollinService.createKeyValueRequest("room_id",room));
        return task;
    }

    /**
     * Same body and converter as getPendingInvitations, aimed at the historical endpoint.
     */
    public Cancelable getHistoricalInvitations(String room, InvitationsRollinResponse response){
        InvitationsResponseConverter converter = new InvitationsResponseConverter(errorCallback, response);
        RESTRollinRequest task = new RESTRollinRequest(PATH_INVITATION_HISTORICAL,false,true,converter);
        task.execute(RollinService.createKeyValueRequest("room_id",room));
        return task;
    }

    /**
     * Builds the body from the whole group through RequestGroup.createPendingRequest.
     */
    public Cancelable getPendingRequests(RequestGroup group, RequestsRollinResponse response){
        RequestsResponseConverter converter = new RequestsResponseConverter(errorCallback, response);
        RESTRollinRequest task = new RESTRollinRequest(PATH_REQUEST_PENDING,false,true,converter);
        task.execute(RequestGroup.createPendingRequest(group));
        return task;
    }

    /**
     * Overload that filters by a room id pair instead of a group object, on the same endpoint.
     */
    public Cancelable getPendingRequests(String room, RequestsRollinResponse response){
        RequestsResponseConverter converter = new RequestsResponseConverter(errorCallback, response);
        RESTRollinRequest task = new RESTRollinRequest(PATH_REQUEST_PENDING,false,true,converter);
        task.execute(RollinService.createKeyValueRequest("room_id",room));
        return task;
    }

    /**
     * Uses the same body helper as the pending group overload, so both endpoints receive the same
     * shape for a given group.
     */
    public Cancelable getHistoricalRequests(RequestGroup group, RequestsRollinResponse response){
        RequestsResponseConverter converter = new RequestsResponseConverter(errorCallback, response);
        RESTRollinRequest task = new RESTRollinRequest(PATH_REQUEST_HISTORICAL,false,true,converter);
        task.execute(RequestGroup.createPendingRequest(group));
        return task;
    }

    /**
     * Sends the invitation id with the status string ACCEPTED through
     * InvitationModel.createChangeStatusRequest.
     */
    public Cancelable acceptInvitation(String id, SimpleRollinResponse response, InternetErrorInterface errorInterface){
        SimpleResponseConverter converter = new SimpleResponseConverter(errorInterface,response);
        JSONObject request = InvitationModel.createChangeStatusRequest(id, "ACCEPTED");
        RESTRollinRequest task;
        task = new RESTRollinRequest(PATH_INVITATION_CHANGE_STATUS,true,true,converter);
        task.execute(request);
        return task;
    }

    /**
     * Falls back to the inherited errorCallback.
     */
    public Cancelable acceptInvitation(String id, SimpleRollinResponse response){
        return acceptInvitation(id, response, errorCallback);
    }

    /**
     * Same request as acceptInvitation on the same endpoint; only the status string REJECTED
     * differs.
     */
    public Cancelable rejectInvitation(String id, SimpleRollinResponse response, InternetErrorInterface errorInterface){
        SimpleResponseConverter converter = new SimpleResponseConverter(errorInterface,response);
        JSONObject request = InvitationModel.createChangeStatusRequest(id, "REJECTED");
        RESTRollinRequest task;
        task = new RESTRollinRequest(PATH_INVITATION_CHANGE_STATUS,true,true,converter);
        task.execute(request);
        return task;
    }

    /**
     * Falls back to the inherited errorCallback.
     */
    public Cancelable rejectInvitation(String id, SimpleRollinResponse response){
        return rejectInvitation(id, response, errorCallback);
    }

    /**
     * Body is request_id = id.
     */
    public Cancelable cancelRequest(String id, SimpleRollinResponse response, InternetErrorInterface errorInterface){
        SimpleResponseConverter converter = new SimpleResponseConverter(errorInterface,response);
        JSONObject request = RollinService.createKeyValueRequest("request_id",id);
        RESTRollinRequest task = new RESTRollinRequest(PATH_REQUEST_CANCEL,true,true,converter);
        task.execute(request);
        return task;
    }

    /**
     * Falls back to the inherited errorCallback.
     */
    public Cancelable cancelRequest(String id, SimpleRollinResponse response){
        return cancelRequest(id,response,errorCallback);
    }

    /**
     * Sends no body; the reply is parsed by RequestsGroupResponseConverter.
     */
    public Cancelable getPendingRequestsGroup(RequestsGroupRollinResponse response){
        RequestsGroupResponseConverter converter = new RequestsGroupResponseConverter(errorCallback, response);
        RESTRollinRequest task = new RESTRollinRequest(PATH_REQUEST_PENDING_GROUP,false,true,converter);
        task.execute();
        return task;
    }

    /**
     * Body is location = the given text; the reply goes through SimpleCitiesResponseConverter.
     */
    public Cancelable figureOutCities(String request, SimpleCitiesRollinResponse response){
        SimpleCitiesResponseConverter converter = new SimpleCitiesResponseConverter(errorCallback, response);
        RESTRollinRequest task = new RESTRollinRequest(PATH_REQUEST_FIGURE_OUT_CITIES,true,false,converter);
        task.execute(RollinService.createKeyValueRequest("location",request));
        return task;
    }

    /**
     * Filter value historial is sent exactly as spelled here.
     */
    public Cancelable getHistoricPosts(PostsRollinResponse response){
        return getPosts("historial",response);
    }

    /**
     * Filter value progress.
     */
    public Cancelable getInProgressPosts(PostsRollinResponse response){
        return getPosts("progress",response);
    }

    /**
     * Filter value pending, the same word used for the pending endpoints elsewhere.
     */
    public Cancelable getActivePosts(PostsRollinResponse response){
        return getPosts("pending",response);
    }

    /**
     * All three post lists share one endpoint and converter; only the filter value in the body
     * changes.
     */
    private Cancelable getPosts(String filter, PostsRollinResponse response){
        PostsResponseConverter converter = new PostsResponseConverter(errorCallback, response);
        RESTRollinRequest task = new RESTRollinRequest(PATH_REQUEST_POSTS,false,true,converter);
        // The pair-array overload of createKeyValueRequest puts both pairs into the request body.
        task.execute(RollinService.createKeyValueRequest(new String[]{"filter", filter},
                new String[]{"XDEBUG_SESSION_START", "PHPSTORM"}));
        return task;
    }

    /**
     * Card number, expiry, CVV and holder names go unchanged into PaymentInfo.createRequest and
     * are posted as one body.
     */
    public Cancelable addCreditCard(String number, String year, String month, String cvv,
                                    String first, String last, SimpleRollinResponse response){
        SimpleResponseConverter converter = new SimpleResponseConverter(errorCallback,response);
        JSONObject request = PaymentInfo.createRequest(number, year, month, cvv, first, last);
        RESTRollinRequest task;
        task = new RESTRollinRequest(PATH_ADD_CREDIT,true,true,converter);
        task.execute(request);
        return task;
    }

    /**
     * Sends no body.
     */
    public Cancelable removeCreditCard(SimpleRollinResponse response){
        SimpleResponseConverter converter = new SimpleResponseConverter(errorCallback,response);
        RESTRollinRequest task;
        task = new RESTRollinRequest(PATH_DELETE_CREDIT,true,true,converter);
        task.execute();
        return task;
    }

    /**
     * Body is rollin_id = id; the reply is parsed by CodeResponseConverter.
     */
    public Cancelable generateQr(String id, CodeRollinResponse response){
        CodeResponseConverter converter = new CodeResponseConverter(errorCallback,response);
        RESTRollinRequest task = new RESTRollinRequest(PATH_GENERATE_CODE,true,true,converter);
        task.execute(RollinService.createKeyValueRequest("rollin_id",id));
        return task;
    }

    /**
     * Same body as generateQr on a different endpoint, with only a success-or-error reply.
     */
    public Cancelable cancelRollin(String id, SimpleRollinResponse response){
        SimpleResponseConverter converter = new SimpleResponseConverter(errorCallback,response);
        RESTRollinRequest task = new RESTRollinRequest(PATH_CANCEL_ROLLIN,true,true,converter);
        task.execute(RollinService.createKeyValueRequest("rollin_id",id));
        return task;
    }
}
