/*
 * Fills each RecyclerView row with a room: origin and destination city names, a reformatted start
 * date, an event or destination picture, the driver's profile photo, a short name and age, free
 * seats, occupation and a five-star score. The adapter works directly on the room list passed to
 * its constructor. setItems, addItems, remove and clearItems change that same list and then send
 * the matching notify call. Each row's position is stored as the item view's tag in
 * onBindViewHolder, and the shared click listener reads it back to find the room.
 */
package com.evmevia.rollin.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evmevia.rollin.R;
import com.evmevia.rollin.interfaces.RoomActionListener;
import com.evmevia.rollin.interfaces.RoomClickListener;
import com.evmevia.rollin.models.Room;
import com.evmevia.rollin.services.ResourceService;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RoomAdapter extends RecyclerView.Adapter<RoomAdapter.ViewHolder> {

    private final RoomClickListener mListener;

    private final RoomActionListener mListenerAction;

    /**
     * Parses the server's timestamp text. getAge also uses it for birth dates, so both fields must
     * follow this pattern or parsing fails.
     */
    private final SimpleDateFormat dateFormatFrom =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    /**
     * Produces a day number, the literal word "de" and a short month name, in the device locale.
     */
    private final SimpleDateFormat dateFormatTo =
            new SimpleDateFormat("dd 'de' MMM", Locale.getDefault());


    private final LayoutInflater layoutInflater;

    private final List<Room> rooms;

    /**
     * Supplied by the caller and attached to every row as it is created.
     */
    private final View.OnCreateContextMenuListener onCreateContextMenu;

    /**
     * Pixel width of the ring drawn around the profile photo on rooms marked mine, converted from
     * 2dp in the constructor.
     */
    private final int borderWidth;

    private final int borderColor;

    /**
     * Pixel size converted from 68dp and passed to ResourceService.getImageUrl when requesting the
     * profile photo.
     */
    private final int profileImageSize;

    public RoomAdapter(Context context, List<Room> rooms, RoomClickListener clickListener, RoomActionListener actionListener, View.OnCreateContextMenuListener onCreateContextMenu) {
        this.mListenerAction = actionListener;
        this.rooms = rooms;
        layoutInflater = LayoutInflater.from(context);
        this.mListener = clickListener;
        this.onCreateContextMenu = onCreateContextMenu;

        // The ring colour is fixed red and does not depend on the theme.
        borderColor = Color.RED;

        Resources r = context.getResources();
        borderWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                2.0f, r.getDisplayMetrics());

        profileImageSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                68.0f, r.getDisplayMetrics());
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder holder = new ViewHolder(layoutInflater.inflate(R.layout.item_room, parent, false));
        // Listeners are set once per holder, not on each bind. The clicked room is found later
        // through the tag that onBindViewHolder writes.
        holder.itemView.setOnClickListener(clickListener);
        holder.itemView.setOnCreateContextMenuListener(onCreateContextMenu);
        return holder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The tag is rewritten on every bind, so a recycled holder always carries its current
        // position for the click listener.
        holder.itemView.setTag(position);
        Room room = rooms.get(position);
        holder.itemRoomTxCityFrom.setText(room.cityFrom.name);
        holder.itemRoomTxCityTo.setText(room.cityTo.name);
        // A start time that does not parse with dateFormatFrom, such as an empty string, shows the
        // not_determinated text instead of a date.
        try {
            holder.itemRoomTxDate.setText(String.format("%s",
                    dateFormatTo.format(dateFormatFrom.parse(room.tentative_start))));
        } catch (ParseException e) {
            holder.itemRoomTxDate.setText(R.string.not_determinated);
        }

        // An event's image takes precedence over the destination city's image; with neither, the
        // image view is cleared.
        if (room.event != null) {
            holder.itemRoomTxEventName.setText(room.event.title);
            Picasso.with(layoutInflater.getContext()).load(ResourceService.getImageUrl(String.valueOf(room.event.image.id))).into(holder.itemRoomImg);
        } else {
            holder.itemRoomTxEventName.setText("");
            if (room.cityTo.image != null) {
                Picasso.with(layoutInflater.getContext()).load(ResourceService.getImageUrl(String.valueOf(room.cityTo.image.id))).into(holder.itemRoomImg);
            } else {
                // Cancelling first keeps a load still queued for this recycled view from filling
                // it after it is blanked.
                Picasso.with(layoutInflater.getContext()).cancelRequest(holder.itemRoomImg);
                holder.itemRoomImg.setImageDrawable(null);
            }
        }
        // Only the first profile image is used. A null or empty list falls back to the bundled
        // roller drawable.
        if (room.rolli.profileImages != null && !room.rolli.profileImages.isEmpty()) {
            Picasso.with(layoutInflater.getContext()).load(ResourceService.getImageUrl(String.valueOf(room.rolli.profileImages.get(0).id), profileImageSize, true)).into(holder.itemRoomProfileImg);
        } else {
            Picasso.with(layoutInflater.getContext()).load(R.drawable.roller).into(holder.itemRoomProfileImg);
        }

        // Both branches set colour and width because holders are reused; without the else branch,
        // a row for someone else's room could keep the red ring.
        if (room.mine) {
            holder.itemRoomProfileImg.setBorderColor(borderColor);
            holder.itemRoomProfileImg.setBorderWidth(borderWidth);
        } else {
            holder.itemRoomProfileImg.setBorderColor(0);
            holder.itemRoomProfileImg.setBorderWidth(0);
        }

        // The bold part is the first word of the first name plus the initial of the last name,
        // then a comma and space. For example, first name "X Y" and last name "Zw" give "X Z, "
        // followed by the age text. last_name needs at least one character or substring throws.
        String firstName = removeSecondName(room.rolli.first_name);
        String lastName = room.rolli.last_name.substring(0, 1);
        String name = String.format("%s %s, ",firstName,lastName);
        // Locale.US keeps the age digits in ASCII form. A missing birth date leaves the age part
        // empty.
        String age = room.rolli.birth_date != null ? String.format(Locale.US, "%d %s", getAge(room.rolli.birth_date), layoutInflater.getContext().getString(R.string.years_old)) : "";
        Spannable span = new SpannableString(name + age);
        span.setSpan(new StyleSpan(Typeface.BOLD), 0, name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        holder.itemRoomTxDriverNameAndAge.setText(span);

        holder.itemRoomTxSeatCount.setText(String.format(Locale.US, "%d %s", room.seat_left, layoutInflater.getContext().getString(R.string.free_seats)));

        // GONE rather than INVISIBLE, so an absent occupation takes no space in the row.
        if (room.rolli.occupation != null) {
            holder.itemRoomTxOccupation.setVisibility(View.VISIBLE);
            holder.itemRoomTxOccupation.setText(room.rolli.occupation);
        } else {
            holder.itemRoomTxOccupation.setVisibility(View.GONE);
        }

        holder.setStarts(room.rolli.score_partner);
    }

    /**
     * Splits on single spaces and keeps the first piece only when there is more than one; a name
     * with no space comes back unchanged.
     */
    private String removeSecondName(String name){
        String[] firstNames = name.split(" ");
        if (firstNames.length > 1){
            return firstNames[0];
        }
        return name;
    }

    @Override
    public int getItemCount() {
        return rooms.size();
    }

    private final View.OnClickListener acceptClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The tag holds the adapter position written in onBindViewHolder.
            int position = (int) v.getTag();
            Room room = rooms.get(position);
            mListenerAction.accept(room);
        }
    };

    private final View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int position = (int) v.getTag();
            Room model = rooms.get(position);
            mListener.onRoomClick(model);
        }
    };

    /**
     * Matches by id, not by reference, and marks every room with that id. Rooms already selected
     * stay selected.
     */
    public void setSelected(Room selectedModel) {
        for (int i = 0; i < rooms.size(); i++) {
            Room model = rooms.get(i);
            if (model.id.equals(selectedModel.id)) {
                model.selected = true;
                notifyItemChanged(i);
            }
        }
    }

    /**
     * Only the first room with a matching id is removed. notifyItemRangeChanged rebinds every row
     * after it so its tag drops by one along with its position; without it, a click on a later row
     * would read its old index.
     */
    public void remove(Room modelToRemove) {
        for (int i = 0; i < rooms.size(); i++) {
            Room model = rooms.get(i);
            if (model.id.equals(modelToRemove.id)) {
                rooms.remove(i);
                notifyItemRemoved(i);
                notifyItemRangeChanged(i, rooms.size() - i);
                break;
            }
        }
    }

    /**
     * The old count is announced as removed before the list is cleared. Each new room is then
     * copied into the adapter's own list and announced as inserted from index 0.
     */
    public void setItems(List<Room> rooms) {
        notifyItemRangeRemoved(0, this.rooms.size());
        this.rooms.clear();
        for (Room room : rooms) {
            this.rooms.add(room);
        }
        notifyItemRangeInserted(0, rooms.size());
    }

    public Room getItem(int position) {
        return rooms.get(position);
    }


    /**
     * Looks up each row's views once at creation, so binding needs no findViewById calls.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        private RoundedImageView itemRoomImg;
        private TextView itemRoomTxCityFrom;
        private TextView itemRoomTxCityTo;
        private TextView itemRoomTxDate;
        private CircleImageView itemRoomProfileImg;
        private TextView itemRoomTxDriverNameAndAge;
        private TextView itemRoomTxSeatCount;
        private TextView itemRoomTxEventName;
        private TextView itemRoomTxOccupation;
        private LinearLayout itemRoomStarContainer;


        ViewHolder(View itemView) {
            super(itemView);
            itemRoomImg = (RoundedImageView) itemView.findViewById(R.id.item_room_img);
            itemRoomTxCityFrom = (TextView) itemView.findViewById(R.id.item_room_tx_city_from);
            itemRoomTxCityTo = (TextView) itemView.findViewById(R.id.item_room_tx_city_to);
            itemRoomTxDate = (TextView) itemView.findViewById(R.id.item_room_tx_date);
            itemRoomProfileImg = (CircleImageView) itemView.findViewById(R.id.item_room_profile_img);
            itemRoomTxDriverNameAndAge = (TextView) itemView.findViewById(R.id.item_room_tx_driver_name_and_age);
            itemRoomTxSeatCount = (TextView) itemView.findViewById(R.id.item_room_tx_seat_count);
            itemRoomTxEventName = (TextView) itemView.findViewById(R.id.item_room_tx_event_name);
            itemRoomTxOccupation = (TextView) itemView.findViewById(R.id.item_room_tx_occupation);
            itemRoomStarContainer = (LinearLayout) itemView.findViewById(R.id.item_room_star_container);
        }

        /**
         * Sets five star images in itemRoomStarContainer, which needs at least five ImageView
         * children. Stars up to the rounded rank are filled and the rest are empty; a fractional
         * part strictly between 0.3 and 0.7 turns one star into a half star. For 3.4, rounding
         * gives 3, stars 0-2 are filled, and 0.4 < 0.5 makes star 3 a half star. For 3.6, rounding
         * gives 4, stars 0-3 are filled, and 0.6 >= 0.5 makes star 3 a half star, so both show
         * three and a half.
         */
        void setStarts(float rank) {
            int entRank = Math.round(rank);
            float floatRank = rank - (int)rank;

            // i is advanced inside the condition, so the child index is i - 1
            for (int i = 0; i < 5; ) {
                if (++i > entRank) {
                    ((ImageView)itemRoomStarContainer.getChildAt(i - 1)).setImageResource(R.drawable.black_star_empty);
                } else {
                    ((ImageView)itemRoomStarContainer.getChildAt(i - 1)).setImageResource(R.drawable.red_star_filled);
                }
            }
            if (floatRank > 0.3 && floatRank < 0.7) {
                ((ImageView)itemRoomStarContainer.getChildAt(floatRank >= 0.5 ? entRank - 1 : entRank)).setImageResource(R.drawable.red_star_medium);
            }
        }
    }

    /**
     * New rooms are appended and announced from the old size. For example, 10 rooms plus 5 gives
     * an insert range starting at 10 with count 5.
     */
    public void addItems(List<Room> rooms) {
        int lastPosition = this.rooms.size();
        this.rooms.addAll(rooms);
        notifyItemRangeInserted(lastPosition, rooms.size());
    }

    public void clearItems() {
        rooms.clear();
        notifyDataSetChanged();
    }

    /**
     * Age in whole years is the year difference, less one when the birthday has not yet come this
     * year. A difference of 30 with a birth month later than the current month, or the same month
     * and a later day, gives 29. An unparseable date prints the stack trace and returns 0. A date
     * after now throws IllegalArgumentException, which neither this method nor onBindViewHolder
     * catches.
     */
    private int getAge(String birthDate) {
        Date birthDateParsed;
        try {
            birthDateParsed = dateFormatFrom.parse(birthDate);
            Calendar today = Calendar.getInstance();
            Calendar dob = Calendar.getInstance();
            dob.setTime(birthDateParsed);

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
        }
        return 0;
    }
}
