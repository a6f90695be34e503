/*
 * Guides a partner through a rollin screen in up to two steps, chosen from the rollin's status and
 * the flags already saved. A general guide step is queued until the CREATED flag is saved. A step
 * on the show-current button is queued only while the status is PROGRESS and the PROGRESS flag is
 * unset. isShown mirrors those conditions. onComplete saves CREATED, and also PROGRESS when the
 * status is PROGRESS.
 */
package com.evmevia.rollin.tours;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;

import com.evmevia.rollin.R;
import com.evmevia.rollin.models.Rollin;

import me.toptas.fancyshowcase.FancyShowCaseQueue;
import me.toptas.fancyshowcase.FancyShowCaseView;
import me.toptas.fancyshowcase.FocusShape;
import me.toptas.fancyshowcase.OnCompleteListener;

public class InRollinPartnerTour extends Tour implements OnCompleteListener {
    private FancyShowCaseQueue mQueue;
    private final Rollin rollin;

    public InRollinPartnerTour(Activity activity, Rollin rollin) {
        super(activity);
        this.rollin = rollin;
    }

    /**
     * Steps are chosen once, from the flags and status at the first build; the cached queue is not
     * rebuilt if either changes later.
     */
    private FancyShowCaseQueue getQueue(View view) {
        if (mQueue != null) {
            return mQueue;
        }
        mQueue = new FancyShowCaseQueue();

        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(activity);

        if (! preferences.getBoolean(getKey("CREATED"), false)) {
            // No focusOn call, so this guide step does not highlight any view.
            FancyShowCaseView.Builder created = new FancyShowCaseView.Builder(activity)
                    .title(getString(R.string.tour_in_rollin_guide_help))
                    .closeOnTouch(true);
            if (Build.VERSION.SDK_INT >= 21) {
                created.fitSystemWindows(true);
            }
            mQueue.add(created.build());
        }

        // rollin.status must not be null, because equals is called on it. Example: status PROGRESS
        // with CREATED saved and PROGRESS unset queues only this step.
        if (! preferences.getBoolean(getKey("PROGRESS"), false)
                && rollin.status.equals("PROGRESS")) {
            FancyShowCaseView.Builder progress = new FancyShowCaseView.Builder(activity)
                    .title(getString(R.string.tour_show_cur_partner_help))
                    .closeOnTouch(true)
                    .focusShape(FocusShape.ROUNDED_RECTANGLE)
                    .focusOn(view.findViewById(R.id.frg_in_rollin_passen_btn_show_cur));

            if (Build.VERSION.SDK_INT >= 21) {
                progress.fitSystemWindows(true);
            }
            mQueue.add(progress.build());
        }

        mQueue.setCompleteListener(this);

        return mQueue;
    }

    @Override
    public boolean isShown(View view) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(activity);

        // Example: CREATED true, PROGRESS false and status PROGRESS returns false, so show plays
        // the progress step.
        if (rollin.status.equals("PROGRESS") && ! preferences.getBoolean(getKey("PROGRESS"), false)) {
            return false;
        }

        // Outside PROGRESS, or once PROGRESS is saved, only CREATED decides.
        return preferences.getBoolean(getKey("CREATED"), false);
    }

    @Override
    public void showNoMatters(View view) {
        getQueue(view).show();
    }

    @Override
    public void show(View view) {
        if (!isShown(view)) {
            showNoMatters(view);
        }
    }

    @Override
    public Object getShowCase() {
        return mQueue;
    }

    @Override
    public void onComplete() {
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(activity).edit();

        // PROGRESS is saved only for a PROGRESS rollin, so a rollin that reaches PROGRESS later
        // still gets its step.
        if (rollin.status.equals("PROGRESS")) {
            editor.putBoolean(getKey("CREATED"), true)
                    .putBoolean(getKey("PROGRESS"), true)
                    .apply();
        } else {
            editor.putBoolean(getKey("CREATED"), true)
                    .apply();
        }

        if (mListener != null) {
            mListener.tourFinished();
        }
    }

    /**
     * The key is the fixed prefix plus the suffix, e.g.
     * account_tour_in_rollin_partner_shownCREATED.
     */
    private String getKey(String sufix) {
        return "account_tour_in_rollin_partner_shown" + sufix;
    }

    @Override
    public void cancel() {

    }
}
