/*
 * Lets the user rate the captain of a given Rollin from one to five stars, showing the captain's
 * profile picture, a shortened name with age, and the trip's from and to cities. The Rollin passed
 * to getInstance is kept in a field, saved as JSON under "rollin" and restored in onViewCreated
 * before any of its fields are read. A star tap fills that many stars and schedules a scoreCaptain
 * call with the Rollin id one second later; another tap within that second reschedules it, so only
 * the last choice is sent. Errors restore the stars and show a message, and success dismisses.
 * onStop cancels pending work and writes "-1" under "rollin_captain_score".
 */
package com.evmevia.rollin.fragments.dialogs;

import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evmevia.rollin.R;
import com.evmevia.rollin.interfaces.Cancelable;
import com.evmevia.rollin.interfaces.InternetErrorInterface;
import com.evmevia.rollin.interfaces.SimpleRollinResponse;
import com.evmevia.rollin.models.Roller;
import com.evmevia.rollin.models.Rollin;
import com.evmevia.rollin.services.ResourceService;
import com.evmevia.rollin.services.ScoreService;
import com.evmevia.rollin.utils.MessageUtils;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ScoreCaptainFragment extends DialogFragment implements InternetErrorInterface {
    private Handler mHandler;
    private Cancelable scoreTask;
    private Rollin rollin;

    /**
     * Pixel size of 60 dp, computed in onViewCreated and passed when building the profile image
     * URL.
     */
    private int profileSize;
    /**
     * birth_date strings must match this pattern; getAge parses them with it.
     */
    private final SimpleDateFormat dateFormatFrom = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    private int score;
    private ScoreService scoreService;

    private LinearLayout frgScoreLoadingContainer;
    private LinearLayout frgScoreStarContainer;
    private ImageView frgScoreImgProfile;
    private TextView frgScoreNameAge;
    private TextView frgScoreTxCityFrom;
    private TextView frgScoreTxCityTo;

    private ImageView[] imageViews;

    private final View.OnClickListener starClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mHandler.removeCallbacks(executeScore);
            score = (int) v.getTag();
            for (int i = 0; i < imageViews.length; i++) {
                imageViews[i].setImageResource(i + 1 <= score ? R.drawable.red_star_filled : R.drawable.black_star_empty);
            }
            mHandler.postDelayed(executeScore, 1000);
        }
    };

    private final Runnable executeScore = new Runnable() {
        @Override
        public void run() {
            frgScoreLoadingContainer.setVisibility(View.VISIBLE);
            frgScoreStarContainer.setVisibility(View.INVISIBLE);
            // Reads rollin.id at send time, so the Rollin must already be set or restored.
            scoreTask = scoreService.scoreCaptain(rollin.id, score, scoreResponse);
        }
    };

    private final SimpleRollinResponse scoreResponse = new SimpleRollinResponse() {
        @Override
        public void successResponse() {
            // Success only closes the dialog; no caller is notified.
            dismiss();
        }
    };

    public static ScoreCaptainFragment getInstance(Rollin rollin) {
        ScoreCaptainFragment scoreCaptainFragment = new ScoreCaptainFragment();
        // Stored on the instance, not in arguments; recreation restores it only from the saved
        // Bundle.
        scoreCaptainFragment.rollin = rollin;
        return scoreCaptainFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mHandler = new Handler(getActivity().getMainLooper());
        scoreService = new ScoreService(this);
        return inflater.inflate(R.layout.fragment_score_captain, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Restored before rollin.roller and the cities are read further down, which would
            // otherwise fail after recreation.
            rollin = new Gson().fromJson(savedInstanceState.getString("rollin"), Rollin.class);
        }
        // Converts 60 dp to pixels for the current screen; at density 2.0 this gives 120, and the
        // cast truncates any fraction.
        profileSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60,
                getContext().getResources().getDisplayMetrics());
        frgScoreLoadingContainer = (LinearLayout) view.findViewById(R.id.frg_score_loading_container);
        frgScoreStarContainer = (LinearLayout) view.findViewById(R.id.frg_score_star_container);
        frgScoreImgProfile = (ImageView) view.findViewById(R.id.frg_score_img_profile);
        frgScoreNameAge = (TextView) view.findViewById(R.id.frg_score_name_age);
        frgScoreTxCityFrom = (TextView) view.findViewById(R.id.frg_score_tx_city_from);
        frgScoreTxCityTo = (TextView) view.findViewById(R.id.frg_score_tx_city_to);

        imageViews = new ImageView[5];
        imageViews[0] = (ImageButton) view.findViewById(R.id.frg_score_star_1);
        imageViews[0].setTag(1);
        imageViews[0].setOnClickListener(starClickListener);

        imageViews[1] = (ImageButton) view.findViewById(R.id.frg_score_star_2);
        imageViews[1].setTag(2);
        imageViews[1].setOnClickListener(starClickListener);

        imageViews[2] = (ImageButton) view.findViewById(R.id.frg_score_star_3);
        imageViews[2].setTag(3);
        imageViews[2].setOnClickListener(starClickListener);

        imageViews[3] = (ImageButton) view.findViewById(R.id.frg_score_star_4);
        imageViews[3].setTag(4);
        imageViews[3].setOnClickListener(starClickListener);

        imageViews[4] = (ImageButton) view.findViewById(R.id.frg_score_star_5);
        imageViews[4].setTag(5);
        imageViews[4].setOnClickListener(starClickListener);

        Roller roller = rollin.roller;
        // The picture is loaded only when at least one profile image exists, using the id of the
        // first; otherwise the view keeps its layout image.
        if (roller.profileImages != null && !roller.profileImages.isEmpty()) {
            String profileUrl = ResourceService.getImageUrl(String.valueOf(roller.profileImages.get(0).id),
                    profileSize, true);
            Picasso.with(getContext()).load(profileUrl).into(frgScoreImgProfile);
        }

        // Builds "first name, last initial, comma", e.g. first_name "Ana Maria" and last_name
        // "Lopez" give "Ana L, "; last_name must be non-empty or substring throws.
        String nameAge = String.format("%s %s, ", removeSecondName(roller.first_name), roller.last_name.substring(0, 1));
        // Locale.US keeps the age digits in ASCII regardless of device locale.
        String age = String.format(Locale.US, "%d %s", getAge(roller.birth_date), getString(R.string.years_old));

        SpannableString spannableString = new SpannableString(nameAge + age);
        // Only the name part, from 0 to the length of nameAge, is bold; the age after it stays
        // regular.
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, nameAge.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        frgScoreNameAge.setText(spannableString);
        frgScoreTxCityFrom.setText(rollin.cityFrom.name);
        frgScoreTxCityTo.setText(rollin.cityTo.name);
    }

    @Override
    public void onStop() {
        if (scoreTask != null)
            scoreTask.cancel(true);
        mHandler.removeCallbacks(executeScore);
        // "-1" is written whether or not a score was actually sent.
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("rollin_captain_score", "-1").commit();
        super.onStop();
    }

    private String removeSecondName(String firstName) {
        // Splits on single spaces and keeps only the first word when there are several; "Ana
        // Maria" becomes "Ana", while "Ana" is returned unchanged.
        String[] names = firstName.split(" ");
        return names.length > 1 ? names[0] : firstName;
    }

    /**
     * Returns whole years between birth and now, 0 if the string does not parse; a future birth
     * date throws IllegalArgumentException, which is not caught here.
     */
    private int getAge(String dobString) {
        int age = 0;

        try {
            Date date = dateFormatFrom.parse(dobString);

            Calendar today = Calendar.getInstance();
            Calendar dob = Calendar.getInstance();

            dob.setTime(date);
            if (dob.after(today)) {
                throw new IllegalArgumentException("Can't be born in the future");
            }

            // Year difference first, then one is taken off if this year's birthday has not come
            // yet: born in month 8 and checked in month 3 thirty-four years later gives 34, then
            // 33.
            age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR);

            if ((dob.get(Calendar.MONTH) > today.get(Calendar.MONTH))
                    || (dob.get(Calendar.MONTH) == today.get(Calendar.MONTH)
                    && dob.get(Calendar.DATE) > today.get(Calendar.DATE))) {
                age--;
            }
        } catch (ParseException e) {
            // Parse failures are only logged, so age stays 0 and the dialog shows "0".
            e.printStackTrace();
        }
        return age;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("rollin", new Gson().toJson(rollin));
        super.onSaveInstanceState(outState);
    }

    @Override
    public void responseError(String errorKey, Object object) {
        frgScoreLoadingContainer.setVisibility(View.INVISIBLE);
        frgScoreStarContainer.setVisibility(View.VISIBLE);
        MessageUtils.showErrorMessage(getContext(), errorKey, object);
    }
}
