/*
 * Highlights the profile header once with a single rounded showcase and records that the user has
 * seen it. The view is built lazily and cached. show skips it when confirmation_shown is set,
 * while showNoMatters always shows it. Completion is triggered by the end of the exit animation,
 * which calls onComplete to store the flag and notify the listener.
 */
package com.evmevia.rollin.tours;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;

import com.evmevia.rollin.R;

import me.toptas.fancyshowcase.AnimationListener;
import me.toptas.fancyshowcase.FancyShowCaseView;
import me.toptas.fancyshowcase.FocusShape;
import me.toptas.fancyshowcase.OnCompleteListener;

public class ConfirmationTour extends Tour implements OnCompleteListener {
    private FancyShowCaseView mFancyShowCaseView;
    public ConfirmationTour(Activity activity) {
        super(activity);
    }

    /**
     * Built once and cached; later calls ignore the view passed in.
     */
    private FancyShowCaseView getFancyView(View view) {
        if (mFancyShowCaseView != null) {
            return mFancyShowCaseView;
        }

        // closeOnTouch lets a touch dismiss it, and onExitAnimationEnd then calls onComplete, so
        // the flag is saved only after a closing animation.
        mFancyShowCaseView = new FancyShowCaseView.Builder(activity)
                .title(getString(R.string.tour_profile_confirmation_help))
                .focusOn(view.findViewById(R.id.header_profile_container))
                .focusShape(FocusShape.ROUNDED_RECTANGLE)
                .closeOnTouch(true)
                .animationListener(new AnimationListener(){
                    @Override
                    public void onEnterAnimationEnd() {

                    }

                    @Override
                    public void onExitAnimationEnd() {
                        onComplete();
                    }
                })
                .fitSystemWindows(Build.VERSION.SDK_INT >= 21)
                .build();

        return mFancyShowCaseView;
    }

    @Override
    public boolean isShown(View view) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(activity);

        return preferences.getBoolean("confirmation_shown", false);
    }

    @Override
    public void showNoMatters(View view) {
        getFancyView(view).show();
    }

    @Override
    public void show(View view) {
        if (!isShown(view)) {
            showNoMatters(view);
        }
    }

    @Override
    public Object getShowCase() {
        return mFancyShowCaseView;
    }

    @Override
    public void cancel() {
        if (mFancyShowCaseView != null) {
            mFancyShowCaseView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onComplete() {
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean("confirmation_shown", true)
                .apply();

        if (mListener != null) {
            mListener.tourFinished();
        }
    }
}
