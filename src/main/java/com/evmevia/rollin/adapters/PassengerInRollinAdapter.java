/*
 * Lists the seats booked on a trip, showing each passenger's photo, full name, age with a bold
 * seat count, and a colored status label. A row tap uses the position stored as the item view's
 * tag to pass the matching Seat to SeatClickListener. setConfirmed lets callers mark a passenger's
 * seats as confirmed and redraw those rows. allConfirmed reports whether every seat has left the
 * PAID and CANCELED states.
 */
package com.evmevia.rollin.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evmevia.rollin.R;
import com.evmevia.rollin.interfaces.SeatClickListener;
import com.evmevia.rollin.models.Attachment;
import com.evmevia.rollin.models.Seat;
import com.evmevia.rollin.services.ResourceService;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PassengerInRollinAdapter extends RecyclerView.Adapter<PassengerInRollinAdapter.ViewHolder> {

    private final List<Seat> seats;
    private final int profileImageSize;
    private final LayoutInflater layoutInflater;
    private final SeatClickListener seatClickListener;

    /**
     * One listener is shared by all rows; it reads the position tag written in onBindViewHolder,
     * so a row must have been bound before it is tapped.
     */
    private final View.OnClickListener tapSeat = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            int position = (int) v.getTag();
            seatClickListener.onSeatClick(seats.get(position));
        }
    };

    private final SimpleDateFormat dateFormatFrom = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    public PassengerInRollinAdapter(final List<Seat> seats, Context context, SeatClickListener seatClickListener) {
        this.seats = seats;
        this.layoutInflater = LayoutInflater.from(context);
        this.seatClickListener = seatClickListener;
        // Converts 50 dp to pixels (unit 1 is TypedValue.COMPLEX_UNIT_DIP); this is the size
        // requested in the image URL.
        profileImageSize = (int) TypedValue.applyDimension(1, 50.f, context.getResources().getDisplayMetrics());
    }

    @Override
    public PassengerInRollinAdapter.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final ViewHolder viewHolder = new ViewHolder(
                layoutInflater.inflate(R.layout.item_passanger_in_rollin, parent, false));
        // The listener is attached once per created holder rather than on each bind, because the
        // tag carries the changing position.
        viewHolder.itemView.setOnClickListener(tapSeat);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int i) {
        // The tag is rewritten on every bind so a recycled view reports its new position.
        holder.itemView.setTag(i);

        Seat seat = seats.get(i);
        List<Attachment> image = seat.passenger.profileImages;
        if(image != null && !image.isEmpty()) {
            Picasso.with(layoutInflater.getContext()).load(
                    ResourceService.getImageUrl(
                            String.valueOf(image.get(0).id),
                            profileImageSize,
                            true
                    )
            ).into(holder.itemPassengerRollinImgProfile);
        } else {
            // Cancelling first stops a late load for a previous row from replacing the
            // placeholder.
            Picasso.with(layoutInflater.getContext()).cancelRequest(holder.itemPassengerRollinImgProfile);
            holder.itemPassengerRollinImgProfile.setImageResource(R.drawable.rolli);
        }

        String passenger = String.format("%1$s %2$s", seat.passenger.first_name, seat.passenger.last_name);
        holder.itemPassengerRollinTxName.setText(passenger);

        String partB;
        // A count of exactly 1 uses the singular text; any other count, including 0, is formatted
        // into the n_seats string.
        if(seat.seatCount == 1)
            partB = layoutInflater.getContext().getString(R.string.one_seat);
        else
            partB = String.format(Locale.US, layoutInflater.getContext().getString(R.string.n_seats), seat.seatCount);
        String partA = String.format(Locale.US, "%d %s",
                getAge(seat.passenger.birth_date), layoutInflater.getContext().getString(R.string.years_old));
        SpannableString spannableString = new SpannableString(partA + ", " + partB);
        // The offset skips partA and the ", " separator, so the bold span covers just partB; a
        // partA of 8 characters bolds from index 10 to 10 plus partB's length.
        int partAl = partA.length() + 2;
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), partAl, partB.length() + partAl, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        holder.itemPassengerRollinTxAgeAndSeats.setText(spannableString);

        // decide status
        switch (seat.status) {
            // status must be non-null, because a switch on a null String throws; a value other
            // than these three leaves the text and color the recycled view last had.
            case "CONFIRMED":
                holder.itemPassengerRollinState.setTextColor(Color.GREEN);
                holder.itemPassengerRollinState.setText(R.string.confirmed);
                break;
            case "CANCELED":
                holder.itemPassengerRollinState.setTextColor(ContextCompat.getColor(layoutInflater.getContext(),
                        android.R.color.darker_gray));
                holder.itemPassengerRollinState.setText(R.string.canceled);
                break;
            // PAID seats are shown as awaiting confirmation, in light gray.
            case "PAID":
                holder.itemPassengerRollinState.setTextColor(Color.LTGRAY);
                holder.itemPassengerRollinState.setText(R.string.without_confirmation);
                break;
        }
    }

    @Override
    public int getItemCount() {
        return seats.size();
    }

    /**
     * Marks every seat whose passenger id matches, not just the first. index tracks each seat's
     * position so only the changed rows are redrawn.
     */
    public void setConfirmed(final String passengerId) {
        int index = 0;
        for(Seat s : seats) {
            if(s.passenger.id.equals(passengerId)) {
                s.status = "CONFIRMED";
                notifyItemChanged(index);
            }
            index++;
        }
    }

    /**
     * Returns false as soon as any seat is PAID or CANCELED; every other status counts as
     * confirmed, and an empty list yields true.
     */
    public boolean allConfirmed() {
        for(Seat s : seats) {
            if(s.status.equals("PAID") || s.status.equals("CANCELED"))
                return false;
        }
        return true;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private CircleImageView itemPassengerRollinImgProfile;
        private TextView itemPassengerRollinTxName;
        private TextView itemPassengerRollinTxAgeAndSeats;
        private TextView itemPassengerRollinState;

        public ViewHolder(final View itemView) {
            super(itemView);
            this.itemPassengerRollinImgProfile = (CircleImageView) itemView.findViewById(R.id.item_passenger_rollin_img_profile);
            this.itemPassengerRollinTxName = (TextView) itemView.findViewById(R.id.item_passenger_rollin_tx_name);
            this.itemPassengerRollinTxAgeAndSeats = (TextView) itemView.findViewById(R.id.item_passenger_rollin_tx_age_and_seats);
            this.itemPassengerRollinState = (TextView) itemView.findViewById(R.id.item_passenger_rollin_state);
        }
    }

    /**
     * Subtracts one from the year difference when this year's birthday is still ahead. A future
     * date throws an IllegalArgumentException to the caller, and an unparsable one gives 0.
     */
    private int getAge(final String fromDate) {
        try {
            Date birthDate = dateFormatFrom.parse(fromDate);

            Calendar today = Calendar.getInstance();
            Calendar dob = Calendar.getInstance();
            dob.setTime(birthDate);
            if (dob.after(today)) {
                throw new IllegalArgumentException("Can't be born in the future");
            }

            int year1 = today.get(Calendar.YEAR);
            int year2 = dob.get(Calendar.YEAR);
            int age = year1 - year2;

            int month1 = today.get(Calendar.MONTH);
            int month2 = dob.get(Calendar.MONTH);
            if (month2 > month1) {
                age--;
            } else if (month1 == month2) {
                int day1 = today.get(Calendar.DAY_OF_MONTH);
                int day2 = dob.get(Calendar.DAY_OF_MONTH);
                if (day2 > day1) {
                    age--;
                }
            }

            return age;
        } catch (ParseException e) {
            e.printStackTrace();
            return 0;
        }
    }
}
