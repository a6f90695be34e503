/*
 * Turns server error payloads and profile data into display text. The extractFirstError overloads
 * and extractFieldsAndErrors read error objects that map field names to arrays of messages and
 * take the first message of each array. isValidationError checks the CODE key that marks coded
 * errors. The other helpers join lists, format phone numbers, build bulleted profile text and read
 * createdAt from either end of a chat message list.
 */
package com.evmevia.rollin.utils;

import android.content.Context;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BulletSpan;
import android.widget.Toast;

import com.evmevia.rollin.R;
import com.evmevia.rollin.models.ChatMessage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageUtils {
    public static void showErrorMessage(Context context, String code, Object content) {
        // The code and content arguments are ignored, and every call shows the same internal error
        // string resource.
        Toast.makeText(context, R.string.internal_error, Toast.LENGTH_LONG).show();
    }

    public static String extractFirstError(Object fields, String field) {
        if(fields instanceof JSONObject) {
            JSONObject object = (JSONObject) fields;
            try {
                return object.getJSONArray(field).getString(0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // This fallback is returned when fields is not a JSONObject or when the field is absent,
        // not an array or empty.
        return "Error interno";
    }

    public static String extractFirstError(JSONArray errors) {
        try {
            String message = errors.getString(0);
            return message;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return "Error interno";
    }

    public static String extractFirstError(Object fields) {
        if(fields instanceof JSONObject) {
            JSONObject object = (JSONObject) fields;
            Iterator<String> keys = object.keys();

            // Keys whose value is not an array are skipped. The first array found decides the
            // result even when it is empty, because the inner call then returns its own fallback.
            // Null means no array was found.
            while (keys.hasNext()) {
                try {
                    return MessageUtils.extractFirstError(object.getJSONArray(keys.next()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    public static List<String[]> extractFieldsAndErrors(Object content) {
        List<String[]> result = new ArrayList<>();

        if(content instanceof JSONObject) {
            try {
                JSONObject response = (JSONObject) content;
                boolean hasCode = false;
                // Any CODE key returns null, because the payload is not a plain field map. A
                // VALIDATION payload without fields instead ends in the catch and returns the
                // empty list.
                if(response.has("CODE")) {
                    if(response.get("CODE").equals("VALIDATION")) {
                        // throws when a validation error carries no "fields" object
                        response.getJSONObject("fields");
                    }
                    hasCode = true;
                }

                if(hasCode) return null;

                Iterator<String> keys = response.keys();
                // Builds one pair per key: {"email":["taken"],"phone":["short","bad"]} yields
                // [email, taken] and [phone, short], in the order keys() supplies. A value that is
                // not an array stops the loop and keeps the pairs built so far.
                while (keys.hasNext()) {
                    String key = keys.next();
                    result.add(new String[]{key, extractFirstError(response.getJSONArray(key))});
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    public static String implode(List<String> list) {
        StringBuilder builder = new StringBuilder();
        // The separator goes only between items, so [a, b, c] gives "a, b, c".
        for (int i = 0; i < list.size(); i++) {
            builder.append(list.get(i));
            if(i != list.size() - 1)
                builder.append(", ");
        }

        return builder.toString();
    }

    public static String format(List<String> errors) {
        if(errors == null) return "";

        StringBuilder builder = new StringBuilder();
        for(String error: errors) {
            builder.append(error).append("\n");
        }

        // Removes the newline after the last error, so [x, y] gives x and y on two lines.
        return builder.deleteCharAt(builder.length() - 1).toString();
    }

    public static boolean isValidationError(Object content){
        if(content instanceof JSONObject) {
            JSONObject object = (JSONObject) content;

            try {
                // When there is no CODE key, get throws and the method returns false.
                return object.get("CODE").equals("VALIDATION");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Returns a placeholder text for null and a rejection text for fewer than ten characters.
     * Otherwise the first ten are used, so 5512345678 becomes (551)234-5678 and any later
     * characters are dropped.
     */
    public static String formatPhone(String phone) {
        if(phone == null) return "No ingresado";
        if(phone.length() < 10) return "Número no válido";

        return "(" + phone.substring(0, 3) + ")" + phone.substring(3, 6) + "-" + phone.substring(6, 10);
    }

    public static CharSequence getRollerMessages(Object data, Context context) {
        List<CharSequence> updates = new ArrayList<>();
        // data must be a JSONObject, or the cast fails.
        JSONObject holder = (JSONObject) data;
        try {
            // isNull is true for both an absent key and a null value, so such sections are
            // skipped. Sections appear in the order personal, vehicle, bank.
            if(!holder.isNull("personal_information")) {
                JSONArray personal_info = holder.getJSONArray("personal_information");
                for (int i = 0; i < personal_info.length(); i++) {
                    String message = personal_info.getString(i) + "\n";
                    SpannableString str = new SpannableString(message);
                    // The BulletSpan, with a 15-pixel gap, covers the whole line including its
                    // newline, so each message shows as its own bullet.
                    str.setSpan(new BulletSpan(15), 0, message.length(), 0);
                    updates.add(str);
                }
            }

            if(!holder.isNull("vehicle_information")) {
                JSONArray vehicle_info = holder.getJSONArray("vehicle_information");
                for (int i = 0; i < vehicle_info.length(); i++) {
                    String message = vehicle_info.getString(i) + "\n";
                    SpannableString str = new SpannableString(message);
                    str.setSpan(new BulletSpan(15), 0, message.length(), 0);
                    updates.add(str);
                }
            }

            if(!holder.isNull("bank_information")) {
                JSONArray bank_info = holder.getJSONArray("bank_information");
                for(int i = 0; i < bank_info.length() ;i++) {
                    String message = bank_info.getString(i) + "\n";
                    SpannableString str = new SpannableString(message);
                    str.setSpan(new BulletSpan(15), 0, message.length(), 0);
                    updates.add(str);
                }
            }

        } catch (JSONException e) {
            // A malformed section discards everything collected so far, and a single
            // invalid-profile string is shown instead.
            updates.clear();
            updates.add(context.getString(R.string.invalid_profile_rollin));
        }

        return TextUtils.concat(updates.toArray(new CharSequence[updates.size()]));
    }

    public static CharSequence getRolliMessages(Object data, Context context) {
        List<CharSequence> updates = new ArrayList<>();
        // Works like getRollerMessages but without the vehicle section and with its own fallback
        // string.
        JSONObject holder = (JSONObject) data;
        try {
            if(!holder.isNull("personal_information")) {
                JSONArray personal_info = holder.getJSONArray("personal_information");
                for (int i = 0; i < personal_info.length(); i++) {
                    String message = personal_info.getString(i) + "\n";
                    SpannableString str = new SpannableString(message);
                    str.setSpan(new BulletSpan(15), 0, message.length(), 0);
                    updates.add(str);
                }

            }

            if(!holder.isNull("bank_information")) {
                JSONArray bank_info = holder.getJSONArray("bank_information");
                for(int i = 0; i < bank_info.length() ;i++) {
                    String message = bank_info.getString(i) + "\n";
                    SpannableString str = new SpannableString(message);
                    str.setSpan(new BulletSpan(15), 0, message.length(), 0);
                    updates.add(str);
                }
            }

        } catch (JSONException e) {
            updates.clear();
            updates.add(context.getString(R.string.invalid_profile_room));
        }

        return TextUtils.concat(updates.toArray(new CharSequence[updates.size()]));
    }

    public static String getLastCreatedAt(List<ChatMessage> messages) {
        // Returns null for a null or empty list; otherwise the last element's createdAt as stored,
        // with no sorting.
        if(messages == null || messages.isEmpty()) return null;
        return messages.get(messages.size() - 1).createdAt;
    }

    public static String getFirstCreatedAt(List<ChatMessage> messages) {
        if(messages == null || messages.isEmpty()) return null;
        return messages.get(0).createdAt;
    }
}
