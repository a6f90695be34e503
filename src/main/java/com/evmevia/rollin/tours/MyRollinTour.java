/*
 * Guides the user through the tabs of a TabLayout with a queue of circular spotlights and stores
 * completion in default shared preferences, under a key ending in the tab count. show checks
 * isShown, then getQueue builds the queue or reuses it before starting it. The queue is cached
 * along with the tab count it was built for. When the queue ends, it calls onComplete, which
 * writes the key for that cached count and notifies the listener.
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

public class MyRollinTour extends Tour implements OnCompleteListener {

  private FancyShowCaseQueue mQueue;
  /**
   * Tab count the cached queue was built for. It stays 0 until getQueue or isShown first reads the
   * layout, and it is the key suffix that onComplete writes.
   */
  private int tabCount;

  public MyRollinTour (Activity activity) {
    super(activity);
  }

  private FancyShowCaseQueue getQueue(View view) {
    TabLayout tabLayout = view.findViewById(R.id.frg_tab_tablelayout);
    // The queue is reused only while the layout keeps the same number of tabs; going from 2 to 3
    // tabs rebuilds it so the extra first step is added.
    if (mQueue != null && tabCount == tabLayout.getTabCount()) {
      return mQueue;
    }

    tabCount = tabLayout.getTabCount();
    // The first child of a TabLayout is the strip holding one view per tab
    ViewGroup tabStrip = (ViewGroup) tabLayout.getChildAt(0);

    mQueue = new FancyShowCaseQueue();
    if (tabCount == 3) {
      FancyShowCaseView spotLightStep1 = new FancyShowCaseView.Builder(activity)
          .title(getString(R.string.tour_running_rollin_help))
          .closeOnTouch(true)
          .focusShape(FocusShape.CIRCLE)
          .focusCircleRadiusFactor(1.5)
          .fitSystemWindows(Build.VERSION.SDK_INT >= 21)
          .focusOn(((ViewGroup) tabStrip.getChildAt(0)).getChildAt(1))
          .build();
      mQueue.add(spotLightStep1);
    }
    // This reads the fixed key ending in 2, not the current count: once the two-tab tour is
    // recorded, steps 2 and 3 are left out, so with three tabs the queue holds only step 1.
    boolean shown = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("account_tour_shown_2", false);
    if (!shown) {
      // With two tabs, steps 2 and 3 focus tabs 0 and 1; with three tabs, they focus tabs 1 and 2,
      // after the extra first tab.
      FancyShowCaseView spotLightStep2 = new FancyShowCaseView.Builder(activity)
          .title(getString(R.string.tour_active_rollin_help))
          .closeOnTouch(true)
          .focusShape(FocusShape.CIRCLE)
          .focusCircleRadiusFactor(1.5)
          .fitSystemWindows(Build.VERSION.SDK_INT >= 21)
          .focusOn(((ViewGroup) tabStrip.getChildAt(tabCount == 2 ? 0 : 1)).getChildAt(1))
          .build();
      mQueue.add(spotLightStep2);

      FancyShowCaseView spotLightStep3 = new FancyShowCaseView.Builder(activity)
          .title(getString(R.string.tour_historial_rollin_help))
          .closeOnTouch(true)
          .focusShape(FocusShape.CIRCLE)
          .focusCircleRadiusFactor(1.5)
          .fitSystemWindows(Build.VERSION.SDK_INT >= 21)
          .focusOn(((ViewGroup) tabStrip.getChildAt(tabCount == 2 ? 1 : 2)).getChildAt(1))
          .build();
      mQueue.add(spotLightStep3);
    }

    mQueue.setCompleteListener(this);
    return mQueue;
  }

  @Override
  public boolean isShown(View view) {
    // A count of 0 means getQueue has not run yet. The lookup reads the current count from the
    // layout, so a changed tab count checks its own key.
    TabLayout tabLayout = view.findViewById(R.id.frg_tab_tablelayout);
    if (tabCount == 0) {
      tabCount = tabLayout.getTabCount();
    }

    return PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("account_tour_shown_" + String.valueOf(tabLayout.getTabCount()), false);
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

  @Override
  public Object getShowCase() {
    return mQueue;
  }

  @Override
  public void cancel() {
  }

  @Override
  public void onComplete() {
    // The cached count makes the key match the layout the queue was built for, so the three-tab
    // tour sets account_tour_shown_3.
    PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("account_tour_shown_" + String.valueOf(tabCount), true).apply();
    if (mListener != null)
      mListener.tourFinished();
  }
}
