// Stand-in for the FancyShowCaseView library (not served): told when a showcase appeared and when it left.
package me.toptas.fancyshowcase;

public interface AnimationListener {
    void onEnterAnimationEnd();

    void onExitAnimationEnd();
}
