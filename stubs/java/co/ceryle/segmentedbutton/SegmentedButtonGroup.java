// Stand-in for the SegmentedButton library (not served): a row of buttons of which one is chosen at a time.
package co.ceryle.segmentedbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Each child is a segment. Tapping one selects it (View.setSelected), unselects the others and
 * tells the listener its position. The first segment starts selected.
 */
public class SegmentedButtonGroup extends LinearLayout {
    private OnClickedButtonListener onClickedButtonListener;
    private int position;

    public SegmentedButtonGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        child.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int clicked = indexOfChild(v);
                select(clicked);
                if (onClickedButtonListener != null) {
                    onClickedButtonListener.onClickedButton(clicked);
                }
            }
        });
        select(position);
    }

    private void select(int selected) {
        position = selected;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == selected);
        }
    }

    public void setOnClickedButtonListener(OnClickedButtonListener onClickedButtonListener) {
        this.onClickedButtonListener = onClickedButtonListener;
    }

    public interface OnClickedButtonListener {
        void onClickedButton(int position);
    }
}
