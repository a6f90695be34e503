/*
 * Wraps three chat endpoints: sending a message to a rollin and fetching its newer or older
 * messages. Each request starts at once and is returned as a Cancelable. Replies are parsed by
 * converters that call the given callback and pass failures to the error callback stored by
 * RollinService.
 */
package com.evmevia.rollin.services;

import com.evmevia.rollin.interfaces.Cancelable;
import com.evmevia.rollin.interfaces.ChatMessageRollinResponse;
import com.evmevia.rollin.interfaces.ChatMessagesRollinResponse;
import com.evmevia.rollin.interfaces.InternetErrorInterface;
import com.evmevia.rollin.models.ChatMessage;
import com.evmevia.rollin.services.converters.ChatMessageResponseConverter;
import com.evmevia.rollin.services.converters.ChatMessagesConverter;
import com.evmevia.rollin.utils.RESTRollinRequest;

public class ChatService extends RollinService {

    private static final String PATH_GET_MESSAGES = "https://backend.example/api/chat/getMessages?XDEBUG_SESSION_START=PHPSTORM";
    private static final String PATH_GET_OLD_MESSAGES = "https://backend.example/api/chat/getOldMessages?XDEBUG_SESSION_START=PHPSTORM";
    private static final String PATH_SEND_MESSAGE = "https://backend.example/api/chat/sendMessage?XDEBUG_SESSION_START=PHPSTORM";

    public ChatService(InternetErrorInterface errorCallback) {
        super(errorCallback);
    }

    /**
     * The body comes from ChatMessage.createMessageRequest, and the reply is turned into the
     * single sent message for the callback.
     */
    public Cancelable sendMessage(String rollinId, String content, ChatMessageRollinResponse callback) {
        ChatMessageResponseConverter converter = new ChatMessageResponseConverter(errorCallback, callback);
        RESTRollinRequest t = new RESTRollinRequest(PATH_SEND_MESSAGE, true, true, converter);
        t.execute(ChatMessage.createMessageRequest(rollinId, content));
        return t;
    }

    /**
     * getMessages and getOldMessages send the same body, built from the rollin id and a message
     * id, and differ only in their endpoint. Both use ChatMessagesConverter to turn the reply into
     * a list of messages.
     */
    public Cancelable getMessages(String rollinId, String messageId, ChatMessagesRollinResponse callback) {
        ChatMessagesConverter converter = new ChatMessagesConverter(errorCallback, callback);
        RESTRollinRequest t = new RESTRollinRequest(PATH_GET_MESSAGES, true, true, converter);
        t.execute(ChatMessage.createGetMessagesRequest(rollinId, messageId));
        return t;
    }

    public Cancelable getOldMessages(String rollinId, String messageId, ChatMessagesRollinResponse callback) {
        ChatMessagesConverter converter = new ChatMessagesConverter(errorCallback, callback);
        RESTRollinRequest t = new RESTRollinRequest(PATH_GET_OLD_MESSAGES, true, true, converter);
        t.execute(ChatMessage.createGetMessagesRequest(rollinId, messageId));
        return t;
    }
}
