package com.evmevia.rollin.views;

import android.content.Context;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

/**
 * AutoCompleteTextView that remembers whether its text is a choice picked from the popup. The flag
 * is set before the item click listener runs, and any later change of the text clears it.
 */
public class NiceAutoCompleteTextView extends AppCompatAutoCompleteTextView {

    /**
     * Notified whenever the selection-from-popup state changes; false means the user edited the
     * text away from a popup choice.
     */
    public interface SelectionFromPopUpChangeListener {
        void SelectionFromPopUpChanged(boolean isSelection);
    }

    private boolean selectionFromPopUp = false;
    // True while the popup choice is being written, so that change does not clear the flag.
    private boolean replacingFromPopUp = false;
    private SelectionFromPopUpChangeListener selectionFromPopUpChangeListener;

    public NiceAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!replacingFromPopUp) {
                    setSelectionFromPopUp(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Called by AutoCompleteTextView when an item of the popup is picked, before the item click
     * listener.
     */
    @Override
    protected void replaceText(CharSequence text) {
        replacingFromPopUp = true;
        try {
            super.replaceText(text);
        } finally {
            replacingFromPopUp = false;
        }
        setSelectionFromPopUp(true);
    }

    public boolean isSelectionFromPopUp() {
        return selectionFromPopUp;
    }

    /**
     * Sets the state, e.g. after restoring the text of a known choice. The listener is notified
     * only when the state changes.
     */
    public void setSelectionFromPopUp(boolean selectionFromPopUp) {
        if (this.selectionFromPopUp == selectionFromPopUp) {
            return;
        }
        this.selectionFromPopUp = selectionFromPopUp;
        if (selectionFromPopUpChangeListener != null) {
            selectionFromPopUpChangeListener.SelectionFromPopUpChanged(selectionFromPopUp);
        }
    }

    public void setSelectionFromPopUpChangeListener(SelectionFromPopUpChangeListener listener) {
        this.selectionFromPopUpChangeListener = listener;
    }
}
