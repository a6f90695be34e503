/*
 * Lists Room objects that pass a seat-requirement filter, showing an event or destination image, a
 * relative creation time, a description or seat-request text, a tentative end day and how many
 * seats are taken. The constructor fills filteredRoomList from the caller's roomList through
 * filter. Binding, counting and clicks all read that filtered list by position. Row clicks go
 * through one shared listener that maps the tag position back to a Room for the RoomClickListener.
 */
package com.evmevia.rollin.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evmevia.rollin.R;
import com.evmevia.rollin.interfaces.RoomClickListener;
import com.evmevia.rollin.models.Room;
import com.evmevia.rollin.services.ResourceService;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LinkRoomAdapter extends RecyclerView.Adapter<LinkRoomAdapter.RoomViewHolder> {

    private final LayoutInflater mInflater;
    private final RoomClickListener roomClickListener;

    private final List<Room> roomList;
    private final List<Room> filteredRoomList;

    private final SimpleDateFormat dateFormatFrom = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    private final SimpleDateFormat dateFormatToShorter = new SimpleDateFormat("dd MMMM", Locale.getDefault());
    /**
     * Width passed to ResourceService.getImageUrl. It stays 10 until setImageWidth is called and
     * affects only later binds.
     */
    private int imageWidth = 10;

    public LinkRoomAdapter(Context context, List<Room> roomList, int seatRequirement, RoomClickListener mListener) {
        this.mInflater = LayoutInflater.from(context);
        this.roomList = roomList;
        this.filteredRoomList = new ArrayList<>();
        filter(seatRequirement);
        this.roomClickListener = mListener;
    }

    public void setImageWidth(int imageWidth) {
        this.imageWidth = imageWidth;
    }

    @Override
    public RoomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RoomViewHolder holder = new RoomViewHolder(mInflater.inflate(R.layout.item_link_room, parent, false));
        holder.itemView.setOnClickListener(roomTap);
        return holder;
    }

    @Override
    public void onBindViewHolder(RoomViewHolder holder, int position) {
        holder.itemView.setTag(position);
        Room room = filteredRoomList.get(position);
        // Without an event, the name is cleared and the destination image is loaded. If there is
        // no destination image, the pending load is cancelled and the view cleared so a recycled
        // row shows nothing stale. With an event, its image and title are used.
        if (room.event == null) {
            holder.itemLinkRoomTxEventName.setText(null);
            if (room.cityTo.image != null) {
                Picasso.with(mInflater.getContext()).load(ResourceService.getImageUrl(String.valueOf(room.cityTo.image.id), imageWidth, false)).into(holder.itemLinkRoomImg);
            } else {
                Picasso.with(mInflater.getContext()).cancelRequest(holder.itemLinkRoomImg);
                holder.itemLinkRoomImg.setImageDrawable(null);
            }
        } else {
            Picasso.with(mInflater.getContext()).load(ResourceService.getImageUrl(String.valueOf(room.event.image.id), imageWidth, false)).into(holder.itemLinkRoomImg);
            holder.itemLinkRoomTxEventName.setText(room.event.title);
        }
        try {
            Date createdAt = dateFormatFrom.parse(room.created_at);
            // Day resolution, so all times within one day read the same.
            holder.itemLinkRoomTxCreated.setText(DateUtils.getRelativeTimeSpanString(createdAt.getTime(), new Date().getTime(), DateUtils.DAY_IN_MILLIS));
        } catch (ParseException e) {
            holder.itemLinkRoomTxCreated.setText(R.string.date_format_error);
        }
        // A null description falls back to seat-request text: singular for exactly one seat,
        // otherwise the count formatted with Locale.US.
        if (room.description == null) {
            if (room.seat_left == 1) {
                holder.itemLinkRoomTxDesc.setText(mInflater.getContext().getString(R.string.i_ask_one_seat));
            } else {
                holder.itemLinkRoomTxDesc.setText(String.format(Locale.US, mInflater.getContext().getString(R.string.i_ask_seats), room.seat_left));
            }
        } else {
            holder.itemLinkRoomTxDesc.setText(room.description);
        }
        try {
            // tentative_end is shown as the day and month name inside the room_until template, or
            // as date_format_error if it does not parse.
            Date finishDate = dateFormatFrom.parse(room.tentative_end);
            holder.itemLinkRoomTxTo.setText(String.format(mInflater.getContext().getString(R.string.room_until), dateFormatToShorter.format(finishDate)));
        } catch (ParseException e) {
            holder.itemLinkRoomTxTo.setText(R.string.date_format_error);
            e.printStackTrace();
        }
        Context context = mInflater.getContext();
        // When no seat is taken, only seat_count fills the template. Otherwise the template gets
        // seat_count and the taken count: 4 seats with 1 left gives 4 and 3.
        if (room.seat_count == room.seat_left) {
            holder.itemLinkRoomTxTakenDesc.setText(String.format(context.getString(R.string.text_all_seat_available), room.seat_count));
        } else {
            holder.itemLinkRoomTxTakenDesc.setText(String.format(context.getString(R.string.text_seat_count), room.seat_count, room.seat_count - room.seat_left));
        }
    }

    /**
     * A room without same_car needs at least seatRequirement seats left. A same_car room is kept
     * only when seat_left equals the requirement exactly. With a requirement of 2, a room with 3
     * seats left passes without same_car but fails with it. All old rows are announced as removed
     * first, then each kept room as inserted at its new index in source order.
     */
    public void filter(int seatRequirement) {
        int deleteSize = filteredRoomList.size();
        notifyItemRangeRemoved(0, deleteSize);
        filteredRoomList.clear();
        int qty = 0;
        for (Room room : roomList) {
            if ((room.seat_left >= seatRequirement && !room.same_car) || (room.seat_left == seatRequirement && room.same_car)) {
                filteredRoomList.add(room);
                notifyItemInserted(qty++);
            }
        }
    }

    @Override
    public int getItemCount() {
        return filteredRoomList.size();
    }

    private final View.OnClickListener roomTap = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag indexes filteredRoomList and is written in onBindViewHolder.
            int position = (int) v.getTag();
            roomClickListener.onRoomClick(filteredRoomList.get(position));
        }
    };

    /**
     * Caches the child views of item_link_room once per inflated row. Each cast must match the
     * view type declared in that layout.
     */
    static class RoomViewHolder extends RecyclerView.ViewHolder {

        private ImageView itemLinkRoomImg;
        private TextView itemLinkRoomTxDesc;
        private TextView itemLinkRoomTxTo;
        private TextView itemLinkRoomTxTakenDesc;
        private TextView itemLinkRoomTxCreated;
        private TextView itemLinkRoomTxEventName;

        public RoomViewHolder(View itemView) {
            super(itemView);
            itemLinkRoomImg = (ImageView) itemView.findViewById(R.id.item_link_room_img);
            itemLinkRoomTxDesc = (TextView) itemView.findViewById(R.id.item_link_room_tx_desc);
            itemLinkRoomTxTo = (TextView) itemView.findViewById(R.id.item_link_room_tx_to);
            itemLinkRoomTxTakenDesc = (TextView) itemView.findViewById(R.id.item_link_room_tx_taken_desc);
            itemLinkRoomTxCreated = (TextView) itemView.findViewById(R.id.item_link_room_tx_created);
            itemLinkRoomTxEventName = (TextView) itemView.findViewById(R.id.item_link_room_tx_event_name);
        }
    }
}
