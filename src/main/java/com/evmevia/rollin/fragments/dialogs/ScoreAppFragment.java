/*
 * Asks the user to rate the app from one to five stars in a title-less dialog and sends the rating
 * through ScoreService. A star tap fills that many stars and schedules the send one second later
 * on the main thread. Another tap within that second cancels and reschedules it, so only the last
 * choice is sent. While the request runs the loading container replaces the stars; an error
 * restores them and shows a message, and success dismisses and notifies the activity if it is a
 * ScoreReadyListener. onStop cancels pending work and records the outcome in default shared
 * preferences.
 */
package com.evmevia.rollin.fragments.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evmevia.rollin.R;
import com.evmevia.rollin.interfaces.Cancelable;
import com.evmevia.rollin.interfaces.InternetErrorInterface;
import com.evmevia.rollin.interfaces.ScoreReadyListener;
import com.evmevia.rollin.interfaces.SimpleRollinResponse;
import com.evmevia.rollin.services.ScoreService;
import com.evmevia.rollin.utils.MessageUtils;

import java.util.Date;

public class ScoreAppFragment extends DialogFragment implements InternetErrorInterface {
    private Handler mHandler;
    private Cancelable scoreTask;

    private int score;
    private ScoreService scoreService;
    private LinearLayout frgScoreLoadingContainer;
    private LinearLayout frgScoreStarContainer;

    private ImageView[] imageViews;

    /**
     * Chooses which preferences onStop writes; only the notAgain listener sets it, and it is never
     * reset to false.
     */
    private boolean scoreLater = false;

    private final View.OnClickListener later = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Leaves scoreLater false, so onStop stores the answered-or-ignored time rather than a
            // deferral time.
            dismissAllowingStateLoss();
        }
    };
    private final View.OnClickListener notAgain = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Set before dismissing because onStop, which follows the dismissal, reads it to store
            // the deferral time under "score_later".
            scoreLater = true;
            dismissAllowingStateLoss();
        }
    };

    private final View.OnClickListener starClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Dropping the pending send means quick repeated taps produce one request, using the
            // last score chosen.
            mHandler.removeCallbacks(executeScore);
            // The tag is the 1-based star number set in onViewCreated; tapping the third star
            // gives 3, so indices 0 to 2 are filled (i + 1 <= 3) and 3 to 4 are emptied.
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
            // The handle is kept so onStop can cancel a request still running.
            scoreTask = scoreService.scoreApp(score, scoreResponse);
        }
    };

    private final SimpleRollinResponse scoreResponse = new SimpleRollinResponse() {
        @Override
        public void successResponse() {
            // Dismisses first, then notifies the activity only if it implements
            // ScoreReadyListener.
            dismiss();
            if (getActivity() instanceof ScoreReadyListener)
                ((ScoreReadyListener) getActivity()).onScoreReady();
        }
    };

    public static ScoreAppFragment getInstance() {
        return new ScoreAppFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Handler and service are created with the view; onStop uses mHandler, so it relies on
        // onCreateView having run.
        mHandler = new Handler(getActivity().getMainLooper());
        scoreService = new ScoreService(this);
        return inflater.inflate(R.layout.fragment_score_app, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        frgScoreLoadingContainer = (LinearLayout) view.findViewById(R.id.frg_score_loading_container);
        frgScoreStarContainer = (LinearLayout) view.findViewById(R.id.frg_score_star_container);

        View frgScoreBtnLater = view.findViewById(R.id.frg_score_btn_later);
        frgScoreBtnLater.setOnClickListener(later);
        View frgScoreBtnNot = view.findViewById(R.id.frg_score_btn_not);
        frgScoreBtnNot.setOnClickListener(notAgain);

        // The five tags, 1 to 5, equal position plus one, which the star listener compares against
        // when filling stars.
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
    }

    @Override
    public void onStop() {
        // Cancels both the running request and a send still waiting on the handler, so nothing is
        // sent after the dialog stops.
        if (scoreTask != null)
            scoreTask.cancel(true);
        mHandler.removeCallbacks(executeScore);
        // Without deferral it stores the current time, the constant 35 under "version_code_scored"
        // and -1 under "score_later"; with deferral it stores only the current time under
        // "score_later".
        if (!scoreLater)
            PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                    .putLong("last_app_scored_or_ignore", new Date().getTime())
                    .putInt("version_code_scored", 35)
                    .putLong("score_later", -1).commit();
        else
            PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                    .putLong("score_later", new Date().getTime()).commit();
        super.onStop();
    }

    @Override
    public void responseError(String errorKey, Object object) {
        // Brings the stars back so the user can tap again, which schedules a new send.
        frgScoreLoadingContainer.setVisibility(View.INVISIBLE);
        frgScoreStarContainer.setVisibility(View.VISIBLE);
        MessageUtils.showErrorMessage(getContext(), errorKey, object);
    }
}
