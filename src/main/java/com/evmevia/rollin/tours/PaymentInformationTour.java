/*
 * Spotlights the first two tabs of a TabLayout one after the other and shows them only until a
 * completion flag is set in default shared preferences. show consults isShown, and getQueue builds
 * the two-step queue on first use and caches it for later calls. When the queue finishes,
 * onComplete sets the flag and notifies the listener.
 */
package com.evmevia.rollin.tours;

import android.app.Activity;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;

import com.evmevia.rollin.R;

import me.toptas.fancyshowcase.FancyShowCaseQueue;
import me.toptas.fancyshowcase.FancyShowCaseView;
import me.toptas.fancyshowcase.FocusShape;
import me.toptas.fancyshowcase.OnCompleteListener;

public class PaymentInformationTour extends Tour implements OnCompleteListener {
  private FancyShowCaseQueue mQueue;

  public PaymentInformationTour(Activity activity) {
    super(activity);
  }

  private FancyShowCaseQueue getQueue(View view) {
    TabLayout tabLayout = view.findViewById(R.id.frg_tab_tablelayout);
    // The queue is built once per instance, so later calls reuse it even if the tabs have changed
    // since.
    if (mQueue != null) {
      return mQueue;
    }
    // The first child of a TabLayout is the strip holding one view per tab
    ViewGroup tabStrip = (ViewGroup) tabLayout.getChildAt(0);

    mQueue = new FancyShowCaseQueue();

    // Each step focuses the child at index 1 of a tab view, with the focus circle radius scaled by
    // 1.2.
    FancyShowCaseView spotLightStep1 = new FancyShowCaseView.Builder(activity)
        .title(getString(R.string.tour_credit_card_help))
        .closeOnTouch(true)
        .focusShape(FocusShape.CIRCLE)
        .focusCircleRadiusFactor(1.2)
        .fitSystemWindows(Build.VERSION.SDK_INT >= 21)
        .focusOn(((ViewGroup) tabStrip.getChildAt(0)).getChildAt(1))
        .build();
    mQueue.add(spotLightStep1);

    FancyShowCaseView spotLightStep2 = new FancyShowCaseView.Builder(activity)
        .title(getString(R.string.tour_consignment_help))
        .closeOnTouch(true)
        .focusShape(FocusShape.CIRCLE)
        .focusCircleRadiusFactor(1.2)
        .fitSystemWindows(Build.VERSION.SDK_INT >= 21)
        .focusOn(((ViewGroup) tabStrip.getChildAt(1)).getChildAt(1))
        .build();
    mQueue.add(spotLightStep2);

    // Registering this object is what makes onComplete run when the last step closes.
    mQueue.setCompleteListener(this);
    return mQueue;
  }

  @Override
  public boolean isShown(View view) {
    return PreferenceManager.getDefaultSharedPreferences(activity)
        .getBoolean("account_tour_payment_method_shown", false);
  }

  @Override
  public void showNoMatters(View view) {
    getQueue(view).show();
  }

  @Override
  public void show(View view) {
    if (!isShown(view))
      showNoMatters(view);
  }

  /**
   * Null until showNoMatters has built the queue.
   */
  @Override
  public Object getShowCase() {
    return mQueue;
  }

  @Override
  public void cancel() {

  }

  /**
   * After this flag is written, show does nothing, while showNoMatters still shows the tour
   * regardless of it.
   */
  @Override
  public void onComplete() {
    PreferenceManager.getDefaultSharedPreferences(activity).edit()
        .putBoolean("account_tour_payment_method_shown", true).apply();
    if (mListener != null)
      mListener.tourFinished();
  }
}
