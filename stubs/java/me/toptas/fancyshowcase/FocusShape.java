// Stand-in for the FancyShowCaseView library (not served): the shapes of the focus hole.
package me.toptas.fancyshowcase;

public enum FocusShape {
    CIRCLE,
    ROUNDED_RECTANGLE
}
