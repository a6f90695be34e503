/*
 * Shows a single spotlight on the profile photo label and sets a personal_info_shown flag in
 * default shared preferences when the spotlight closes. show skips it once the flag is set, and
 * showNoMatters always shows it. getFancyView builds the view once and caches it. There is no
 * queue here, so completion comes from the view's exit animation, which calls onComplete to write
 * the flag and notify the listener.
 */
package com.evmevia.rollin.tours;

import android.app.Activity;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;

import com.evmevia.rollin.R;

import me.toptas.fancyshowcase.AnimationListener;
import me.toptas.fancyshowcase.FancyShowCaseView;
import me.toptas.fancyshowcase.OnCompleteListener;

public class PersonalInformationTour extends Tour implements OnCompleteListener {

  private FancyShowCaseView photoStep;

  public PersonalInformationTour(Activity activity) {
    super(activity);
  }

  /**
   * Later calls ignore the view they are given, because the cached spotlight keeps its first focus
   * target.
   */
  private FancyShowCaseView getFancyView(View view) {
    if (photoStep != null) {
      return photoStep;
    }

    photoStep = new FancyShowCaseView.Builder(activity)
        .title(getString(R.string.tour_profile_photo_help))
        .focusOn(view.findViewById(R.id.fgr_profile_profile_photo_label))
        .closeOnTouch(true)
        .fitSystemWindows(Build.VERSION.SDK_INT >= 21)
        .animationListener(new AnimationListener() {
          @Override
          public void onEnterAnimationEnd() {
          }

          @Override
          public void onExitAnimationEnd() {
            // This is the only call to onComplete within this class, so the flag is written only
            // after the spotlight's exit animation ends.
            onComplete();
          }
        })
        .build();
    return photoStep;
  }

  @Override
  public boolean isShown(View view) {
    return PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("personal_info_shown", false);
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
    return photoStep;
  }

  @Override
  public void cancel() {
    // The field is null before the first show, and then there is nothing to hide.
    if (photoStep != null) {
      photoStep.setVisibility(View.GONE);
    }
  }

  @Override
  public void onComplete() {
    PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("personal_info_shown", true).apply();
    if (mListener != null)
      mListener.tourFinished();
  }
}
