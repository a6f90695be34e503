package com.evmevia.rollin.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.evmevia.rollin.models.Attachment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers for the requests: query strings, request bodies, the synthetic error results that the
 * request tasks hand to the converters, and the local image files sent in uploads.
 */
public class RequestUtils {

    /**
     * Authority of the FileProvider declared in the manifest (paths in res/xml/file_paths.xml).
     */
    private static final String FILE_PROVIDER_AUTHORITY = "com.evmevia.rollin.fileprovider";

    /**
     * Builds "?k1=v1&k2=v2" with keys and values URL-encoded. Values are stringified; keys whose
     * value is null are left out. A null or empty object gives an empty string.
     */
    public static String getQueryString(JSONObject params) {
        if (params == null || params.length() == 0) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        Iterator<String> keys = params.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = params.opt(key);
            if (value == null || value == JSONObject.NULL) {
                continue;
            }
            builder.append(builder.length() == 0 ? "?" : "&")
                    .append(encode(key))
                    .append("=")
                    .append(encode(String.valueOf(value)));
        }
        return builder.toString();
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("UTF-8 is not supported");
        }
    }

    /**
     * Each pair is {key, value}; a later duplicate key overwrites an earlier one.
     */
    public static JSONObject parseToJSONObject(List<String[]> pairs) {
        JSONObject parameters = new JSONObject();
        try {
            for (String[] pair : pairs) {
                parameters.put(pair[0], pair[1]);
            }
        } catch (JSONException e) {
            throw new RuntimeException("Error when converting key value pairs to json");
        }
        return parameters;
    }

    /**
     * Result for a non-2xx HTTP answer. 401 becomes UNAUTHENTICATED, which sends the user back to
     * the login; any other status becomes INTERNAL_ERROR.
     */
    public static JSONObject createFailedResponse(int httpStatus) {
        String code = httpStatus == 401 ? "UNAUTHENTICATED" : "INTERNAL_ERROR";
        return createErrorResponse(code, "HTTP " + httpStatus);
    }

    /**
     * Result for a cancelled request. The request tasks never deliver it.
     */
    public static JSONObject createInterruptedResponse() {
        return createErrorResponse("INTERRUPTED", "Interrupted");
    }

    /**
     * Result for a request that failed without an HTTP answer (timeout, no connection, or a body
     * that is not a JSON object). Timeouts become TIMEOUT; anything else INTERNAL_ERROR.
     */
    public static JSONObject createResponseFromException(Exception e) {
        Log.e("Rolling Error", "Request failed", e);
        String code = e instanceof SocketTimeoutException ? "TIMEOUT" : "INTERNAL_ERROR";
        String message = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
        return createErrorResponse(code, message);
    }

    /**
     * Same envelope as the server's errors: "error", "code" and a "message" for handlers that
     * print the detail.
     */
    private static JSONObject createErrorResponse(String code, String message) {
        JSONObject response = new JSONObject();
        try {
            response.put("error", true);
            response.put("code", code);
            response.put("message", message);
        } catch (JSONException e) {
            throw new RuntimeException("Error when creating error response");
        }
        return response;
    }

    /**
     * Creates an empty image file in the app's external pictures folder, named after the current
     * time, and returns its FileProvider Uri for the camera to write to. Returns null when the
     * storage cannot be accessed.
     */
    public static Uri createPhotoUri(SimpleDateFormat format, Context context) {
        File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (storageDir == null) {
            return null;
        }
        if (!storageDir.exists() && !storageDir.mkdirs()) {
            return null;
        }
        try {
            File image = File.createTempFile("IMG_" + format.format(new Date()) + "_", ".jpg", storageDir);
            return FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, image);
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Checks a Uri returned by a picker before it is cropped. A bare path becomes a file Uri.
     * Returns null when the content behind it cannot be read.
     */
    public static Uri checkUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            String path = uri.getPath();
            if (path == null) {
                return null;
            }
            File file = new File(path);
            return file.canRead() ? Uri.fromFile(file) : null;
        }
        InputStream stream = null;
        try {
            stream = context.getContentResolver().openInputStream(uri);
            return stream == null ? null : uri;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Total size in bytes of the local files of the attachments (those with a uri), i.e. the
     * bytes the upload will report as progress. Unreadable files count as 0.
     */
    public static int getSize(ContentResolver resolver, List<Attachment> attachments) {
        long total = 0;
        if (attachments == null) {
            return 0;
        }
        for (Attachment attachment : attachments) {
            if (attachment != null && attachment.uri != null) {
                total += getSize(resolver, Uri.parse(attachment.uri));
            }
        }
        return (int) Math.min(total, Integer.MAX_VALUE);
    }

    private static long getSize(ContentResolver resolver, Uri uri) {
        try {
            AssetFileDescriptor descriptor = resolver.openAssetFileDescriptor(uri, "r");
            if (descriptor != null) {
                long length = descriptor.getLength();
                descriptor.close();
                if (length != AssetFileDescriptor.UNKNOWN_LENGTH) {
                    return length;
                }
            }
        } catch (Exception e) {
            // Counted from the stream below.
        }

        InputStream stream = null;
        try {
            stream = resolver.openInputStream(uri);
            if (stream == null) {
                return 0;
            }
            long length = 0;
            byte[] buffer = new byte[8192];
            int read;
            while ((read = stream.read(buffer)) > 0) {
                length += read;
            }
            return length;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
