/*
 * Represents one chat message as read from the server and adapts it to the chat UI library's
 * IMessage interface. The static helpers build request bodies for sending a message and for
 * fetching the messages of a rollin. getUser wraps the sender fields in a new ChatUser on each
 * call, and getCreatedAt parses the timestamp string each time it is asked.
 */
package com.evmevia.rollin.models;

import com.google.gson.annotations.SerializedName;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.commons.models.IUser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessage implements IMessage {
    public String id;
    public String content;
    @SerializedName("created_at")
    public String createdAt;
    @SerializedName("user_id")
    public String userId;
    @SerializedName("image_id")
    public String imageId;
    public String fullName;

    public static JSONObject createMessageRequest(String rollinId, String content) {
        JSONObject result = new JSONObject();
        try {
            result.put("rollin_id", rollinId);
            result.put("content", content);
        } catch (JSONException e) {
            throw new RuntimeException("Error when creating chat message request");
        }
        return result;
    }

    public static JSONObject createGetMessagesRequest(String rollinId, String updatedAt) {
        JSONObject result = new JSONObject();
        try {
            result.put("rollin_id", rollinId);
            // A null updatedAt leaves created_at out, so the request then carries only rollin_id.
            ModelUtils.put(result, "created_at", updatedAt);
        } catch (JSONException e) {
            throw new RuntimeException("Error when creating chat message request");
        }
        return result;
    }

    @Override
    public String getId() {
        return this.id;
    }

    @Override
    public String getText() {
        return this.content;
    }

    @Override
    public IUser getUser() {
        return new ChatUser(this.userId, this.fullName, this.imageId);
    }

    @Override
    public Date getCreatedAt() {
        Date result = null;
        try {
            // The timestamp must start in the form "2020-01-31 14:05:00" and is read in the
            // device's default time zone; text that does not match from its start throws a
            // RuntimeException instead of returning null.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            result = sdf.parse(this.createdAt);

        } catch (ParseException e) {
            throw new RuntimeException("can not read message date");
        }

        return result;
    }
}
