/*
 * Defines a home-screen tour over the first two tabs of a TabLayout. Each tab is focused with an
 * enlarged circle, and progress is tracked by the account_tour_home_shown preference. getQueue
 * reaches into the tab strip and queues one showcase per tab. onUserClicked, the Spotlight
 * listener callback, plays that queue. onComplete stores the flag and notifies the listener, and
 * cancel hides spotlightView when it is set.
 */
package com.evmevia.rollin.tours;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;

import com.evmevia.rollin.R;
import com.wooplr.spotlight.SpotlightView;
import com.wooplr.spotlight.utils.SpotlightListener;

import me.toptas.fancyshowcase.FancyShowCaseQueue;
import me.toptas.fancyshowcase.FancyShowCaseView;
import me.toptas.fancyshowcase.FocusShape;
import me.toptas.fancyshowcase.OnCompleteListener;

public class HomeTour extends Tour implements OnCompleteListener, SpotlightListener {
    private FancyShowCaseQueue mQueue;
    private SpotlightView spotlightView;
    private SpotlightView.Builder spotlightViewBuilder;

    public HomeTour(Activity activity) {
        super(activity);
    }

    /**
     * Rebuilds mQueue on every call, unlike the cached queues in the other tours.
     */
    private SpotlightView.Builder getQueue(View view) {

        // The casts assume the TabLayout's child 0 is a ViewGroup holding the tabs, and that each
        // tab is a ViewGroup whose child 1 is the focus target.
        ViewGroup tabs = (ViewGroup) ((TabLayout)view.findViewById(R.id.frg_tab_tablelayout)).getChildAt(0);

        // A radius factor of 1.2 makes the circle 20% larger than the computed radius around the
        // focused tab child.
        FancyShowCaseView.Builder pub = new FancyShowCaseView.Builder(activity)
                .title(getString(R.string.tour_published_room_help))
                .closeOnTouch(true)
                .focusShape(FocusShape.CIRCLE)
                .focusCircleRadiusFactor(1.2)
                .fitSystemWindows(Build.VERSION.SDK_INT >= 21)
                .focusOn(((ViewGroup) tabs.getChildAt(0)).getChildAt(1));

        mQueue = new FancyShowCaseQueue().add(pub.build());
        FancyShowCaseView.Builder res = new FancyShowCaseView.Builder(activity)
                .title(getString(R.string.tour_published_rollin_help))
                .closeOnTouch(true)
                .focusShape(FocusShape.CIRCLE)
                .focusCircleRadiusFactor(1.2)
                .fitSystemWindows(Build.VERSION.SDK_INT >= 21)
                .focusOn(((ViewGroup) tabs.getChildAt(1)).getChildAt(1));
        mQueue.add(res.build());

        // The listener fires after both tab steps close, and onComplete then saves the shown flag.
        mQueue.setCompleteListener(this);

        return spotlightViewBuilder;
    }

    /**
     * mQueue is assigned only in getQueue, so getQueue must run before this callback.
     */
    @Override
    public void onUserClicked(String viewId) {
        mQueue.show();
    }


    @Override
    public boolean isShown(View view) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(activity);

        return preferences.getBoolean("account_tour_home_shown", false);
    }

    @Override
    public void showNoMatters(View view) {
    }

    @Override
    public void show(View view) {
        if (!isShown(view)) {
            showNoMatters(view);
        }
    }

    @Override
    public Object getShowCase() {
        return spotlightViewBuilder;
    }

    @Override
    public void cancel() {
        if (spotlightView != null) {
            spotlightView.setVisibility(View.GONE);
        }
    }

    /**
     * Writes the key that isShown reads, then notifies the inherited listener if one is set.
     */
    @Override
    public void onComplete() {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(activity);

        preferences.edit()
                .putBoolean("account_tour_home_shown", true)
                .apply();

        if (mListener != null) {
            mListener.tourFinished();
        }
    }
}
