/*
 * Fixed sender view for the chat UI library, built by ChatMessage.getUser; the avatar it reports
 * is the image id returned unchanged.
 */
package com.evmevia.rollin.models;

import com.stfalcon.chatkit.commons.models.IUser;

public class ChatUser implements IUser {

    private String userId;
    private String fullName;
    private String imageId;

    public ChatUser(String userId, String fullName, String imageId) {
        this.userId = userId;
        this.fullName = fullName;
        this.imageId = imageId;
    }

    @Override
    public String getId() {
        return this.userId;
    }

    @Override
    public String getName() {
        return this.fullName;
    }

    @Override
    public String getAvatar() {
        return this.imageId;
    }
}
