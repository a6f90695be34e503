/*
 * Binds a list of received invitations to RecyclerView rows, each showing origin and destination,
 * an event or city image, the roller's photo, a bold name with last initial followed by a computed
 * age, a seat count, the punctuation value, a price and a status tag. Click listeners are attached
 * once per created holder. They read the row position from view tags that every bind refreshes,
 * then pass the matching InvitationModel to the click listener or to the accept/reject listener.
 * The caller's list is held by reference and changed in place by remove and setStatus, which send
 * the matching change notifications.
 */
package com.evmevia.rollin.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evmevia.rollin.R;
import com.evmevia.rollin.interfaces.InvitationActionListener;
import com.evmevia.rollin.interfaces.InvitationClickListener;
import com.evmevia.rollin.models.InvitationModel;
import com.evmevia.rollin.models.Rollin;
import com.evmevia.rollin.services.ResourceService;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class InvitationReceivedAdapter extends RecyclerView.Adapter<InvitationReceivedAdapter.ViewHolder> {

    private final LayoutInflater layoutInflater;

    private final List<InvitationModel> invitationModels;
    private final InvitationActionListener mListener;
    private final InvitationClickListener clickListener;
    /**
     * 50 dp converted to pixels for the current display density (for example, 100 px at density
     * 2.0). It is passed to ResourceService.getImageUrl when loading profile images.
     */
    private final int profileImageSize;

    /**
     * Parses birth_date strings for getAge. The string must match this pattern exactly or parsing
     * fails.
     */
    private final SimpleDateFormat dateFormatFrom = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    private final SimpleDateFormat dateFormatTo = new SimpleDateFormat("dd 'de' MMMM, hh:mmaa", Locale.getDefault());

    public InvitationReceivedAdapter(Context context, List<InvitationModel> invitationModels, InvitationActionListener listener, InvitationClickListener invitationClickListener) {
        layoutInflater = LayoutInflater.from(context);
        this.invitationModels = invitationModels;
        this.mListener = listener;
        this.clickListener = invitationClickListener;
        this.profileImageSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, context.getResources().getDisplayMetrics());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Listeners are set once here instead of on every bind. They find their row through the
        // position tags that onBindViewHolder writes, so the same listener objects serve every
        // recycled holder.
        ViewHolder holder = new ViewHolder(layoutInflater.inflate(R.layout.item_invitation_received, parent, false));
        holder.itemView.setOnClickListener(this.viewDetails);
        holder.itemPersonBtnReject.setOnClickListener(this.rejectClickListener);
        holder.itemPersonTxAccept.setOnClickListener(this.acceptClickListener);
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // A recycled holder gets all three tags overwritten with its new position. The shared
        // listeners depend on this to look up the right model.
        holder.itemView.setTag(position);
        holder.itemPersonTxAccept.setTag(position);
        holder.itemPersonBtnReject.setTag(position);

        InvitationModel invitationModel = invitationModels.get(position);
        Rollin rollin = invitationModel.rollin;
        holder.itemInvRvTxCityFrom.setText(rollin.cityFrom.name);
        holder.itemInvRvTxCityTo.setText(rollin.cityTo.name);
        // An event takes priority, and its title and image are shown. Otherwise the title is
        // cleared and the destination city's image is used if it has one.
        if (rollin.event != null) {
            holder.itemInvRvTxEventName.setText(rollin.event.title);
            Picasso.with(layoutInflater.getContext()).load(ResourceService.getImageUrl(String.valueOf(rollin.event.image.id))).into(holder.itemInvRvImg);
        } else {
            holder.itemInvRvTxEventName.setText("");
            if (rollin.cityTo.image != null) {
                Picasso.with(layoutInflater.getContext()).load(ResourceService.getImageUrl(String.valueOf(rollin.cityTo.image.id))).into(holder.itemInvRvImg);
            } else {
                // Cancelling the pending load and clearing the drawable stops a recycled row from
                // keeping, or later receiving, the previous row's image.
                Picasso.with(layoutInflater.getContext()).cancelRequest(holder.itemInvRvImg);
                holder.itemInvRvImg.setImageDrawable(null);
            }
        }
        // Only the first profile image is used, requested at profileImageSize. Without one, the
        // bundled roller drawable is loaded through Picasso rather than set directly, so it
        // replaces any earlier request into this view.
        if (rollin.roller.profileImages != null && !rollin.roller.profileImages.isEmpty()) {
            Picasso.with(layoutInflater.getContext()).load(ResourceService.getImageUrl(String.valueOf(rollin.roller.profileImages.get(0).id), profileImageSize, true)).into(holder.itemInvRvProfileImg);
        } else {
            Picasso.with(layoutInflater.getContext()).load(R.drawable.roller).into(holder.itemInvRvProfileImg);
        }

        String firstName = rollin.roller.first_name;
        String lastName = rollin.roller.last_name;

        // Produces, for example, "Ana P, " followed by "29 " and the years_old string. Only the
        // first part, through the comma and space, is bolded. substring(0, 1) requires a last name
        // of at least one character.
        String fullNameWithAge = String.format("%s %s, ", firstName, lastName.substring(0, 1));
        // getAge returns 0 when birth_date does not parse, so such rows show an age of 0.
        // Locale.US keeps the digits Western whatever the device locale.
        String ageDesc = String.format(Locale.US, "%d %s", getAge(rollin.roller.birth_date), layoutInflater.getContext().getString(R.string.years_old));
        SpannableString builtText = new SpannableString(fullNameWithAge + ageDesc);
        builtText.setSpan(new StyleSpan(Typeface.BOLD), 0, fullNameWithAge.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // A null or empty occupation hides the view with GONE, so it takes no space in the layout.
        if (rollin.roller.occupation != null && !rollin.roller.occupation.isEmpty()) {
            holder.itemInvRvTxOccupation.setText(rollin.roller.occupation);
            holder.itemInvRvTxOccupation.setVisibility(View.VISIBLE);
        } else {
            holder.itemInvRvTxOccupation.setVisibility(View.GONE);
        }
        holder.itemInvRvTxDriverNameAndAge.setText(builtText);

        // Only a count of exactly one uses the singular string. Every other count, including 0, is
        // formatted into seats_offer.
        if (invitationModel.seat_count == 1) {
            holder.itemInvRvTxSeatCount.setText(layoutInflater.getContext().getString(R.string.seat_offer));
        } else {
            holder.itemInvRvTxSeatCount.setText(String.format(Locale.US, layoutInflater.getContext().getString(R.string.seats_offer), invitationModel.seat_count));
        }
        // Shown with one decimal place, so a value of 4.26 appears as "4.3".
        holder.itemInvRvPunctuation.setText(String.format(Locale.US, "%.1f", rollin.roller.punctuation));
        // Groups thousands and drops decimals: 15000 becomes "$15,000". The grouping symbol comes
        // from the default locale.
        NumberFormat formatter = new DecimalFormat("$###,###");
        holder.itemInvRvTxPrice.setText(formatter.format(rollin.price));

        // Any status other than ACCEPTED or REJECTED clears the tag image, so a recycled row never
        // keeps a stale tag. A null status makes the String switch throw a NullPointerException.
        switch (invitationModel.status) {
            case "ACCEPTED":
                holder.itemInvRvTagImg.setImageResource(R.drawable.pending_payment);
                break;
            case "REJECTED":
                holder.itemInvRvTagImg.setImageResource(R.drawable.canceled);
                break;
            default:
                holder.itemInvRvTagImg.setImageDrawable(null);
                break;
        }

        // The accept and reject controls appear only for PENDING invitations.
        if (invitationModel.status.equals("PENDING")) {
            holder.itemInvRvButtonsContainer.setVisibility(View.VISIBLE);
        } else {
            holder.itemInvRvButtonsContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return invitationModels.size();
    }

    /**
     * Finds the model by equals. If the model is not in the list, indexOf gives -1 and remove(-1)
     * throws.
     */
    public void remove(InvitationModel invitationModel) {
        int index = invitationModels.indexOf(invitationModel);
        invitationModels.remove(index);
        notifyItemRemoved(index);
        // Rows after the removed one shift down by one, so they are rebound to refresh the
        // position tags the listeners read. For example, removing index 2 of 6 leaves 5 items and
        // rebinds positions 2 to 4 (count 5 - 2 = 3).
        notifyItemRangeChanged(index, invitationModels.size() - index);
    }

    /**
     * Matches by id. Status "REMOVE" deletes the row with the same notifications as remove. Any
     * other status is stored on the model and only that row is rebound, which updates its tag
     * image and button visibility. An unknown id changes nothing.
     */
    public void setStatus(String invitationId, String status) {
        for (InvitationModel invitationModel : invitationModels) {
            if (invitationModel.id.equals(invitationId)) {
                int index = invitationModels.indexOf(invitationModel);
                if (status.equals("REMOVE")) {
                    invitationModels.remove(index);
                    notifyItemRemoved(index);
                    notifyItemRangeChanged(index, invitationModels.size() - index);
                    // The list was modified, so iteration must stop here
                    break;
                } else {
                    invitationModel.status = status;
                    notifyItemChanged(index);
                }
            }
        }
    }

    private final View.OnClickListener viewDetails = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The position comes from the tag set at bind time. It stays correct only while rows
            // after a removal are rebound, as remove and setStatus do.
            int position = (int) v.getTag();
            clickListener.onInvitationClick(invitationModels.get(position));
        }
    };

    private final View.OnClickListener acceptClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (int) v.getTag();
            mListener.accept(invitationModels.get(position));
        }
    };

    private final View.OnClickListener rejectClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (int) v.getTag();
            mListener.reject(invitationModels.get(position));
        }
    };

    /**
     * Returns whole years from the parsed birth date to now, or 0 on a ParseException. Example: a
     * year difference of 34, the same month, and a birth day of 20 against today's 10 gives 33. A
     * birth date in the future throws an IllegalArgumentException that is not caught here and
     * reaches onBindViewHolder.
     */
    private int getAge(String birthdayDate) {
        int age = 0;
        try {
            Date birthDate = dateFormatFrom.parse(birthdayDate);
            Calendar today = Calendar.getInstance();
            Calendar dob = Calendar.getInstance();
            dob.setTime(birthDate);
            if (dob.after(today)) {
                throw new IllegalArgumentException("Can't be born in the future");
            }
            age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR);
            int monthToday = today.get(Calendar.MONTH);
            int monthDob = dob.get(Calendar.MONTH);
            // Birthday month still ahead this year
            if (monthDob > monthToday) {
                age--;
            }
            else if (monthDob == monthToday) {
                // Same month: birthday not reached yet if its day is still ahead
                if (dob.get(Calendar.DAY_OF_MONTH) > today.get(Calendar.DAY_OF_MONTH)) {
                    age--;
                }
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return age;
    }

    /**
     * Looks up each child view once per inflated row so binding never repeats findViewById. Each
     * cast must match the view type declared in item_invitation_received.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        private RoundedImageView itemInvRvImg;
        private TextView itemInvRvTxCityFrom;
        private TextView itemInvRvTxCityTo;
        private TextView itemInvRvTxPrice;
        private CircleImageView itemInvRvProfileImg;
        private TextView itemInvRvTxDriverNameAndAge;
        private TextView itemInvRvTxOccupation;
        private TextView itemInvRvTxSeatCount;
        private LinearLayout itemInvRvButtonsContainer;
        private ImageButton itemPersonBtnReject;
        private TextView itemPersonTxAccept;
        private TextView itemInvRvPunctuation;
        private TextView itemInvRvTxEventName;
        private ImageView itemInvRvTagImg;

        public ViewHolder(View itemView) {
            super(itemView);
            itemInvRvImg = (RoundedImageView) itemView.findViewById(R.id.item_inv_rv_img);
            itemInvRvTxCityFrom = (TextView) itemView.findViewById(R.id.item_inv_rv_tx_city_from);
            itemInvRvTxCityTo = (TextView) itemView.findViewById(R.id.item_inv_rv_tx_city_to);
            itemInvRvTxPrice = (TextView) itemView.findViewById(R.id.item_inv_rv_tx_price);
            itemInvRvProfileImg = (CircleImageView) itemView.findViewById(R.id.item_inv_rv_profile_img);
            itemInvRvTxDriverNameAndAge = (TextView) itemView.findViewById(R.id.item_inv_rv_tx_driver_name_and_age);
            itemInvRvTxOccupation = (TextView) itemView.findViewById(R.id.item_inv_rv_tx_occupation);
            itemInvRvTxSeatCount = (TextView) itemView.findViewById(R.id.item_inv_rv_tx_seat_count);
            itemInvRvButtonsContainer = (LinearLayout) itemView.findViewById(R.id.item_inv_rv_buttons_container);
            itemPersonBtnReject = (ImageButton) itemView.findViewById(R.id.item_person_btn_reject);
            itemPersonTxAccept = (TextView) itemView.findViewById(R.id.item_person_tx_accept);
            itemInvRvPunctuation = (TextView) itemView.findViewById(R.id.item_inv_rv_punctuation);
            itemInvRvTxEventName = (TextView) itemView.findViewById(R.id.item_inv_rv_tx_event_name);
            itemInvRvTagImg = (ImageView) itemView.findViewById(R.id.item_inv_rv_tag_img);
        }
    }
}
