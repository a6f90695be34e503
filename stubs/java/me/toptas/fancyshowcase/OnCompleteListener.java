// Stand-in for the FancyShowCaseView library (not served): called when a queue has shown its last view.
package me.toptas.fancyshowcase;

public interface OnCompleteListener {
    void onComplete();
}
