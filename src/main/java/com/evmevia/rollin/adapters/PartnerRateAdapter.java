/*
 * Shows one row per seat so the user can rate each passenger from one to five stars, then hands
 * the ratings back keyed by passenger id. Binding fills in the photo, a bold first name and last
 * initial followed by the age, the route's two cities, and the stars from seat.score. Tapping a
 * star writes the new score straight into the bound Seat, so getItems reads whatever the user
 * picked. The adapter keeps a reference to the list it was given and edits those Seat objects in
 * place.
 */
package com.evmevia.rollin.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.evmevia.rollin.R;
import com.evmevia.rollin.models.Attachment;
import com.evmevia.rollin.models.Rolli;
import com.evmevia.rollin.models.Seat;
import com.evmevia.rollin.services.ResourceService;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PartnerRateAdapter extends RecyclerView.Adapter<PartnerRateAdapter.ViewHolder> {

    private final String cityTo, cityFrom;
    private final List<Seat> seats;
    private final LayoutInflater mInflater;
    private final int profileSize;

    /**
     * Birth dates must follow this pattern; any other shape makes getAge return 0.
     */
    private final SimpleDateFormat dateFormatFrom = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    public PartnerRateAdapter(Context context, List<Seat> seats, String cityFrom, String cityTo) {
        this.cityFrom = cityFrom;
        this.cityTo = cityTo;
        this.seats = seats;
        this.mInflater = LayoutInflater.from(context);
        // Converts 60 dp to pixels (unit 1 is TypedValue.COMPLEX_UNIT_DIP) so the requested image
        // matches the avatar size; at a density of 2.0 this is 120 px.
        profileSize = (int) TypedValue.applyDimension(1, 60.f, context.getResources().getDisplayMetrics());
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return new ViewHolder(mInflater.inflate(R.layout.item_rate_partner, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int i) {
        Seat seat = seats.get(i);
        Rolli rolli = seat.passenger;

        int score = seat.score;
        List<Attachment> image = rolli.profileImages;

        // Only the first profile image is used. With no image, the pending Picasso load is
        // cancelled before the view is cleared, so a recycled view cannot later receive the
        // previous row's photo.
        if(image != null && !rolli.profileImages.isEmpty())
            Picasso.with(mInflater.getContext()).load(
                    ResourceService.getImageUrl(
                            String.valueOf(rolli.profileImages.get(0).id),
                            profileSize,
                            true
                    )
            ).into(holder.frgScoreImgProfile);
        else {
            Picasso.with(mInflater.getContext()).cancelRequest(holder.frgScoreImgProfile);
            holder.frgScoreImgProfile.setImageDrawable(null);
        }

        // Needs a non-empty last_name for the initial; first name "First Second" and last name
        // "Last" give "First L, ", followed by the age text.
        String partALeft = String.format("%s %s, ", removeSecondName(rolli.first_name),
                rolli.last_name.substring(0, 1));
        String partBLeft = String.format(Locale.US, "%d %s", getAge(rolli.birth_date),
                mInflater.getContext().getString(R.string.years_old));
        SpannableString spannableString = new SpannableString(partALeft + partBLeft);
        // Only the name part, including its trailing comma and space, is bold.
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, partALeft.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        holder.frgScoreNameAge.setText(spannableString);
        holder.frgScoreTxCityFrom.setText(cityFrom);
        holder.frgScoreTxCityTo.setText(cityTo);

        // The holder keeps the bound seat so its star listener writes the score to the row now
        // shown, not to the seat the view held before it was recycled.
        holder.seat = seat;

        // Star i1 is filled when i1+1 is at most score; a score of 3 fills indices 0 to 2, and 0
        // or less leaves all five empty.
        for(int i1 = 0;i1<holder.frgScoreStars.length;i1++) {
            holder.frgScoreStars[i1].setImageResource((i1+1<=score)?R.drawable.red_star_filled:R.drawable.black_star_empty);
        }

    }

    /**
     * Keeps only the text before the first space when the name has several words, so "First
     * Second" becomes "First"; a single word is returned unchanged.
     */
    private String removeSecondName(String first_name) {
        String[] a = first_name.split(" ");
        return a.length>1?a[0]:first_name;
    }

    @Override
    public int getItemCount() {
        return seats.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private Seat seat;
        private ImageView frgScoreImgProfile;
        private TextView frgScoreNameAge;
        private TextView frgScoreTxCityFrom;
        private TextView frgScoreTxCityTo;
        private ImageButton []frgScoreStars;

        /**
         * Each star carries its 1-based value as a tag, which the shared listener reads back on a
         * tap.
         */
        public ViewHolder(final View itemView) {
            super(itemView);
            this.frgScoreImgProfile = (ImageView) itemView.findViewById(R.id.frg_score_img_profile);
            this.frgScoreNameAge = (TextView) itemView.findViewById(R.id.frg_score_name_age);
            this.frgScoreTxCityFrom = (TextView) itemView.findViewById(R.id.frg_score_tx_city_from);
            this.frgScoreTxCityTo = (TextView) itemView.findViewById(R.id.frg_score_tx_city_to);
            this.frgScoreStars = new ImageButton[5];
            this.frgScoreStars[0] = (ImageButton) itemView.findViewById(R.id.frg_score_star_1);
            this.frgScoreStars[0].setTag(1);
            // starClickListener is set by an instance field initializer, which Java runs before
            // this constructor body, so it is already non-null here.
            this.frgScoreStars[0].setOnClickListener(starClickListener);
            this.frgScoreStars[1] = (ImageButton) itemView.findViewById(R.id.frg_score_star_2);
            this.frgScoreStars[1].setTag(2);
            this.frgScoreStars[1].setOnClickListener(starClickListener);
            this.frgScoreStars[2] = (ImageButton) itemView.findViewById(R.id.frg_score_star_3);
            this.frgScoreStars[2].setTag(3);
            this.frgScoreStars[2].setOnClickListener(starClickListener);
            this.frgScoreStars[3] = (ImageButton) itemView.findViewById(R.id.frg_score_star_4);
            this.frgScoreStars[3].setTag(4);
            this.frgScoreStars[3].setOnClickListener(starClickListener);
            this.frgScoreStars[4] = (ImageButton) itemView.findViewById(R.id.frg_score_star_5);
            this.frgScoreStars[4].setTag(5);
            this.frgScoreStars[4].setOnClickListener(starClickListener);
        }

        /**
         * Fills the stars up to the tapped one and stores that score in the seat
         */
        private final View.OnClickListener starClickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The tag is the star's value from 1 to 5; tapping the fourth star fills four
                // stars and sets seat.score to 4.
                int position = (int) v.getTag();
                for(int i = 0;i<frgScoreStars.length;i++) {
                    frgScoreStars[i].setImageResource((i+1<=position)?R.drawable.red_star_filled:R.drawable.black_star_empty);
                }
                seat.score = position;
            }
        };
    }

    /**
     * Counts whole years between the birth date and now, subtracting one when this year's birthday
     * month and day have not yet come. For example, a 30-year difference with a birth month later
     * than the current month gives 29. A future birth date throws an IllegalArgumentException that
     * is not caught here, while an unparsable string yields 0.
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

    /**
     * Maps passenger id to score as a float. When two seats share a passenger id, the later seat's
     * score wins, and seats never tapped report whatever score they already held.
     */
    public Map<String, Float> getItems() {
        Map<String, Float> map = new HashMap<>();
        for(Seat s : seats) {
            map.put(s.passenger.id, (float)s.score);
        }
        return map;
    }
}
