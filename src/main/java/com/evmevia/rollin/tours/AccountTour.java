/*
 * Walks the user through the personal, vehicle and payment sections of the account options screen
 * as a three-step showcase queue. The tour repeats until it has been completed once. The queue is
 * built lazily from the root view and cached in mQueue. show checks account_tour_shown first,
 * while showNoMatters plays the queue regardless of the flag. When the last step closes,
 * onComplete stores the flag and notifies the inherited listener if one is set.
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

public class AccountTour extends Tour implements OnCompleteListener {
    private FancyShowCaseQueue mQueue;

    public AccountTour(Activity activity) {
        super(activity);
    }

    /**
     * Each step focuses a view found under the given root; because of the cache, only the first
     * call's root is ever used.
     */
    private FancyShowCaseQueue getQueue(View view) {
        if (mQueue != null) {
            return mQueue;
        }

        FancyShowCaseView.Builder personal = new FancyShowCaseView.Builder(activity)
                .title(getString(R.string.tour_personal_info_help))
                .closeOnTouch(true)
                .focusShape(FocusShape.ROUNDED_RECTANGLE)
                .focusOn(view.findViewById(R.id.frg_accopt_personal_info));

        FancyShowCaseView.Builder vehicle = new FancyShowCaseView.Builder(activity)
                .title(getString(R.string.tour_vehicle_info_help))
                .closeOnTouch(true)
                .focusShape(FocusShape.ROUNDED_RECTANGLE)
                .focusOn(view.findViewById(R.id.frg_accopt_vehicle_info));

        FancyShowCaseView.Builder bank = new FancyShowCaseView.Builder(activity)
                .title(getString(R.string.tour_payment_info_help))
                .closeOnTouch(true)
                .focusShape(FocusShape.ROUNDED_RECTANGLE)
                .focusOn(view.findViewById(R.id.frg_accopt_bank_info));

        // System-window fitting is enabled only on API 21 and above.
        if (Build.VERSION.SDK_INT >= 21) {
            personal.fitSystemWindows(true);
            vehicle.fitSystemWindows(true);
            bank.fitSystemWindows(true);
        }

        // The order of add calls sets the step order: personal, then vehicle, then bank.
        mQueue = new FancyShowCaseQueue()
                .add(personal.build())
                .add(vehicle.build())
                .add(bank.build());

        // Only this completion callback writes the shown flag; if it never fires, the tour shows
        // again on every show call.
        mQueue.setCompleteListener(this);

        return mQueue;
    }

    @Override
    public boolean isShown(View view) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(activity);

        return preferences.getBoolean("account_tour_shown", false);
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
                .putBoolean("account_tour_shown", true)
                .apply();

        // mListener is inherited from Tour and may be null, so notifying it is optional.
        if (mListener != null) {
            mListener.tourFinished();
        }
    }

    @Override
    public void cancel() {

    }
}
