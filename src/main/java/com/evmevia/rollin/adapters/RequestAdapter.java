/*
 * Shows a list of sent ride requests, each row filled from a RequestModel with its price, seat
 * count, ride date, event or city image, driver name and photo, and how long ago the request was
 * created. Each row's position is stored as the item view's tag at bind time, and one shared click
 * listener reads that tag back to pass the matching model to the RequestClickListener. remove
 * deletes by id from the same list the adapter was given, then rebinds the rows after it so their
 * tags stay current.
 */
package com.evmevia.rollin.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evmevia.rollin.R;
import com.evmevia.rollin.interfaces.RequestClickListener;
import com.evmevia.rollin.models.RequestModel;
import com.evmevia.rollin.services.ResourceService;
import com.evmevia.rollin.views.Utils;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RequestAdapter extends RecyclerView.Adapter<RequestAdapter.RequestViewHolder> {

    private final LayoutInflater mInflater;
    private final RequestClickListener clickListener;
    private final List<RequestModel> models;
    /**
     * Pattern has no decimal part, so fractions are rounded away; e.g. 1500 becomes $1,500 where
     * the default locale groups with commas.
     */
    private final NumberFormat format = new DecimalFormat("$###,###");
    /**
     * Parses both the ride date and created_at strings; this and dateFormatTo use the device
     * locale, so the month name in the output follows it.
     */
    private final SimpleDateFormat dateFormatFrom = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    private final SimpleDateFormat dateFormatTo = new SimpleDateFormat("dd 'de' MMMM, hh:mmaa", Locale.getDefault());
    /**
     * Pixel size of 50dp on this device, passed to getImageUrl for the driver photo; e.g. at
     * density 2.0 this is 100 px, with any fraction cut off by the cast.
     */
    private final int profileImageSize;
    /**
     * Reads the Integer position that onBindViewHolder stored as the tag and unboxes it, so a row
     * must be bound before it can be tapped.
     */
    private View.OnClickListener tapListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            clickListener.onRequestClick(models.get((int)v.getTag()));
        }
    };

    public RequestAdapter(Context context, List<RequestModel> models, RequestClickListener clickListener) {
        final Resources resources = context.getResources();
        profileImageSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, resources.getDisplayMetrics());
        this.mInflater = LayoutInflater.from(context);
        this.models = models;
        this.clickListener = clickListener;
    }

    @Override
    public RequestViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The listener is set once per holder; only the tag changes from one bind to the next.
        RequestViewHolder holder = new RequestViewHolder(mInflater.inflate(R.layout.item_request_sent, parent, false));
        holder.itemView.setOnClickListener(tapListener);
        return holder;
    }

    @Override
    public void onBindViewHolder(RequestViewHolder holder, int position) {
        // Bind-time position read by tapListener; remove rebinds the later rows so this stays in
        // step after a deletion.
        holder.itemView.setTag(position);
        RequestModel model = models.get(position);
        holder.itemRequestSentTxDesc.setText(R.string.waiting_response);
        holder.itemRequestSentTxPrice.setText(format.format(model.rollin.price));
        // Locale.US keeps the seat count's digits the same whatever the device locale is.
        holder.itemRequestSentTxSeatCount.setText(String.format(Locale.US, mInflater.getContext().getString(R.string.n_seats), model.seat_count));
        try {
            // A ride date that does not match dateFormatFrom shows not_determinated instead of the
            // day, month name and 12-hour time.
            holder.itemRequestSentTxRollinDate.setText(dateFormatTo.format(dateFormatFrom.parse(model.rollin.rollin_date)));
        } catch (ParseException e) {
            holder.itemRequestSentTxRollinDate.setText(R.string.not_determinated);
        }
        // The event image takes priority. Without an event, the destination city's image is used,
        // and the image view is cleared if the city has none.
        if (model.rollin.event != null) {
            holder.itemRequestSentTxEventName.setText(model.rollin.event.title);
            Picasso.with(mInflater.getContext())
                    .load(ResourceService.getImageUrl(String.valueOf(model.rollin.event.image.id)))
                    .into(holder.itemRequestSentImg);
        } else {
            holder.itemRequestSentTxEventName.setText("");
            if(model.rollin.cityTo.image != null)
                Picasso.with(mInflater.getContext())
                        .load(ResourceService.getImageUrl(String.valueOf(model.rollin.cityTo.image.id)))
                        .into(holder.itemRequestSentImg);
            else {
                // Cancelling first keeps an earlier load for this recycled view from landing after
                // the image has been cleared.
                Picasso.with(mInflater.getContext()).cancelRequest(holder.itemRequestSentImg);
                holder.itemRequestSentImg.setImageDrawable(null);
            }
        }
        holder.itemRequestSentTxDriverName.setText(String.format("%s %s", model.rollin.roller.first_name, model.rollin.roller.last_name));
        // Uses the first profile image at profileImageSize; with no images the bundled roller
        // drawable is loaded, so a recycled row never keeps another driver's photo.
        if (model.rollin.roller.profileImages != null && !model.rollin.roller.profileImages.isEmpty()) {
            Picasso.with(mInflater.getContext())
                    .load(ResourceService.getImageUrl(String.valueOf(model.rollin.roller.profileImages.get(0).id), profileImageSize, true))
                    .into(holder.itemRequestSentImgProfile);
        } else
            Picasso.with(mInflater.getContext())
                    .load(R.drawable.roller)
                    .into(holder.itemRequestSentImgProfile);
        try {
            // DAY_IN_MILLIS is the smallest unit used, so a request made hours ago is not reported
            // in minutes or hours; an unparsable created_at shows date_format_error.
            holder.itemRequestSentTxCreated.setText(DateUtils.getRelativeTimeSpanString(dateFormatFrom.parse(model.created_at).getTime(),
                    new Date().getTime(), DateUtils.DAY_IN_MILLIS));
        } catch (ParseException e) {
            holder.itemRequestSentTxCreated.setText(R.string.date_format_error);
        }
    }

    @Override
    public int getItemCount() {
        return models.size();
    }

    /**
     * Drops the request with that id; the rows after it are bound again so their tags keep the
     * right positions.
     */
    public void remove(String requestId) {
        // Only the first matching id is removed; an unknown id leaves the list and rows unchanged.
        for (int pos = 0; pos < models.size(); pos++) {
            if (models.get(pos).id.equals(requestId)) {
                models.remove(pos);
                notifyItemRemoved(pos);
                // Counts the rows now at pos and after, e.g. removing position 1 of 5 rebinds
                // positions 1 to 3 of the remaining 4.
                notifyItemRangeChanged(pos, models.size() - pos);
                return;
            }
        }
    }

    static class RequestViewHolder extends RecyclerView.ViewHolder {
        private ImageView itemRequestSentImg;
        private TextView itemRequestSentTxSeatCount;
        private TextView itemRequestSentTxPrice;
        private TextView itemRequestSentTxDesc;
        private TextView itemRequestSentTxRollinDate;
        private TextView itemRequestSentTxCreated;
        private TextView itemRequestSentTxEventName;
        private CircleImageView itemRequestSentImgProfile;
        private TextView itemRequestSentTxDriverName;
        /**
         * Looks up every row view once so that each bind only sets values.
         */
        public RequestViewHolder(View _view) {
            super(_view);
            itemRequestSentImg = (ImageView)_view.findViewById(R.id.item_request_sent_img);
            itemRequestSentTxSeatCount = (TextView)_view.findViewById(R.id.item_request_sent_tx_seat_count);
            itemRequestSentTxPrice = (TextView)_view.findViewById(R.id.item_request_sent_tx_price);
            itemRequestSentTxDesc = (TextView)_view.findViewById(R.id.item_request_sent_tx_desc);
            itemRequestSentTxRollinDate = (TextView)_view.findViewById(R.id.item_request_sent_tx_rollin_date);
            itemRequestSentTxCreated = (TextView)_view.findViewById(R.id.item_request_sent_tx_created);
            itemRequestSentTxEventName = (TextView)_view.findViewById(R.id.item_request_sent_tx_event_name);
            itemRequestSentImgProfile = (CircleImageView)_view.findViewById(R.id.item_request_sent_img_profile);
            itemRequestSentTxDriverName = (TextView)_view.findViewById(R.id.item_request_sent_tx_driver_name);
            // Below API 23 the seat icon is tinted white by hand
            if (Build.VERSION.SDK_INT < 23) {
                itemRequestSentTxSeatCount.setCompoundDrawablesWithIntrinsicBounds(Utils.tintDrawable(ContextCompat.getDrawable(itemRequestSentTxSeatCount.getContext(), R.drawable.seat_simple), ContextCompat.getColor(itemRequestSentTxSeatCount.getContext(), android.R.color.white)), null, null, null);
            }
        }
    }
}
