// Stand-in for the Spotlight library (not served): told which spotlight the user tapped away.
package com.wooplr.spotlight.utils;

public interface SpotlightListener {
    void onUserClicked(String usageId);
}
