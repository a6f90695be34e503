/*
 * Base class for the screen tours. It holds the hosting activity, the optional finish listener and
 * a string lookup, and it declares the check, show, show-always, showcase access and cancel
 * operations that each tour implements.
 */
package com.evmevia.rollin.tours;

import android.app.Activity;
import android.view.View;

import com.evmevia.rollin.interfaces.TourFinishListener;

public abstract class Tour {

  protected final Activity activity;
  protected TourFinishListener mListener;

  public Tour (Activity activity) {
    this.activity = activity;
  }

  public void setOnFinishTour(TourFinishListener listener) {
    mListener = listener;
  }

  protected String getString(int resourceId) {
    return activity.getString(resourceId);
  }

  public abstract boolean isShown(View view);

  public abstract void showNoMatters(View view);

  public abstract void show(View view);

  public abstract Object getShowCase();

  public abstract void cancel();
}
