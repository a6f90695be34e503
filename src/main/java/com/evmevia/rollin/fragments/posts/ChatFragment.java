/*
 * Runs the chat of one rollin, identified by rollinId. Cached messages from HistoryMessageDBHelper
 * show first, then ChatService fetches newer ones after the newest cached timestamp. Older pages
 * load as the user scrolls, and messages pushed by local broadcast for this rollin are added live.
 * Each message received or confirmed as sent is also written to the local history. The order of
 * calls matters: getInstance sets rollinId and contextOption, onCreateView builds the ChatService
 * that onViewCreated uses at once, onViewCreated creates the adapter and starts the first fetch,
 * and onStart and onStop register the receiver and restart or cancel fetches.
 */
package com.evmevia.rollin.fragments.posts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evmevia.rollin.R;
import com.evmevia.rollin.interfaces.Cancelable;
import com.evmevia.rollin.interfaces.ChatMessageRollinResponse;
import com.evmevia.rollin.interfaces.ChatMessagesRollinResponse;
import com.evmevia.rollin.interfaces.InternetErrorInterface;
import com.evmevia.rollin.models.ChatMessage;
import com.evmevia.rollin.services.ChatService;
import com.evmevia.rollin.services.HistoryMessageDBHelper;
import com.evmevia.rollin.services.ResourceService;
import com.evmevia.rollin.utils.MessageUtils;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.messages.MessageInput;
import com.stfalcon.chatkit.messages.MessagesList;
import com.stfalcon.chatkit.messages.MessagesListAdapter;

import java.util.List;

