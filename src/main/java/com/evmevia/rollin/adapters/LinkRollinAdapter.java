/*
 * Shows only those Rollin objects whose seat_left meets a seat threshold, with origin,
 * destination, a description or seat-offer text, an event or city image, an expiry day and a
 * relative creation time. filteredRollins is a separate list that filter rebuilds from the
 * caller's list, starting with threshold 1 in the constructor. Binding, item count and clicks all
 * index into that filtered list. A shared click listener maps the row tag back to the filtered
 * item for the RollinClickListener.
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
import com.evmevia.rollin.interfaces.RollinClickListener;
import com.evmevia.rollin.models.Rollin;
import com.evmevia.rollin.services.ResourceService;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LinkRollinAdapter extends RecyclerView.Adapter<LinkRollinAdapter.ViewHolder> {

    private final List<Rollin> rollins;
    private final List<Rollin> filteredRollins;
    private final RollinClickListener mListener;

    private final LayoutInflater layoutInflater;

    private final SimpleDateFormat dateFormatFrom = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    private final SimpleDateFormat dateFormatToShorter = new SimpleDateFormat("dd MMMM", Locale.getDefault());
    /**
     * Width passed to ResourceService.getImageUrl. It is 10 until setImageWidth is called, and a
     * new value affects only rows bound after the call.
     */
    private int imageWidth = 10;

    public LinkRollinAdapter(Context context, List<Rollin> rollins, RollinClickListener listener) {
        this.layoutInflater = LayoutInflater.from(context);
        this.rollins = rollins;
        this.filteredRollins = new ArrayList<>();
        // Runs before any RecyclerView is attached, so its notifications have no observers yet. It
        // touches only filteredRollins, so it does not need mListener to be set first.
        filter(1);
        this.mListener = listener;
    }

    public void setImageWidth(int imageWidth) {
        this.imageWidth = imageWidth;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder holder = new ViewHolder(layoutInflater.inflate(R.layout.item_link_rollin, parent, false));
        holder.itemView.setOnClickListener(this.clickListener);
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.itemView.setTag(position);

        Rollin rollin = filteredRollins.get(position);
        holder.itemOwnRoomTxCityFrom.setText(rollin.cityFrom.name);
        holder.itemOwnRoomTxCityTo.setText(rollin.cityTo.name);
        // A null description falls back to seat-offer text: singular for exactly one seat,
        // otherwise the count formatted with Locale.US. An empty but non-null description is shown
        // as it is.
        if (rollin.description == null) {
            if (rollin.seat_left == 1) {
                holder.itemLinkRollinTxDesc.setText(layoutInflater.getContext().getString(R.string.i_offer_one_seat));
            } else {
                holder.itemLinkRollinTxDesc.setText(String.format(Locale.US, layoutInflater.getContext().getString(R.string.i_offer_seats), rollin.seat_left));
            }
        } else {
            holder.itemLinkRollinTxDesc.setText(rollin.description);
        }
        // The event image is preferred over the destination city image. The event name is shown only
        // when there is an event.
        if (rollin.event == null) {
            holder.itemLinkRollinTxEventName.setText(null);
            if (rollin.cityTo.image != null) {
                Picasso.with(layoutInflater.getContext()).load(ResourceService.getImageUrl(String.valueOf(rollin.cityTo.image.id), imageWidth, false)).into(holder.itemLinkRollinImg);
            } else {
                Picasso.with(layoutInflater.getContext()).cancelRequest(holder.itemLinkRollinImg);
                holder.itemLinkRollinImg.setImageDrawable(null);
            }
        } else {
            Picasso.with(layoutInflater.getContext()).load(ResourceService.getImageUrl(String.valueOf(rollin.event.image.id), imageWidth, false)).into(holder.itemLinkRollinImg);
            holder.itemLinkRollinTxEventName.setText(rollin.event.title);
        }
        // finish_date is reformatted to the day and full month name inside the room_until
        // template. If it does not parse, the row shows date_format_error.
        try {
            Date finishDate = dateFormatFrom.parse(rollin.finish_date);
            holder.itemLinkRollinTxExpiration.setText(String.format(layoutInflater.getContext().getString(R.string.room_until), dateFormatToShorter.format(finishDate)));
        } catch (ParseException e) {
            holder.itemLinkRollinTxExpiration.setText(R.string.date_format_error);
            e.printStackTrace();
        }
        try {
            Date createdAt = dateFormatFrom.parse(rollin.created_at);
            // Day resolution, so different times within the same day produce the same relative
            // text.
            holder.itemLinkRollinTxCreated.setText(DateUtils.getRelativeTimeSpanString(createdAt.getTime(), new Date().getTime(), DateUtils.DAY_IN_MILLIS));
        } catch (ParseException e) {
            holder.itemLinkRollinTxCreated.setText(R.string.date_format_error);
        }
    }

    @Override
    public int getItemCount() {
        return filteredRollins.size();
    }

    /**
     * Rebuilds filteredRollins from rollins, keeping every item whose seat_left is at least
     * seatCount, in source order. Removal of all old rows is announced first, then each kept item
     * is announced as inserted at its new index. For example, seat_left values 1, 3, 2 with
     * seatCount 2 keep the 3 and the 2 at positions 0 and 1.
     */
    public void filter(int seatCount) {
        int deleteQty = filteredRollins.size();
        notifyItemRangeRemoved(0, deleteQty);
        filteredRollins.clear();
        int qty = 0;
        for (Rollin rollin : rollins) {
            if (rollin.seat_left >= seatCount) {
                filteredRollins.add(rollin);
                notifyItemInserted(qty++);
            }
        }
    }

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The position tag was written in onBindViewHolder and indexes filteredRollins, not
            // the unfiltered list.
            int position = (int) v.getTag();
            mListener.onRollinClick(filteredRollins.get(position));
        }
    };

    /**
     * Caches the child views of item_link_rollin once per inflated row.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        private TextView itemOwnRoomTxCityFrom;
        private TextView itemOwnRoomTxCityTo;
        private TextView itemLinkRollinTxDesc;
        private TextView itemLinkRollinTxExpiration;
        private TextView itemLinkRollinTxCreated;
        private TextView itemLinkRollinTxEventName;
        private ImageView itemLinkRollinImg;

        public ViewHolder(View itemView) {
            super(itemView);
            itemOwnRoomTxCityFrom = (TextView) itemView.findViewById(R.id.item_own_room_tx_city_from);
            itemOwnRoomTxCityTo = (TextView) itemView.findViewById(R.id.item_own_room_tx_city_to);
            itemLinkRollinTxDesc = (TextView) itemView.findViewById(R.id.item_link_rollin_tx_desc);
            itemLinkRollinTxExpiration = (TextView) itemView.findViewById(R.id.item_link_rollin_tx_expiration);
            itemLinkRollinTxCreated = (TextView) itemView.findViewById(R.id.item_link_rollin_tx_created);
            itemLinkRollinTxEventName = (TextView) itemView.findViewById(R.id.item_link_rollin_tx_event_name);
            itemLinkRollinImg = (ImageView) itemView.findViewById(R.id.item_link_rollin_img);
        }
    }
}
