/*
 * Shows a list of rollins in a RecyclerView, one inflated item_rollin row per entry.
 * onBindViewHolder fills each row from the Rollin, its event or destination city, and its roller,
 * using text, Picasso-loaded images, preference icons and a five-star score. The list given to the
 * constructor is kept as the backing store, not copied, so remove, setItems, addItems and
 * clearItems change the caller's list and then send the matching RecyclerView notifications. Row
 * clicks go through one shared listener that looks up the current adapter position and passes the
 * Rollin to the RollinClickListener. Long presses use the caller's context-menu listener.
 */
package com.evmevia.rollin.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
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
import com.evmevia.rollin.interfaces.RollinClickListener;
import com.evmevia.rollin.models.Rollin;
import com.evmevia.rollin.models.VehiclePreferences;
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

public class RollinAdapter extends RecyclerView.Adapter<RollinAdapter.ViewHolder> {

    private final List<Rollin> rollins;
    private final LayoutInflater layoutInflater;
    /**
     * Parses both rollin_date and birth_date, so both strings must match this full timestamp
     * pattern; otherwise the date shows not_determinated and the age falls back to 0.
     */
    private final SimpleDateFormat dateFormatFrom = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    /**
     * The output keeps the literal word de between day and month and uses a 12-hour clock with an
     * AM/PM marker, in the device locale.
     */
    private final SimpleDateFormat dateFormatTo = new SimpleDateFormat("dd 'de' MMM, hh:mmaa", Locale.getDefault());
    private final View.OnCreateContextMenuListener onCreateContextMenu;
    private final RollinClickListener mListener;
    private final int borderColor;
    private final int borderWidth;
    private final int profileImageSize;

