package com.evmevia.rollin.interfaces;

import com.evmevia.rollin.models.ChatMessage;

import java.util.List;

/**
 * Success callback carrying a list of ChatMessage objects.
 */
public interface ChatMessagesRollinResponse extends RollinResponse {
    void successResponse(List<ChatMessage> messages);
}
