/*
 * Explains the sort and filter menu icons as a two-step showcase queue with circular focus. The
 * tour repeats until it has been completed once. getQueue builds the queue from the root view and
 * caches it. show checks account_tour_home_bar_icons_shown first, while showNoMatters plays the
 * queue regardless of the flag. When the queue finishes, onComplete writes that flag and notifies
 * the listener.
 */
package com.evmevia.rollin.tours;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;

import com.evmevia.rollin.R;

import me.toptas.fancyshowcase.FancyShowCaseQueue;
import me.toptas.fancyshowcase.FancyShowCaseView;
import me.toptas.fancyshowcase.FocusShape;
import me.toptas.fancyshowcase.OnCompleteListener;

public class HomeBarIconsTour extends Tour implements OnCompleteListener {
    private FancyShowCaseQueue mQueue;

    public HomeBarIconsTour(Activity activity) {
        super(activity);
    }

    /**
     * Cached after the first build; the menu_sort and menu_filter views are looked up under the
     * root given on that first call.
     */
    private FancyShowCaseQueue getQueue(View view) {
        if (mQueue != null) {
            return mQueue;
        }

        // A factor of 0.8 shrinks the focus circle to 0.8 of its computed radius, so it fits
        // closely around the icon.
        FancyShowCaseView.Builder sort = new FancyShowCaseView.Builder(activity)
                .title(getString(R.string.tour_menu_sort_help))
                .closeOnTouch(true)
                .focusShape(FocusShape.CIRCLE)
                .focusCircleRadiusFactor(0.8)
                .focusOn(view.findViewById(R.id.menu_sort));

        FancyShowCaseView.Builder filter = new FancyShowCaseView.Builder(activity)
                .title(getString(R.string.tour_menu_filter_help))
                .closeOnTouch(true)
                .focusShape(FocusShape.CIRCLE)
                .focusCircleRadiusFactor(0.8)
                .focusOn(view.findViewById(R.id.menu_filter));

        if (Build.VERSION.SDK_INT >= 21) {
            sort.fitSystemWindows(true);
            filter.fitSystemWindows(true);
        }

        // Steps play in the order they are added: sort first, then filter.
        mQueue = new FancyShowCaseQueue()
                .add(sort.build())
                .add(filter.build());

        mQueue.setCompleteListener(this);

        return mQueue;
    }

    @Override
    public boolean isShown(View view) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(activity);

        return preferences.getBoolean("account_tour_home_bar_icons_shown", false);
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
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(activity);

        preferences.edit()
                .putBoolean("account_tour_home_bar_icons_shown", true)
                .apply();

        if (mListener != null) {
            mListener.tourFinished();
        }
    }

    @Override
    public void cancel() {

    }
}
