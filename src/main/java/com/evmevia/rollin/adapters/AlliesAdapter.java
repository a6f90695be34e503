/*
 * Shows a list of Advertising banners as images in a RecyclerView and reports taps to an
 * AlliesClickListener. onBindViewHolder stores the position in the row's tag, and the click
 * handler set in onCreateViewHolder reads it back to look up the banner, so a recycled view always
 * maps to the item it last bound. Each image is loaded by Picasso from the URL that
 * ResourceService builds from the banner's image id.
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
import com.evmevia.rollin.interfaces.AlliesClickListener;
import com.evmevia.rollin.models.Advertising;
import com.evmevia.rollin.services.ResourceService;
import com.squareup.picasso.Picasso;

import java.util.List;

public class AlliesAdapter extends RecyclerView.Adapter<AlliesAdapter.ViewHolder> {

    /**
     * Kept by reference and read directly by getItemCount and clicks, so changes to this list
     * reach the screen only through a notify call.
     */
    private final List<Advertising> banners;
    private final LayoutInflater mInflater;
    private final AlliesClickListener mListener;

    public AlliesAdapter(Context context, List<Advertising> banners,AlliesClickListener listener) {
        this.banners = banners;
        this.mInflater = LayoutInflater.from(context);
        this.mListener = listener;
    }

    @Override
    public AlliesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder viewHolder = new ViewHolder(mInflater.inflate(R.layout.item_allies, parent, false));
        // One listener per holder, created once; it depends on the tag that binding sets.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // loca el alliado y ejecuta su evento
                mListener.onAlliesClick(banners.get((Integer) view.getTag()));
            }
        });
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Stored as an Integer, which the click handler casts back to index banners.
        holder.itemView.setTag(position);
        Advertising item = banners.get(position);
        Picasso.with(mInflater.getContext())
                .load(ResourceService.getImageUrl(String.valueOf(item.image.id)))
                .into(holder.itemEventImg);
    }

    @Override
    public int getItemCount() {
        return banners.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        ImageView itemEventImg;
        TextView itemEventTxTitle;
        TextView itemEventTxDesc;

        ViewHolder(View view) {
            super(view);
            itemEventImg = (ImageView)view.findViewById(R.id.item_event_img);
            itemEventTxTitle = (TextView)view.findViewById(R.id.item_event_tx_title);
            itemEventTxDesc = (TextView)view.findViewById(R.id.item_event_tx_desc);
        }
    }

}
