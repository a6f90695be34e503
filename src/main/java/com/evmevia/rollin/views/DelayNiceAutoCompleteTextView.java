package com.evmevia.rollin.views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;

/**
 * NiceAutoCompleteTextView that filters only once the user stops typing for a moment, so the
 * adapter's city search (a synchronous request per filtering) runs once per pause instead of once
 * per key.
 */
public class DelayNiceAutoCompleteTextView extends NiceAutoCompleteTextView {

    private static final int MESSAGE_TEXT_CHANGED = 100;
    private static final int DEFAULT_AUTOCOMPLETE_DELAY = 750;

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The text may have been cleared meanwhile; then there is nothing to search.
            if (enoughToFilter()) {
                DelayNiceAutoCompleteTextView.super.performFiltering(getText(), msg.arg1);
            }
        }
    };

    public DelayNiceAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Replaces any pending filtering with this one, run after the delay.
     */
    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        handler.removeMessages(MESSAGE_TEXT_CHANGED);
        handler.sendMessageDelayed(handler.obtainMessage(MESSAGE_TEXT_CHANGED, keyCode, 0),
                DEFAULT_AUTOCOMPLETE_DELAY);
    }

    /**
     * A pick from the popup drops the filtering still pending from the typing, so the popup does
     * not open again.
     */
    @Override
    protected void replaceText(CharSequence text) {
        handler.removeMessages(MESSAGE_TEXT_CHANGED);
        super.replaceText(text);
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeMessages(MESSAGE_TEXT_CHANGED);
        super.onDetachedFromWindow();
    }
}
