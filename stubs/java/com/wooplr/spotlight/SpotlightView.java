// Stand-in for the Spotlight library (not served): only the types the app names; it never builds one.
package com.wooplr.spotlight;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The app keeps a SpotlightView and a Builder in fields that are never assigned, so neither can be
 * created here.
 */
public class SpotlightView extends FrameLayout {

    private SpotlightView(Context context) {
        super(context);
    }

    public static class Builder {

        private Builder() {
        }
    }
}
