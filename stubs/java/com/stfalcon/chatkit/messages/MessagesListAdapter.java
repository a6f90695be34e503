// Stand-in for the ChatKit library (not served): the rows of a MessagesList, own messages on the right.
package com.stfalcon.chatkit.messages;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.commons.models.IUser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Position 0 is the newest message. Messages whose user id is the sender id are drawn as own
 * messages; the others show their author's avatar and name.
 */
public class MessagesListAdapter<MESSAGE extends IMessage>
        extends RecyclerView.Adapter<MessagesListAdapter.MessageViewHolder> {
    private static final int VIEW_TYPE_OUTCOMING = 0;
    private static final int VIEW_TYPE_INCOMING = 1;
    /** Older messages are asked for when the list is this close to its oldest one. */
    private static final int LOAD_MORE_THRESHOLD = 5;

    private final String senderId;
    private final ImageLoader imageLoader;
    private final List<MESSAGE> items = new ArrayList<>();
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    private OnLoadMoreListener loadMoreListener;
    private RecyclerView recyclerView;
    private int page;
    private int countAtLastLoad = -1;

    private final RecyclerView.OnScrollListener loadMoreScroll = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView view, int dx, int dy) {
            if (loadMoreListener == null || !(view.getLayoutManager() instanceof LinearLayoutManager)) {
                return;
            }
            int lastVisible = ((LinearLayoutManager) view.getLayoutManager()).findLastVisibleItemPosition();
            int count = getItemCount();
            // Asked once for each list size, so one page is requested at a time.
            if (lastVisible >= count - 1 - LOAD_MORE_THRESHOLD && count != countAtLastLoad) {
                countAtLastLoad = count;
                page++;
                loadMoreListener.onLoadMore(page, count);
            }
        }
    };

    public MessagesListAdapter(String senderId, ImageLoader imageLoader) {
        this.senderId = senderId;
        this.imageLoader = imageLoader;
    }

    /**
     * Adds the newest message.
     *
     * @param scroll whether the list scrolls down to it.
     */
    public void addToStart(MESSAGE message, boolean scroll) {
        items.add(0, message);
        notifyItemInserted(0);
        if (scroll && recyclerView != null) {
            recyclerView.scrollToPosition(0);
        }
    }

    /**
     * Adds older messages after the oldest one.
     *
     * @param messages newest first, or oldest first when reverse is true.
     */
    public void addToEnd(List<MESSAGE> messages, boolean reverse) {
        List<MESSAGE> older = new ArrayList<>(messages);
        if (reverse) {
            Collections.reverse(older);
        }
        // No date header rows are added here or in addToStart, so every position is one message;
        // ChatKit's adapter inserts a date header between messages from different days.
        int start = items.size();
        items.addAll(older);
        notifyItemRangeInserted(start, older.size());
    }

    public void setLoadMoreListener(OnLoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
        recyclerView.addOnScrollListener(loadMoreScroll);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        recyclerView.removeOnScrollListener(loadMoreScroll);
        this.recyclerView = null;
        super.onDetachedFromRecyclerView(recyclerView);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        IUser user = items.get(position).getUser();
        return user != null && senderId.equals(user.getId()) ? VIEW_TYPE_OUTCOMING : VIEW_TYPE_INCOMING;
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MessageViewHolder(parent.getContext(), viewType == VIEW_TYPE_INCOMING);
    }

    @Override
    public void onBindViewHolder(MessageViewHolder holder, int position) {
        MESSAGE message = items.get(position);
        IUser user = message.getUser();
        holder.text.setText(message.getText());
        Date createdAt = message.getCreatedAt();
        holder.time.setText(createdAt != null ? timeFormat.format(createdAt) : "");
        if (holder.avatar != null) {
            holder.name.setText(user != null ? user.getName() : null);
            // When there is no url or no loader, the avatar view stays visible and blank;
            // ChatKit's incoming holder hides the avatar in that case.
            holder.avatar.setImageDrawable(null);
            if (user != null && user.getAvatar() != null && imageLoader != null) {
                imageLoader.loadImage(holder.avatar, user.getAvatar());
            }
        }
    }

    public interface OnLoadMoreListener {
        /**
         * @param page            1 for the first request, then counting up.
         * @param totalItemsCount the number of messages held when asked.
         */
        void onLoadMore(int page, int totalItemsCount);
    }

    /**
     * One row built in code: an avatar (incoming only) beside a bubble with the author's name
     * (incoming only), the text and the time.
     */
    static class MessageViewHolder extends RecyclerView.ViewHolder {
        final ImageView avatar;
        final TextView name;
        final TextView text;
        final TextView time;

        /**
         * The row is built in code with fixed colors, sizes and texts; ChatKit inflates layouts
         * and styles them from the MessagesList's XML attributes, which this stub never reads.
         */
        MessageViewHolder(Context context, boolean incoming) {
            super(new LinearLayout(context));
            LinearLayout row = (LinearLayout) itemView;
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(incoming ? Gravity.START : Gravity.END);
            int pad = dp(context, 8);
            row.setPadding(pad, pad / 2, pad, pad / 2);

            LinearLayout bubble = new LinearLayout(context);
            bubble.setOrientation(LinearLayout.VERTICAL);
            bubble.setPadding(pad, pad, pad, pad);
            GradientDrawable background = new GradientDrawable();
            background.setCornerRadius(pad * 2);
            background.setColor(incoming ? Color.parseColor("#EEEEEE") : Color.parseColor("#C8E6C9"));
            bubble.setBackground(background);

            if (incoming) {
                avatar = new ImageView(context);
                avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
                LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(dp(context, 36), dp(context, 36));
                avatarParams.setMargins(0, 0, pad, 0);
                row.addView(avatar, avatarParams);
                name = new TextView(context);
                name.setTextColor(Color.DKGRAY);
                name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                bubble.addView(name);
            } else {
                avatar = null;
                name = null;
            }
            text = new TextView(context);
            text.setTextColor(Color.BLACK);
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            bubble.addView(text);
            time = new TextView(context);
            time.setTextColor(Color.GRAY);
            time.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            time.setGravity(Gravity.END);
            bubble.addView(time);
            row.addView(bubble, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        private static int dp(Context context, int value) {
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                    context.getResources().getDisplayMetrics());
        }
    }
}
