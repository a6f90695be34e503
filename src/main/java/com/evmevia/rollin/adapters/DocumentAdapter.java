/*
 * Shows four fixed document slots, in the order driver_license, property_card, soat_card and
 * mecanica, and tracks for each whether it is known to the server, picked locally or absent.
 * setAttachments fills slots from server data, setDocument marks a slot with a locally chosen Uri,
 * and getAttachments returns the live list. A tap on a row downloads a stored document or picks a
 * new one, while the button always picks. enableInteraction and disableInteraction gate only the
 * picking paths, and binding colours each row by its expiration date.
 */
package com.evmevia.rollin.adapters;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evmevia.rollin.R;
import com.evmevia.rollin.interfaces.DocumentAdapterListener;
import com.evmevia.rollin.interfaces.HasInteraction;
import com.evmevia.rollin.models.Attachment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DocumentAdapter extends RecyclerView.Adapter<DocumentAdapter.ViewHolder> implements HasInteraction {

    private final LayoutInflater mInflater;
    private final DocumentAdapterListener mListener;

    private final List<Attachment> attachments;

    private boolean clickEnabled = true;

    public DocumentAdapter(Context context, DocumentAdapterListener listener) {
        this.mInflater = LayoutInflater.from(context);
        // The slot order fixed here is the index used by setAttachments, setDocument and binding;
        // each placeholder has only its type set, so it renders as not registered.
        this.attachments = new ArrayList<>(3);

        Attachment licenseAttachment = new Attachment();
        licenseAttachment.type = "driver_license";
        this.attachments.add(licenseAttachment);

        Attachment propertyCardAttachment = new Attachment();
        propertyCardAttachment.type = "property_card";
        this.attachments.add(propertyCardAttachment);

        Attachment soatAttachment = new Attachment();
        soatAttachment.type = "soat_card";
        this.attachments.add(soatAttachment);

        Attachment mecanicaAttachment = new Attachment();
        mecanicaAttachment.type = "mecanica";
        this.attachments.add(mecanicaAttachment);

        this.mListener = listener;
    }

    /**
     * Each attachment replaces the placeholder in the slot for its type. Unknown types are
     * skipped, a later attachment of the same type overwrites an earlier one, and a null list is
     * ignored. Each type must be non-null because it is switched on as a string.
     */
    public void setAttachments(List<Attachment> attachments) {
        if (attachments == null) {
            return;
        }

        for (Attachment attachment : attachments) {
            int aux = -1;
            switch (attachment.type) {
                case "driver_license":
                    aux = 0;
                    break;
                case "property_card":
                    aux = 1;
                    break;
                case "soat_card":
                    aux = 2;
                    break;
                case "mecanica":
                    aux = 3;
                    break;
            }

            switch (aux) {
                case 0:
                    this.attachments.set(0, attachment);
                    notifyItemChanged(0);
                    break;
                case 1:
                    this.attachments.set(1, attachment);
                    notifyItemChanged(1);
                    break;
                case 2:
                    this.attachments.set(2, attachment);
                    notifyItemChanged(2);
                    break;
                case 3:
                    this.attachments.set(3, attachment);
                    notifyItemChanged(3);
                    break;
            }
        }
    }

    /**
     * Marks the slot as locally chosen: the id becomes "0" and the expiration is cleared, so
     * binding shows the in-progress text. type and uri must be non-null, and an unknown type
     * changes nothing.
     */
    public void setDocument(String type, Uri uri) {
        int aux = -1;
        switch (type) {
            case "driver_license":
                aux = 0;
                break;
            case "property_card":
                aux = 1;
                break;
            case "soat_card":
                aux = 2;
                break;
            case "mecanica":
                aux = 3;
                break;
        }

        switch (aux) {
            case 0:
                this.attachments.get(0).id = "0";
                this.attachments.get(0).uri = uri.toString();
                this.attachments.get(0).expiration = null;
                notifyItemChanged(0);
                break;
            case 1:
                this.attachments.get(1).id = "0";
                this.attachments.get(1).uri = uri.toString();
                this.attachments.get(1).expiration = null;
                notifyItemChanged(1);
                break;
            case 2:
                this.attachments.get(2).id = "0";
                this.attachments.get(2).uri = uri.toString();
                this.attachments.get(2).expiration = null;
                notifyItemChanged(2);
                break;
            case 3:
                this.attachments.get(3).id = "0";
                this.attachments.get(3).uri = uri.toString();
                this.attachments.get(3).expiration = null;
                notifyItemChanged(3);
                break;
        }
    }

    /**
     * Returns the adapter's own list, so changes made by callers affect what is displayed.
     */
    public List<Attachment> getAttachments() {
        return attachments;
    }

    /**
     * A non-empty id means the server holds the document, so it is downloaded even while
     * interaction is disabled; otherwise the tap falls back to picking, which the flag does block.
     */
    private final View.OnClickListener downloadDocumentListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The position comes from the tag set in onBindViewHolder.
            int position = (int) view.getTag();
            Attachment attachment = attachments.get(position);
            if (attachment.id != null && attachment.id.length() > 0) {
                mListener.downloadDocument(attachment.id);
            } else {
                if (!clickEnabled)
                    return;
                mListener.pickDocument(attachments.get(position).type);
            }
        }
    };

    private final View.OnClickListener uploadDocumentListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!clickEnabled)
                return;
            int position = (int) view.getTag();
            mListener.pickDocument(attachments.get(position).type);
        }
    };

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(mInflater.inflate(R.layout.item_document, parent, false), downloadDocumentListener, uploadDocumentListener);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.itemDocumentImgBtn.setTag(position);
        holder.itemDocumentParent.setTag(position);
        Attachment doc = attachments.get(position);
        // The slot type doubles as a string resource name, so each type needs a string resource
        // with the same name.
        int nameResourceId = mInflater.getContext().getResources().getIdentifier(doc.type, "string", mInflater.getContext().getPackageName());
        holder.itemDocumentName.setText(nameResourceId);
        if (doc.expiration != null) {
            // Expiration is read as yyyy-MM-dd; on a parse failure only the stack trace is
            // printed, and the row keeps the text and background it had before.
            SimpleDateFormat dtf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            SimpleDateFormat dv = new SimpleDateFormat("d 'de' MMM", Locale.getDefault());
            try {
                Date date = dtf.parse(doc.expiration);
                holder.itemDocumentExpiration.setText(mInflater.getContext().getResources().getString(R.string.document_expires_in, dv.format(date)));
                // Past dates get the red border, dates within the next 20 days orange, and later
                // ones gray; for example, today plus 10 days is orange and plus 30 is gray.
                // Today's own date parses to midnight, which is already past, so it is red.
                if (date.after(new Date())) {
                    Calendar pastCal = Calendar.getInstance();
                    pastCal.add(Calendar.DAY_OF_YEAR, 20);
                    if (!date.after(pastCal.getTime())) {
                        holder.itemDocumentParent.setBackgroundResource(R.drawable.orange_border);
                    } else {
                        holder.itemDocumentParent.setBackgroundResource(R.drawable.gray_borders);
                    }
                } else {
                    holder.itemDocumentParent.setBackgroundResource(R.drawable.red_borders);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            // Without an expiration the text reports status: a non-empty id means in progress, a
            // uri means loaded locally, and otherwise not registered.
            holder.itemDocumentParent.setBackgroundResource(R.drawable.gray_borders);
            if (doc.id != null && doc.id.length() > 0) {
                holder.itemDocumentExpiration.setText(R.string.document_in_progress);
            } else if (doc.uri != null) {
                holder.itemDocumentExpiration.setText(R.string.document_loaded);
            } else {
                holder.itemDocumentExpiration.setText(R.string.document_not_registered);
            }
        }
    }

    @Override
    public int getItemCount() {
        return attachments.size();
    }

    @Override
    public void enableInteraction() {
        this.clickEnabled = true;
    }

    @Override
    public void disableInteraction() {
        this.clickEnabled = false;
    }

    /**
     * The parent frame gets the download-or-pick listener and the image button the pick-only one;
     * both read the position tag set when the row is bound.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        FrameLayout itemDocumentParent;
        ImageButton itemDocumentImgBtn;
        TextView itemDocumentName;
        TextView itemDocumentExpiration;

        ViewHolder(View view, View.OnClickListener downloadDocumentListener, View.OnClickListener uploadDocumentListener) {
            super(view);
            itemDocumentParent = (FrameLayout)view.findViewById(R.id.item_document_parent);
            itemDocumentImgBtn = (ImageButton)view.findViewById(R.id.item_document_img_btn);
            itemDocumentName = (TextView)view.findViewById(R.id.item_document_name);
            itemDocumentExpiration = (TextView)view.findViewById(R.id.item_document_expiration);

            itemDocumentParent.setOnClickListener(downloadDocumentListener);
            itemDocumentImgBtn.setOnClickListener(uploadDocumentListener);
        }
    }


}
