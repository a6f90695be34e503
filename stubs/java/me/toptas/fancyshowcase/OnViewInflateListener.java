// Stand-in for the FancyShowCaseView library (not served): receives the inflated custom layout of a showcase.
package me.toptas.fancyshowcase;

import android.view.View;

public interface OnViewInflateListener {
    void onViewInflated(View view);
}
