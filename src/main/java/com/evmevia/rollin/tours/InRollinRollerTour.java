/*
 * Guides the roller through a rollin screen in up to three steps, chosen from the rollin's status
 * and the flags already saved. A general guide step is queued while CREATED is unset. Two button
 * steps, show-current and show-route, are queued only when the status is PROGRESS and PROGRESS is
 * unset. isShown uses the same conditions. onComplete saves CREATED, and also PROGRESS under
 * PROGRESS. The queue is cached after the first build, and its keys are kept apart from the
 * partner tour's keys by a different prefix.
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

public class InRollinRollerTour extends Tour implements OnCompleteListener {
    private FancyShowCaseQueue mQueue;
    private Rollin rollin;

    public InRollinRollerTour(Activity activity, Rollin rollin) {
        super(activity);
        this.rollin = rollin;
    }

    /**
     * Cached after the first build, so the steps reflect the flags and status at that moment and
     * the view passed on that call.
     */
    private FancyShowCaseQueue getQueue(View view) {
        if (mQueue != null) {
            return mQueue;
        }

        mQueue = new FancyShowCaseQueue();
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(activity);

        // The guide step has no focus target; it is queued until any completion saves CREATED.
        if (! preferences.getBoolean(getKey("CREATED"), false)) {
            FancyShowCaseView.Builder created = new FancyShowCaseView.Builder(activity)
                    .title(getString(R.string.tour_roller_guide_help))
                    .fitSystemWindows(Build.VERSION.SDK_INT >= 21)
                    .closeOnTouch(true);

            mQueue.add(created.build());
        }

        // rollin.status must not be null. Example: a new PROGRESS rollin with no flags saved
        // queues guide, show-current and route, in that order.
        if (! preferences.getBoolean(getKey("PROGRESS"), false)
                && rollin.status.equals("PROGRESS")) {
            FancyShowCaseView.Builder progress = new FancyShowCaseView.Builder(activity)
                    .title(getString(R.string.tour_show_cur_roller_help))
                    .closeOnTouch(true)
                    .focusShape(FocusShape.ROUNDED_RECTANGLE)
                    .focusOn(view.findViewById(R.id.frg_in_rollin_btn_show_cur))
                    .fitSystemWindows(Build.VERSION.SDK_INT >= 21);

            FancyShowCaseView.Builder route = new FancyShowCaseView.Builder(activity)
                    .title(getString(R.string.tour_show_route_help))
                    .closeOnTouch(true)
                    .focusShape(FocusShape.ROUNDED_RECTANGLE)
                    .focusOn(view.findViewById(R.id.frg_in_rollin_btn_show_route))
                    .fitSystemWindows(Build.VERSION.SDK_INT >= 21);

            // The show-current step comes before the route step, and both are skipped together.
            mQueue.add(progress.build())
                    .add(route.build());
        }

        mQueue.setCompleteListener(this);

        return mQueue;
    }

    @Override
    public boolean isShown(View view) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(activity);

        // Example: CREATED true, PROGRESS unset and status PROGRESS returns false, so show replays
        // the queue with only the two button steps.
        if (rollin.status.equals("PROGRESS") && ! preferences.getBoolean(getKey("PROGRESS"), false)) {
            return false;
        }

        // Outside PROGRESS, or once PROGRESS is saved, the result depends only on CREATED.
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

        // Marks PROGRESS only when the two button steps could have been queued, so a rollin that
        // later turns PROGRESS still shows them.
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
     * The key is the prefix plus the suffix, e.g. account_tour_in_rollin_captain_shownPROGRESS.
     */
    private String getKey(String sufix) {
        return "account_tour_in_rollin_captain_shown" + sufix;
    }

    @Override
    public void cancel() {

    }
}
