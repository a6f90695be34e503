package com.evmevia.rollin.interfaces;

import com.evmevia.rollin.models.ChatMessage;

/**
 * Success callback carrying a single ChatMessage.
 */
public interface ChatMessageRollinResponse extends RollinResponse {
    void successResponse(ChatMessage message);
}
