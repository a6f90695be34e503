// Stand-in for the Nachos library (not served): a text field whose comma-terminated entries are its chips.
package com.hootsuite.nachos;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.MultiAutoCompleteTextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The text is the chips, each followed by a terminator: "rock, salsa, ". Text typed after the
 * last terminator is not a chip until it is terminated or chipified.
 */
public class NachoTextView extends MultiAutoCompleteTextView {
    private static final char DEFAULT_TERMINATOR = ',';
    private final Set<Character> terminators = new HashSet<>();

    public NachoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        terminators.add(DEFAULT_TERMINATOR);
    }

    /**
     * Typing the character ends the current entry, which makes it a chip.
     *
     * @param behavior accepted for the library's signature; every terminator ends the current entry.
     */
    public void addChipTerminator(char terminator, int behavior) {
        terminators.add(terminator);
    }

    /**
     * Replaces the content with one chip per value.
     */
    public void setText(List<String> chipValues) {
        StringBuilder text = new StringBuilder();
        for (String value : chipValues) {
            text.append(value).append(DEFAULT_TERMINATOR).append(' ');
        }
        setText(text);
    }

    /**
     * Makes the text after the last terminator a chip too.
     */
    public void chipifyAllUnterminatedTokens() {
        CharSequence text = getText();
        int last = text.length() - 1;
        while (last >= 0 && !terminators.contains(text.charAt(last))) {
            last--;
        }
        if (text.subSequence(last + 1, text.length()).toString().trim().length() > 0) {
            append(DEFAULT_TERMINATOR + " ");
        }
    }

    /**
     * @return the chips' texts in order, trimmed; empty entries are skipped.
     */
    public List<String> getChipValues() {
        List<String> values = new ArrayList<>();
        CharSequence text = getText();
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            if (terminators.contains(text.charAt(i))) {
                String value = text.subSequence(start, i).toString().trim();
                if (!value.isEmpty()) {
                    values.add(value);
                }
                start = i + 1;
            }
        }
        return values;
    }
}
