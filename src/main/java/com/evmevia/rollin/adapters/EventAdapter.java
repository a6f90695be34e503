/*
 * Shows a list of events in a RecyclerView, one row per Event built from the item_event layout
 * with its image, title and description. onBindViewHolder fills a row and stores its position as
 * the row's tag. The single click listener made with the row reads that tag back and hands the
 * matching Event to the EventClickListener. The list passed in is kept by reference, so count,
 * bind and click all read its current contents.
 */
package com.evmevia.rollin.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evmevia.rollin.R;
import com.evmevia.rollin.interfaces.EventClickListener;
import com.evmevia.rollin.models.Event;
import com.evmevia.rollin.services.ResourceService;
import com.squareup.picasso.Picasso;

import java.util.List;

public class EventAdapter extends RecyclerView.Adapter<EventAdapter.ViewHolder> {
    private final LayoutInflater mInflater;
    private final EventClickListener mListener;
    private final List<Event> events;

    public EventAdapter(Context context, List<Event> events, EventClickListener listener) {
        this.events = events;
        mInflater = LayoutInflater.from(context);
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The listener is attached once per holder, not per bind. Holders are recycled, so it
        // cannot capture a position and relies on the tag written in onBindViewHolder instead.
        final ViewHolder vh = new ViewHolder(mInflater.inflate(R.layout.item_event, parent, false));
        vh.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onEventClick(events.get((Integer) v.getTag()));
            }
        });

        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.itemView.setTag(position);
        Event event = events.get(position);

        // The URL is built by ResourceService from the event's image id turned into a string, and
        // Picasso loads it into the row's image view asynchronously.
        Picasso.with(mInflater.getContext())
                .load(ResourceService.getImageUrl(String.valueOf(event.image.id)))
                .into(holder.itemEventImg);
        holder.itemEventTxTitle.setText(event.title);
        holder.itemEventTxDesc.setText(event.description);
    }

    @Override
    public int getItemCount() {
        return events.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView itemEventImg;
        TextView itemEventTxTitle;
        TextView itemEventTxDesc;

        ViewHolder(View itemView) {
            super(itemView);
            itemEventImg = (ImageView) itemView.findViewById(R.id.item_event_img);
            itemEventTxTitle = (TextView) itemView.findViewById(R.id.item_event_tx_title);
            itemEventTxDesc = (TextView) itemView.findViewById(R.id.item_event_tx_desc);
        }
    }
}
