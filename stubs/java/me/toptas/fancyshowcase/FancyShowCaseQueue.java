// Stand-in for the FancyShowCaseView library (not served): shows its showcases one after another.
package me.toptas.fancyshowcase;

import java.util.ArrayList;
import java.util.List;

public class FancyShowCaseQueue {
    private final List<FancyShowCaseView> views = new ArrayList<>();
    private OnCompleteListener completeListener;

    public FancyShowCaseQueue add(FancyShowCaseView view) {
        views.add(view);
        return this;
    }

    public void setCompleteListener(OnCompleteListener listener) {
        completeListener = listener;
    }

    /**
     * Shows the first view; each one, once dismissed, shows the next. The listener is called after
     * the last one.
     */
    public void show() {
        showFrom(0);
    }

    private void showFrom(final int index) {
        if (index >= views.size()) {
            if (completeListener != null) {
                completeListener.onComplete();
            }
            return;
        }
        FancyShowCaseView view = views.get(index);
        view.dismissCallback = new Runnable() {
            @Override
            public void run() {
                showFrom(index + 1);
            }
        };
        view.show();
    }
}
