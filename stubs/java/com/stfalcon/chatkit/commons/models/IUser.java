// Stand-in for the ChatKit library (not served): the author of a chat message.
package com.stfalcon.chatkit.commons.models;

public interface IUser {
    String getId();

    String getName();

    /**
     * @return what the ImageLoader gets as the avatar's url.
     */
    String getAvatar();
}
