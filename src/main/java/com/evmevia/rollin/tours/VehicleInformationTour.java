/*
 * Runs a two-step tour of the vehicle screen: first a spotlight on the photo label, then one on
 * the document label after the nested scroll view is scrolled to the bottom. getFancyView builds
 * both steps once and blocks touch scrolling until tourFinished is set. The photo step's exit
 * animation calls startNextAnimation, which scrolls and shows the document step after a delay. The
 * document step's exit calls onComplete, which sets vehicle_info_shown and notifies the listener,
 * and cancel also unblocks scrolling and hides both steps.
 */
package com.evmevia.rollin.tours;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.widget.NestedScrollView;
import android.view.MotionEvent;
import android.view.View;

import com.evmevia.rollin.R;

import me.toptas.fancyshowcase.AnimationListener;
import me.toptas.fancyshowcase.FancyShowCaseView;
import me.toptas.fancyshowcase.OnCompleteListener;

public class VehicleInformationTour extends Tour implements OnCompleteListener {

  private FancyShowCaseView photoStep;
  private FancyShowCaseView documentStep;
  private NestedScrollView nestedScrollView;
  /**
   * While this is false, the touch listener returns true and so consumes every touch on the scroll
   * view. cancel and onComplete set it to true.
   */
  private boolean tourFinished = false;
  public VehicleInformationTour(Activity activity) {
    super(activity);
  }

  private FancyShowCaseView getFancyView(View view) {
    if (photoStep != null) {
      return photoStep;
    }

    nestedScrollView = view.findViewById(R.id.frg_vehicle_nested);
    // Block user scrolling until the tour has finished
    nestedScrollView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        return !tourFinished;
      }
    });
    photoStep = new FancyShowCaseView.Builder(activity)
        .focusOn(view.findViewById(R.id.frg_vehicle_vehicle_photo_label))
        .closeOnTouch(true)
        .animationListener(new AnimationListener() {
          @Override
          public void onEnterAnimationEnd() {
          }

          @Override
          public void onExitAnimationEnd() {
            startNextAnimation(nestedScrollView);
          }
        })
        .title(getString(R.string.tour_vehicle_photo_help))
        .fitSystemWindows(Build.VERSION.SDK_INT >= 21)
        .build();

    // This step is built now but shown only after the photo step closes; its label is looked up
    // from the same root view.
    documentStep = new FancyShowCaseView.Builder(activity)
        .title(getString(R.string.tour_vehicle_document_help))
        .focusOn(view.findViewById(R.id.frg_vehicle_document_label))
        .closeOnTouch(true)
        .animationListener(new AnimationListener() {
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

    return photoStep;
  }

  // Scrolls to the bottom, then shows the document step once the scroll has settled
  private void startNextAnimation(final NestedScrollView nestedScrollView) {
    // Posting runs the scroll on the UI thread after the messages already queued for it.
    nestedScrollView.post(new Runnable() {
      @Override
      public void run() {
        nestedScrollView.fullScroll(NestedScrollView.FOCUS_DOWN);
        // The step is shown 500 ms later on the main looper, not directly inside this runnable, so
        // the scroll has time to move the label before it is focused.
        new Handler(activity.getMainLooper()).postDelayed(new Runnable() {
          @Override
          public void run() {
            documentStep.show();
          }
        }, 500);
      }
    });
  }

  @Override
  public boolean isShown(View view) {
    return PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("vehicle_info_shown", false);
  }

  @Override
  public void showNoMatters(View view) {
    getFancyView(view).show();
  }

  @Override
  public void show(View view) {
    if (!isShown(view))
      showNoMatters(view);
  }

  @Override
  public Object getShowCase() {
    // Returns a new array on each call; both entries are null until the first show.
    return new FancyShowCaseView[] {photoStep, documentStep};
  }

  @Override
  public void cancel() {
    // Setting the flag first re-enables scrolling even when the steps were never built.
    tourFinished = true;
    if (photoStep != null) {
      photoStep.setVisibility(View.GONE);
    }

    if (documentStep != null) {
      documentStep.setVisibility(View.GONE);
    }
  }

  @Override
  public void onComplete() {
    // Scrolling is restored once the document step has closed, before the flag is stored.
    tourFinished = true;
    PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("vehicle_info_shown", true).apply();
    if (mListener != null)
      mListener.tourFinished();
  }
}