public class ChatFragment extends Fragment implements InternetErrorInterface, MessageInput.InputListener, MessagesListAdapter.OnLoadMoreListener {
    private MessagesList chatMsgList;
    private String rollinId;
    private ChatMessage messageToSent;
    private MessageInput chatMsgInput;
    private ChatService chatService;
    /**
     * When 1 the chat is read-only: input is disabled and no send listener is attached. Any other
     * value allows sending after the first fetch.
     */
    private int contextOption;
    private MessagesListAdapter<ChatMessage> adapter;
    private RelativeLayout chatContainer;
    private TextView frgChatTx;
    /**
     * Handle for the current newer-message or older-page fetch; onLoadMore overwrites it, so
     * onStop cancels whichever was started last.
     */
    private Cancelable loadMessagesTask;
    /**
     * Handle for the latest send; only that one is cancelled on stop.
     */
    private Cancelable messageTask;
    /**
     * Cursor for older pages, passed to getOldMessages; while it is null, onLoadMore does nothing.
     */
    private String firstCreatedAt;
    /**
     * The point from which getMessages asks for newer messages, taken from the cached history.
     */
    private String lastCreatedAt;
    /**
     * True once the newer-message response has arrived. onStart and onStop use it so this fetch
     * runs once per view, but is redone if a stop cancelled it before it finished.
     */
    private boolean newMessagesLoaded;
    private HistoryMessageDBHelper dbHelper;
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bd = intent.getExtras();
            // Broadcasts for other rollins are ignored. A matching one carries the message as JSON
            // under "message", which is shown at the start with scrolling and saved to history.
            if (bd == null) return;
            String rollinId = bd.getString("rollin_id");
            if (ChatFragment.this.rollinId.equals(rollinId)) {
                String msg = bd.getString("message");
                ChatMessage message = new Gson().fromJson(msg, ChatMessage.class);
                if (message != null) {
                    adapter.addToStart(message, true);
                    dbHelper.insertHistory(rollinId, message);
                }
            }
        }
    };

    /**
     * The values go into fields, not arguments; they survive recreation only through
     * onSaveInstanceState and the restore in onViewCreated.
     */
    public static ChatFragment getInstance(String rollinId, int contextOption) {
        ChatFragment fragment = new ChatFragment();
        fragment.rollinId = rollinId;
        fragment.contextOption = contextOption;
        return fragment;
    }

    private final ChatMessagesRollinResponse messageOldResponse = new ChatMessagesRollinResponse() {
        @Override
        public void successResponse(List<ChatMessage> successResponse) {
            // An empty page leaves the cursor unchanged, so the next onLoadMore asks with the same
            // timestamp.
            if (successResponse.isEmpty()) {
                return;
            }
            // The page comes newest first: its last message is the oldest known, the next cursor.
            firstCreatedAt = MessageUtils.getLastCreatedAt(successResponse);
            for (ChatMessage chatMessage : successResponse) {
                dbHelper.insertHistory(rollinId, chatMessage);
            }
            // addToEnd places the page after everything already shown, on the older side of the
            // list.
            adapter.addToEnd(successResponse, false);
        }
    };

    private final ChatMessagesRollinResponse messageResponse = new ChatMessagesRollinResponse() {

        @Override
        public void successResponse(List<ChatMessage> successResponse) {
            // Set here only when the cache gave no cursor, for example on a first visit with no
            // history.
            if (firstCreatedAt == null)
                firstCreatedAt = MessageUtils.getFirstCreatedAt(successResponse);
            // Sending becomes possible only after this first sync, and never in read-only mode.
            if (contextOption != 1)
                chatMsgInput.setInputListener(ChatFragment.this);
            // Each addToStart goes in front of the previous one, so the response's last element
            // ends up at the start. Only that last add scrolls: for 3 messages, items 0 and 1 are
            // added quietly and item 2 scrolls the list.
            for (int i = 0; i < successResponse.size(); i++) {
                ChatMessage chatMessage = successResponse.get(i);
                adapter.addToStart(chatMessage, i == successResponse.size() - 1);
                dbHelper.insertHistory(rollinId, chatMessage);
            }
            // Older pages can be requested only after this fetch has answered, so no older-page
            // fetch starts before it.
            adapter.setLoadMoreListener(ChatFragment.this);
            newMessagesLoaded = true;
        }
    };

    private final ChatMessageRollinResponse messageSentSuccess = new ChatMessageRollinResponse() {
        @Override
        public void successResponse(ChatMessage successResponse) {
            // The shown bubble is the locally built message stamped with the server's createdAt,
            // while history stores the message the server returned.
            messageToSent.createdAt = successResponse.createdAt;
            dbHelper.insertHistory(rollinId, successResponse);
            adapter.addToStart(messageToSent, true);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Built here because onViewCreated, which runs next, starts a fetch with it.
        chatService = new ChatService(this);
        View v = inflater.inflate(R.layout.fragment_chat, container, false);
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mMessageReceiver,
                new IntentFilter("com.evmevia.rollin.messages"));
        // adapter is null when no user id was found, so nothing loads then. The first start after
        // onViewCreated finds loadMessagesTask set and skips. A later start refetches only if
        // onStop cancelled an unfinished fetch and cleared the handle.
        if (adapter != null && !newMessagesLoaded && loadMessagesTask == null)
            loadMessagesTask = chatService.getMessages(rollinId, lastCreatedAt, messageResponse);
    }

    @Override
    public void onStop() {
        // Pushed messages are received only between onStart and onStop.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mMessageReceiver);
        if (loadMessagesTask != null) {
            loadMessagesTask.cancel(true);
            // If the newer fetch never completed, the handle is cleared so the next onStart
            // retries it. Otherwise it is kept, and newMessagesLoaded already blocks a reload.
            if (!newMessagesLoaded)
                loadMessagesTask = null;
        }
        if (messageTask != null)
            messageTask.cancel(true);
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        chatMsgList = (MessagesList) view.findViewById(R.id.chat_msg_list);
        frgChatTx = (TextView) view.findViewById(R.id.frg_chat_tx);
        chatContainer = (RelativeLayout) view.findViewById(R.id.chat_container);
        chatMsgInput = (MessageInput) view.findViewById(R.id.chat_msg_input);
        // Restores what getInstance had set; the restored firstCreatedAt is replaced below when a
        // user id exists.
        if (savedInstanceState != null) {
            rollinId = savedInstanceState.getString("rollin_id");
            firstCreatedAt = savedInstanceState.getString("first_created_at");
            contextOption = savedInstanceState.getInt("rollin_context");
        }
        if (contextOption == 1)
            chatMsgInput.setEnabled(false);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The stored user id becomes the adapter's sender id. Without it the chat is hidden, a
        // notice is shown, and the adapter stays null.
        String user_id = sharedPreferences.getString("user_id", null);
        if (user_id != null) {
            // 36 dp converted to pixels for avatar requests, for example 72 px at density 2,
            // passed to ResourceService.getImageUrl with each image reference.
            final float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36, getResources().getDisplayMetrics());
            final ImageLoader imageLoader = new ImageLoader() {
                @Override
                public void loadImage(ImageView imageView, String url) {
                    Picasso.with(getContext()).load(ResourceService.getImageUrl(url, (int) px, true)).into(imageView);
                }
            };
            adapter = new MessagesListAdapter<>(user_id, imageLoader);
            dbHelper = new HistoryMessageDBHelper(getContext());
            // Cached history is shown before any network call, and its timestamps set both
            // cursors: firstCreatedAt for older pages and lastCreatedAt for the newer fetch.
            List<ChatMessage> lastMessages = dbHelper.extractMessages(rollinId);
            adapter.addToEnd(lastMessages, false);
            firstCreatedAt = MessageUtils.getLastCreatedAt(lastMessages);
            lastCreatedAt = MessageUtils.getFirstCreatedAt(lastMessages);
            newMessagesLoaded = false;
            // The view is built fresh, so newMessagesLoaded is reset and the newer fetch starts
            // here; onStart sees the handle and does not repeat it.
            loadMessagesTask = chatService.getMessages(rollinId, lastCreatedAt, messageResponse);
            chatMsgList.setAdapter(adapter);
        } else {
            chatContainer.setVisibility(View.INVISIBLE);
            frgChatTx.setVisibility(View.VISIBLE);
            frgChatTx.setText(R.string.can_not_load_chat);
        }

    }

    @Override
    public void onLoadMore(int page, int totalItemsCount) {
        // page and totalItemsCount are ignored; the timestamp cursor alone selects the page.
        if (firstCreatedAt != null)
            loadMessagesTask = chatService.getOldMessages(rollinId, firstCreatedAt, messageOldResponse);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("rollin_id", rollinId);
        outState.putString("first_created_at", firstCreatedAt);
        outState.putInt("rollin_context", contextOption);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void responseError(String errorCode, Object extras) {
        // Errors go to the host when it implements InternetErrorInterface, otherwise to a
        // MessageUtils message; the chat view itself is left unchanged.
        if (getActivity() instanceof InternetErrorInterface) {
            InternetErrorInterface errorInterface = (InternetErrorInterface) getActivity();
            errorInterface.responseError(errorCode, extras);
        } else
            MessageUtils.showErrorMessage(getContext(), errorCode, extras);
    }

    @Override
    public boolean onSubmit(CharSequence input) {
        // Empty input is rejected with false; true tells chatkit the text was accepted.
        if (input.toString().isEmpty()) {
            return false;
        }
        // Built from the stored profile and not shown yet; messageSentSuccess adds it once the
        // server confirms it with a createdAt.
        ChatMessage withoutSentMsg = new ChatMessage();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        withoutSentMsg.imageId = sharedPreferences.getString("profile_image_id", null);
        withoutSentMsg.fullName = sharedPreferences.getString("full_name", null);
        withoutSentMsg.userId = sharedPreferences.getString("user_id", null);
        withoutSentMsg.content = input.toString();
        this.messageToSent = withoutSentMsg;
        // Only the content goes to the server. A new submit before the reply replaces both
        // messageToSent and messageTask.
        messageTask = chatService.sendMessage(this.rollinId, withoutSentMsg.content, messageSentSuccess);
        return true;
    }

}