    public RollinAdapter(Context context, List<Rollin> rollins, RollinClickListener listener,
                         View.OnCreateContextMenuListener onCreateContextMenu) {
        this.rollins = rollins;
        layoutInflater = LayoutInflater.from(context);
        mListener = listener;
        this.onCreateContextMenu = onCreateContextMenu;
        borderColor = Color.RED;
        Resources r = context.getResources();
        // Sizes are converted from dp to pixels once for the device density; at density 3.0, 2 dp
        // becomes 6 px and 50 dp becomes 150 px.
        borderWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, r.getDisplayMetrics());
        profileImageSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, r.getDisplayMetrics());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Listeners are attached once per inflated row rather than on every bind, since recycled
        // rows keep them.
        ViewHolder viewHolder = new ViewHolder(layoutInflater.inflate(R.layout.item_rollin, parent, false));
        viewHolder.itemView.setOnClickListener(clickListener);
        viewHolder.itemView.setOnCreateContextMenuListener(onCreateContextMenu);
        return viewHolder;
    }

    /**
     * One instance is shared by every row, and the cast below needs the clicked view's parent to
     * be the RecyclerView.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override public void onClick(View view) {
            // The position comes from the RecyclerView, so it stays current after removals.
            int position = ((RecyclerView) view.getParent()).getChildAdapterPosition(view);
            // NO_POSITION comes back while a row is being removed or before a data change has been
            // laid out; clicks at that moment are ignored.
            if (position == RecyclerView.NO_POSITION) return;
            Rollin rollin = rollins.get(position);
            mListener.onRollinClick(rollin);
        }
    };

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Set on every bind so the tag always holds the bound position.
        holder.itemView.setTag(position);
        // Every view below gets a value in both branches of each check, because the holder is
        // reused and would otherwise keep the previous rollin's data.
        Rollin rollin = rollins.get(position);
        holder.itemRollinTxCityFrom.setText(rollin.cityFrom.name);
        holder.itemRollinTxCityTo.setText(rollin.cityTo.name);
        try {
            // Reformats the stored timestamp from the input pattern to the display pattern; a
            // string that doesn't parse shows the not_determinated text instead.
            holder.itemRollinTxDate.setText(dateFormatTo.format(dateFormatFrom.parse(rollin.rollin_date)));
        } catch (ParseException e) {
            holder.itemRollinTxDate.setText(R.string.not_determinated);
        }
        // The image comes from the event if there is one, else from the destination city, else no
        // image is shown.
        if (rollin.event != null) {
            holder.itemRollinTxEventName.setText(rollin.event.title);

            Picasso p = Picasso.with(layoutInflater.getContext());
            p.load(ResourceService.getImageUrl(String.valueOf(rollin.event.image.id))).into(holder.itemRollinImg);
        } else {
            holder.itemRollinTxEventName.setText("");
            if (rollin.cityTo.image != null) {
                Picasso p = Picasso.with(layoutInflater.getContext());
                p.load(ResourceService.getImageUrl(String.valueOf(rollin.cityTo.image.id))).into(holder.itemRollinImg);
            } else {
                // On a recycled row, a load still running from an earlier bind would otherwise
                // land in this view after it was cleared.
                Picasso.with(layoutInflater.getContext()).cancelRequest(holder.itemRollinImg);
                holder.itemRollinImg.setImageDrawable(null);
            }
        }

        // Shows whole numbers with grouping, so a price of 12500 appears as $12,500 and any
        // fractional part is rounded away.
        NumberFormat currencyFormat = new DecimalFormat("$###,###");
        holder.itemRollinTxPrice.setText(currencyFormat.format(rollin.price));

        // Only the first profile image is used, requested at the 50 dp pixel size; with none, the
        // bundled roller drawable is shown.
        if (rollin.roller.profileImages != null && !rollin.roller.profileImages.isEmpty()) {
            Picasso p = Picasso.with(layoutInflater.getContext());
            p.load(ResourceService.getImageUrl(String.valueOf(rollin.roller.profileImages.get(0).id),
                profileImageSize, true)).into(holder.itemRollinProfileImg);
        } else {
            Picasso p = Picasso.with(layoutInflater.getContext());
            p.load(R.drawable.roller).into(holder.itemRollinProfileImg);
        }

        if (rollin.mine) {
            holder.itemRollinProfileImg.setBorderColor(borderColor);
            holder.itemRollinProfileImg.setBorderWidth(borderWidth);
        } else {
            holder.itemRollinProfileImg.setBorderColor(Color.TRANSPARENT);
            holder.itemRollinProfileImg.setBorderWidth(0);
        }

        // Only the first word of first_name and the first character of last_name are shown, so
        // first_name 'A B' with last_name 'Cd' gives 'A C, '.
        String tx = String.format("%s %s, ",
        removeSecondName(rollin.roller.first_name), rollin.roller.last_name.substring(0, 1));
        String tx2 = "";
        if (rollin.roller.birth_date != null)
            tx2 = String.format(Locale.US, "%d %s",
                    getAge(rollin.roller.birth_date), layoutInflater.getContext().getString(R.string.years_old));

        // Bold covers only the name part; the age text after it stays regular, and it is empty
        // when birth_date is null.
        SpannableString s1 = new SpannableString(tx + tx2);
        s1.setSpan(new StyleSpan(Typeface.BOLD), 0, tx.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        holder.itemRollinTxDriverNameAndAge.setText(s1);

        holder.itemRollinTxSeatCount.setText(String.format(Locale.US, "%d %s",
            rollin.seat_left, layoutInflater.getContext().getString(R.string.free_seats)));
        if (rollin.roller.occupation != null) {
            holder.itemRollinTxOccupation.setText(rollin.roller.occupation);
            holder.itemRollinTxOccupation.setVisibility(View.VISIBLE);
        }
        else holder.itemRollinTxOccupation.setVisibility(View.GONE);

        // A missing vehicle and missing preferences both hide all three preference icons.
        VehiclePreferences preference = null;
        if (rollin.roller.vehicle != null)
            preference = rollin.roller.vehicle.preferences;

        if (preference != null) {
            if (preference.allow_child) {
                holder.allowChild.setVisibility(View.VISIBLE);
            } else {
                holder.allowChild.setVisibility(View.GONE);
            }

            if (preference.allow_eat) {
                holder.allowEat.setVisibility(View.VISIBLE);
            } else {
                holder.allowEat.setVisibility(View.GONE);
            }

            if (preference.allow_pets) {
                holder.allowPets.setVisibility(View.VISIBLE);
            } else {
                holder.allowPets.setVisibility(View.GONE);
            }
        } else {
            holder.allowChild.setVisibility(View.GONE);
            holder.allowEat.setVisibility(View.GONE);
            holder.allowPets.setVisibility(View.GONE);
        }

        //  set stars
        holder.setStarts(rollin.roller.score_captain);
    }

    /**
     * Returns the first space-separated word, or the whole string when it has no space; for
     * example, 'A B C' gives 'A'.
     */
    private String removeSecondName(String fullName){
        String[] pieces = fullName.split(" ");
        if (pieces.length > 1) {
            return pieces[0];
        } else {
            return fullName;
        }
    }

    @Override public int getItemCount() {
        return rollins.size();
    }

    /**
     * Sets selected on every item whose id equals the given one. Only the model flag changes and
     * no notification is sent, so this call does not rebind any rows.
     */
    public void setSelected(Rollin rollin) {
        for (int i = 0; i < rollins.size(); i++) {
            Rollin r = rollins.get(i);
            if (r.id.equals(rollin.id)) {
                r.selected = true;
            }
        }
    }

    /**
     * Removes only the first item with a matching id. Positions after it shift down by one, so
     * they are also marked changed to rebind them and refresh their position tags. Removing index
     * 1 from five items leaves four and rebinds positions 1 to 3.
     */
    public void remove(Rollin rollin) {
        for (int i = 0; i < rollins.size(); i++) {
            Rollin r = rollins.get(i);
            if (r.id.equals(rollin.id)) {
                rollins.remove(i);
                notifyItemRemoved(i);
                notifyItemRangeChanged(i, rollins.size() - i);
                return;
            }
        }
    }

    /**
     * Removal of the old count is announced before clearing, and insertion of the new count after
     * copying, so RecyclerView sees the whole list replaced.
     */
    public void setItems(List<Rollin> rollins) {
        notifyItemRangeRemoved(0, this.rollins.size());
        this.rollins.clear();
        for (Rollin r : rollins) {
            this.rollins.add(r);
        }
        notifyItemRangeInserted(0, rollins.size());
    }

    public Rollin getItem(int position) {
        return rollins.get(position);
    }

    /**
     * Appends at the end; with 10 rows and 5 new ones, insertion is announced for positions 10 to
     * 14.
     */
    public void addItems(List<Rollin> rollins) {
        int position = this.rollins.size();
        this.rollins.addAll(rollins);
        notifyItemRangeInserted(position, rollins.size());
    }

    public void clearItems() {
        rollins.clear();
        notifyDataSetChanged();
    }

    /**
     * Holds the row's subviews, looked up once when the row is inflated so that binding doesn't
     * search the layout again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        private RoundedImageView itemRollinImg;
        private TextView itemRollinTxCityFrom;
        private TextView itemRollinTxCityTo;
        private TextView itemRollinTxDate;
        private CircleImageView itemRollinProfileImg;
        private TextView itemRollinTxDriverNameAndAge;
        private TextView itemRollinTxSeatCount;
        private TextView itemRollinTxPrice;
        private TextView itemRollinTxEventName;
        private TextView itemRollinTxOccupation;
        private ImageView allowChild;
        private ImageView allowEat;
        private ImageView allowPets;

        /**
         * Expected to hold at least five ImageView children, which setStarts reads by index.
         */
        private LinearLayout itemRollinStarContainer;

        ViewHolder(View view) {
            super(view);
            itemRollinImg = (RoundedImageView) view.findViewById(R.id.item_rollin_img);
            itemRollinTxCityFrom = (TextView) view.findViewById(R.id.item_rollin_tx_city_from);
            itemRollinTxCityTo = (TextView) view.findViewById(R.id.item_rollin_tx_city_to);
            itemRollinTxDate = (TextView) view.findViewById(R.id.item_rollin_tx_date);
            itemRollinProfileImg = (CircleImageView) view.findViewById(R.id.item_rollin_profile_img);
            itemRollinTxDriverNameAndAge = (TextView) view.findViewById(R.id.item_rollin_tx_driver_name_and_age);
            itemRollinTxSeatCount = (TextView) view.findViewById(R.id.item_rollin_tx_seat_count);
            itemRollinTxPrice = (TextView) view.findViewById(R.id.item_rollin_tx_price);
            itemRollinTxEventName = (TextView) view.findViewById(R.id.item_rollin_tx_event_name);
            itemRollinTxOccupation = (TextView) view.findViewById(R.id.item_rollin_tx_occupation);
            allowChild = (ImageView) view.findViewById(R.id.allow_child);
            allowEat = (ImageView) view.findViewById(R.id.allow_eat);
            allowPets = (ImageView) view.findViewById(R.id.allow_pets);

            itemRollinStarContainer = (LinearLayout) itemView.findViewById(R.id.item_rollin_star_container);
        }

        /**
         * Fills stars up to the rounded score, then swaps in a half star when the fraction is
         * between 0.3 and 0.7. For 3.6, rounding gives 4, so stars 1 to 4 are filled and star 4
         * (index 3) then becomes half. For 3.4, stars 1 to 3 are filled and star 4 becomes half.
         * For 3.2 and 3.8 no half star is drawn.
         */
        void setStarts(float score) {
            int positionStar = Math.round(score);
            float decimals = score - (int) score;

            for (int i = 0; i < 5; i++) {
                ((ImageView) itemRollinStarContainer.getChildAt(i)).setImageResource(
                        (i + 1 <= positionStar)? R.drawable.red_star_filled : R.drawable.black_star_empty);
            }

            double d = decimals;
            // The index keeps the half star right after the full ones. A fraction of 0.5 or more
            // has already rounded up, so the last filled star is replaced; below 0.5 the next
            // empty one is.
            if(d > 0.3 && d < 0.7) { //  middle star
                ((ImageView) itemRollinStarContainer.getChildAt((d >= 0.5)? positionStar - 1 : positionStar))
                        .setImageResource(R.drawable.red_star_medium);
            }
        }
    }

    /**
     * Counts whole years between the birth date and today, minus one if this year's birthday
     * (month and day) hasn't come yet. A birthday on the 20th of the current month, with today
     * being the 10th, subtracts one. A date that fails to parse gives 0, and a date after now
     * throws IllegalArgumentException, which is not caught here.
     */
    private int getAge(String birthDate) {
        int age = 0;
        try {
            Date birthday = dateFormatFrom.parse(birthDate);
            Calendar today = Calendar.getInstance();
            Calendar dob = Calendar.getInstance();
            dob.setTime(birthday);
            if (dob.after(today)) {
                throw new IllegalArgumentException("Can't be born in the future");
            }
            age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR);

            if ((dob.get(Calendar.MONTH) > today.get(Calendar.MONTH))
                    || (dob.get(Calendar.MONTH) == today.get(Calendar.MONTH) && dob.get(Calendar.DAY_OF_MONTH) > today.get(Calendar.DAY_OF_MONTH))) {
                age--;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return age;
    }
}
