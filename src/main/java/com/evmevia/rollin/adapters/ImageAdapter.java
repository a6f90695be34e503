/*
 * Manages an editable set of image attachments capped at maxCount, where a trailing empty
 * Attachment serves as the add slot while there is room. getItemViewType sends that empty entry to
 * a NoImageViewHolder, whose click asks the ImageAdapterListener to add an image. Every entry with
 * an id or uri goes to an ImageViewHolder, whose buttons ask to change or delete it. The listener
 * is expected to call back addImage, changeImage or removeImage, which edit the shared list and
 * send the matching notifications. Clicks can be switched off through HasInteraction.
 */
package com.evmevia.rollin.adapters;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.evmevia.rollin.R;
import com.evmevia.rollin.interfaces.HasInteraction;
import com.evmevia.rollin.interfaces.ImageAdapterListener;
import com.evmevia.rollin.models.Attachment;
import com.evmevia.rollin.services.ResourceService;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class ImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements HasInteraction {
    private final ImageAdapterListener mListener;
    private final LayoutInflater mInflater;
    private final List<Attachment> attachments;
    /**
     * Once the list reaches this size no empty add slot is kept, so every row holds an image.
     */
    private final int maxCount;
    /**
     * 125 dp in pixels for this display. It is passed to getImageUrl both when loading and when
     * invalidating, so both use the same URL.
     */
    private final int imageSize;
    private boolean clickEnabled = true;

    public ImageAdapter(Context context, ImageAdapterListener listener, int maxCount) {
        mListener = listener;
        mInflater = LayoutInflater.from(context);
        attachments = new ArrayList<>();
        attachments.add(new Attachment());
        this.maxCount = maxCount;
        imageSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 125, context.getResources().getDisplayMetrics());
    }

    /**
     * Expects the list to hold only the initial empty slot at index 0. Below maxCount the slot
     * moves behind the images: with maxCount 5 and three images the list becomes [a, b, c, empty]
     * and rows 0 to 2 are reported inserted. Otherwise the slot is dropped: with maxCount 3 and
     * three images, row 0 is reported changed and two rows inserted, giving three rows.
     */
    public void setImages(List<Attachment> images) {
        if (images == null || images.size() == 0) return;

        if (images.size() < maxCount) {
            Attachment attachment = attachments.remove(0);
            attachments.addAll(images);
            attachments.add(attachment);
            notifyItemRangeInserted(0, images.size());
        } else {
            attachments.clear();
            attachments.addAll(images);
            notifyItemChanged(0);
            notifyItemRangeInserted(0, images.size() - 1);
        }
    }

    /**
     * Fills the trailing empty slot with the uri, first appending a fresh slot if still under
     * maxCount. With maxCount 3, [a, empty] becomes [a, x, empty], while [a, b, empty] becomes [a,
     * b, x].
     */
    public void addImage(Uri uri) {
        if (attachments.size() - 1 < 0) return;

        int index = attachments.size() - 1;
        Attachment attachment = attachments.get(index);

        if (attachments.size() < maxCount) {
            attachments.add(new Attachment());
            notifyItemInserted(attachments.size() - 1);
        }

        attachment.uri = uri.toString();
        notifyItemChanged(index);
    }

    public void changeImage(int position, Uri uri) {
        Attachment attachment = attachments.get(position);

        if (attachment.id != null && attachment.id.length() > 0) {
            Picasso.with(mInflater.getContext())
                    .invalidate(ResourceService.getImageUrl(String.valueOf(attachment.id), imageSize, true));
        }

        // Id "0" keeps the row at view type 1 while onBindViewHolder skips the server URL and
        // loads the new local uri.
        attachment.id = "0";
        attachment.uri = uri.toString();
        notifyItemChanged(position);
    }

    public void removeImage(int position) {
        Attachment attachment = attachments.remove(position);

        if (attachment.id != null && attachment.id.length() > 0) {
            Picasso.with(mInflater.getContext())
                    .invalidate(ResourceService.getImageUrl(String.valueOf(attachment.id), imageSize, true));
        }

        notifyItemRemoved(position);

        // With maxCount 3, removing b from [a, b, c] leaves [a, c], and an add slot is appended to
        // give [a, c, empty].
        if (attachments.size() < maxCount) {
            Attachment last = attachments.get(attachments.size() - 1);

            // A placeholder is added only when the last item has an id or a uri.
            if (last.id != null && last.id.length() > 0 || last.uri != null) {
                attachments.add(new Attachment());
                notifyItemInserted(attachments.size() - 1);
            }
        }

        // Later items have shifted down one place. For each with an id, the last character of its
        // type becomes its new one-based position, and its cached image is evicted and the row
        // rebound. A type ending in 3 now at index 1 ends in 2.
        while (position < attachments.size()) {
            attachment = attachments.get(position);

            if (attachment.id != null && attachment.id.length() > 0) {
                attachment.type = attachment.type.substring(0, attachment.type.length() - 1) + (position + 1);
                Picasso.with(mInflater.getContext()).invalidate(ResourceService.getImageUrl(String.valueOf(attachment.id), imageSize, true));

                notifyItemChanged(position);
            }

            position++;
        }
    }

    /**
     * Returns the live list, including the empty slot when present, not a copy.
     */
    public List<Attachment> getImages() {
        return attachments;
    }

    @Override
    public int getItemViewType(int position) {
        Attachment attachment = attachments.get(position);
        return attachment.id != null && attachment.id.length() != 0 || attachment.uri != null ? 1 : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            return new NoImageViewHolder(mInflater.inflate(R.layout.item_image, parent, false), addImageListener);
        }

        return new ImageViewHolder(mInflater.inflate(R.layout.item_image_full, parent, false), changeImageListener, removeImageListener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The change and remove listeners read this tag from the clicked button's parent, so those
        // buttons must sit directly in this tagged root view.
        holder.itemView.setTag(position);

        if (holder.getItemViewType() == 1) {
            ImageViewHolder imHolder = (ImageViewHolder) holder;
            Attachment attachment = attachments.get(position);

            // A server id takes precedence over a local uri, except id "0", which marks a replaced image.
            if (attachment.id != null && attachment.id.length() > 0 && !"0".equals(attachment.id)) {
                Picasso.with(mInflater.getContext())
                        .load(ResourceService.getImageUrl(String.valueOf(attachment.id), imageSize, true))
                        .into(imHolder.itemImageBg);
            } else {
                Picasso.with(mInflater.getContext()).load(attachment.uri).into(imHolder.itemImageBg);
            }
        }
    }

    @Override
    public int getItemCount() {
        return attachments.size();
    }

    @Override
    public void enableInteraction() {
        clickEnabled = true;
    }

    @Override
    public void disableInteraction() {
        clickEnabled = false;
    }

    private static class ImageViewHolder extends RecyclerView.ViewHolder {
        ImageButton itemImageBg;
        ImageButton itemImageClose;

        ImageViewHolder(View itemView, View.OnClickListener onClickListener, View.OnClickListener closeClickListener) {
            super(itemView);
            itemImageBg = (ImageButton) itemView.findViewById(R.id.item_image_bg);
            itemImageClose = (ImageButton) itemView.findViewById(R.id.item_image_close);

            itemImageBg.setOnClickListener(onClickListener);
            itemImageClose.setOnClickListener(closeClickListener);
        }
    }

    private static class NoImageViewHolder extends RecyclerView.ViewHolder {
        FrameLayout itemImageParent;

        NoImageViewHolder(View itemView, View.OnClickListener listener) {
            super(itemView);
            itemImageParent = (FrameLayout) itemView.findViewById(R.id.item_image_parent);

            itemImageParent.setOnClickListener(listener);
        }
    }

    /**
     * Each listener is one instance shared by all holders. It tells rows apart only by the tag and
     * returns early while clickEnabled is false.
     */
    private final View.OnClickListener addImageListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!clickEnabled) return;

            mListener.addImage();
        }
    };

    private final View.OnClickListener changeImageListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!clickEnabled) return;

            int position = (int) ((ViewGroup) v.getParent()).getTag();
            mListener.changeImage(position);
        }
    };

    private final View.OnClickListener removeImageListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!clickEnabled) return;

            int position = (int) ((ViewGroup) v.getParent()).getTag();
            mListener.deleteImage(position);
        }
    };
}
