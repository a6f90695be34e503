/*
 * Turns an error payload of unknown shape into one string. Null becomes the separator plus a fixed
 * note, and a String passes through unchanged. ArrayList and JSONArray elements are joined, each
 * followed by ", ", and anything else uses toString.
 */
package com.evmevia.rollin.utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DebugUtils {
    public static String parseError(String separator, Object expecting) {
        if(expecting == null) return separator + ": Unespecified error";

        if(expecting instanceof String)
            return expecting.toString();

        if(expecting instanceof ArrayList) {
            return parseArray(expecting);
        }

        if(expecting instanceof JSONArray) {
            StringBuilder builder = new StringBuilder();
            JSONArray array = (JSONArray) expecting;

            // A nested JSONObject falls through to toString inside the recursive call. For
            // example, ["a","b"] gives "a, b, ". An element that cannot be read is skipped.
            for(int i = 0; i < array.length() ; i++) {
                try {
                    Object element = array.get(i);
                    if(element instanceof JSONObject) {
                        builder.append(parseError(separator, element)).append(", ");
                    }else {
                        builder.append(element.toString()).append(", ");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return builder.toString();
        }

        return expecting.toString();
    }

    private static String parseArray(Object array) {
        ArrayList list = (ArrayList) array;
        StringBuilder builder = new StringBuilder();
        for(Object item: list) {
            builder.append(item.toString()).append(", ");
        }
        return builder.toString();
    }
}
