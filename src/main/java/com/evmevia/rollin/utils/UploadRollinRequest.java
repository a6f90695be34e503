/*
 * Uploads form fields and files as one multipart POST and reports the parsed JSON reply. Callers
 * queue files with addFiles or addFbFiles before execution. Each file is stored by part name, so a
 * later entry with the same name replaces an earlier one. doInBackground attaches the bearer token
 * when asked, adds each non-empty field and each queued file, runs the call, and maps failures and
 * exceptions to JSONObject results. onPostExecute forwards every result except an INTERRUPTED
 * error to the ResponseConverter.
 */
package com.evmevia.rollin.utils;

import android.content.ContentResolver;
import android.util.Log;

import com.evmevia.rollin.interfaces.ResponseConverter;
import com.evmevia.rollin.models.others.FbUploadParameter;
import com.evmevia.rollin.models.others.UploadParameter;
import com.evmevia.rollin.services.AuthService;
import com.evmevia.rollin.services.HttpService;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.List;

import okhttp3.Headers;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadRollinRequest extends RollinRequest<String[], Void, JSONObject> {

    private final String url;

    private final boolean includeToken;

    private final ResponseConverter responseConverter;

    /**
     * Keyed by part name, which also becomes the stem of the uploaded filename.
     */
    private final HashMap<String, AttachmentBody> files;

    public UploadRollinRequest(String url, boolean includeToken, ResponseConverter responseConverter) {
        this.url = url;
        this.includeToken = includeToken;
        this.responseConverter = responseConverter;
        this.files = new HashMap<>();
    }

    public void addFiles(HashMap<String, AttachmentBody> files) {
        this.files.putAll(files);
    }

    public void addFiles(List<UploadParameter> parameters, ContentResolver contentResolver) {

        for (UploadParameter uploadParameter : parameters) {
            this.files.put(uploadParameter.getName(), new AttachmentBody(uploadParameter.getUri(), contentResolver, uploadParameter.getListener()));
        }

    }

    /**
     * Unlike addFiles, no listener is passed to AttachmentBody.
     */
    public void addFbFiles(List<FbUploadParameter> parameters, ContentResolver contentResolver) {

        for (FbUploadParameter uploadParameter : parameters) {
            this.files.put(uploadParameter.getName(), new AttachmentBody(uploadParameter.getUri(), contentResolver));
        }

    }

    @Override
    protected JSONObject doInBackground(String[]... params) {
        OkHttpClient client = HttpService.getClientInstance();

        Request.Builder builder = new Request.Builder();

        if(includeToken) {

            AuthService authService = AuthService.getInstance();
            // Without valid credentials the login screen opens, and the upload still proceeds with
            // no Authorization header.
            if(authService.hasValidCredentials()) {
                builder.addHeader(RESTRollinRequest.HEADER_AUTHORIZATION, "Bearer " + authService.getToken());
            } else {
                NavigationUtils.backToLogin();
            }

        }

        try {

            MultipartBody.Builder mRequestBody = new MultipartBody.Builder().setType(MultipartBody.FORM);
            // Each param is a name/value pair at indexes 0 and 1; fields with an empty value are
            // skipped, e.g. {"note", ""} adds no part.
            for (String[] param : params) {
                if (!param[1].isEmpty()) {
                    mRequestBody.addFormDataPart(param[0], param[1]);
                }
            }

            // HashMap iteration order is unspecified, so the file parts may appear in any order.
            for (String fileName : files.keySet()) {
                AttachmentBody attachment = files.get(fileName);
                // The key is used both as the form field name and, joined to the attachment's
                // extension, as the filename; e.g. key photo and extension jpg give filename
                // photo.jpg.
                mRequestBody.addPart(Headers.of("Content-Disposition", "form-data; name=\"" + fileName + "\"" + "; filename=\"" + fileName + "." + attachment.getExtension() + "\""), attachment);
            }

            Request request = builder.post(mRequestBody.build()).url(url).build();
            Response response = client.newCall(request).execute();

            if(response.isSuccessful()) {
                ResponseBody body = response.body();
                String responseBody = body.string();
                body.close();
                return new JSONObject(responseBody);
            }

            // A non-success body is only logged; the returned result carries just the status code.
            ResponseBody body = response.body();
            String responseBody = body.string();
            body.close();
            Log.e("Rolling Error", responseBody);
            return RequestUtils.createFailedResponse(response.code());

        } catch (SocketTimeoutException e) {
            // Timeouts are caught before their InterruptedIOException superclass so they are not
            // handled as interruptions.
            return RequestUtils.createResponseFromException(e);
        } catch (InterruptedIOException e) {
            return RequestUtils.createInterruptedResponse();
        } catch (JSONException e) {
            return RequestUtils.createResponseFromException(e);
        } catch (IOException e) {
            return RequestUtils.createResponseFromException(e);
        } catch (Exception e) {
            return RequestUtils.createResponseFromException(e);
        }
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        try {
            // Unlike RESTRollinRequest, an UNAUTHENTICATED code does not redirect to login here;
            // only INTERRUPTED errors are withheld from the converter.
            if(!result.getBoolean("error") || !result.getString("code").equals("INTERRUPTED")) {
                this.responseConverter.sendResponse(result);
            }
        } catch (JSONException e) {
            throw new RuntimeException("WTK error when reading response onPostExecute");
        }
    }

}
