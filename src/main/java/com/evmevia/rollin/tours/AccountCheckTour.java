/*
 * Shows a one-time showcase that points at the personal-info arrow on the account options screen.
 * It uses a custom layout whose accept button closes it and stores account_check_tour_shown in the
 * default shared preferences. show checks that flag first. showNoMatters ignores the flag and
 * builds or reuses the cached view. The view exists only after the first show, so getShowCase
 * returns null before then.
 */
package com.evmevia.rollin.tours;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;

import com.evmevia.rollin.R;

import me.toptas.fancyshowcase.FancyShowCaseView;
import me.toptas.fancyshowcase.OnViewInflateListener;

public class AccountCheckTour extends Tour implements View.OnClickListener {
    private FancyShowCaseView mFancyShowCaseView;

    public AccountCheckTour(Activity activity) {
        super(activity);
    }

    /**
     * The showcase is built once and cached, so later calls ignore their view argument and keep
     * the focus target found on the first call.
     */
    private FancyShowCaseView getFancyView(View view) {
        if (mFancyShowCaseView != null) {
            return mFancyShowCaseView;
        }

        // closeOnTouch(false) means a touch outside does not close it, so the accept button, which
        // writes the flag, is the intended way out.
        mFancyShowCaseView = new FancyShowCaseView.Builder(activity)
                .focusOn(view.findViewById(R.id.frg_accopt_img_right_personal_info))
                .customView(R.layout.tour_roller_check, new OnViewInflateListener() {
                    @Override
                    public void onViewInflated(View view) {
                        view.findViewById(R.id.tour_btn_accept).setOnClickListener(AccountCheckTour.this);
                    }
                })
                .closeOnTouch(false)
                .fitSystemWindows(Build.VERSION.SDK_INT >= 21)
                .build();

        return mFancyShowCaseView;
    }

    @Override
    public void onClick(View v) {
        // mFancyShowCaseView is already set here, because this listener is attached only while the
        // view is being built.
        mFancyShowCaseView.hide();
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean("account_check_tour_shown", true)
                .apply();
    }

    @Override
    public boolean isShown(View view) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(activity);

        return preferences.getBoolean("account_check_tour_shown", false);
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
}
