// Stand-in for the FancyShowCaseView library (not served): a dimmed overlay with a hole over one view and a title.
package me.toptas.fancyshowcase;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Covers the activity's window. The focused view shows through a hole in the dim layer; the title
 * sits in the half of the screen that the hole leaves free. With closeOnTouch a tap dismisses it.
 */
public class FancyShowCaseView extends FrameLayout {
    private final Activity activity;
    private final Paint dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path dimPath = new Path();
    private final RectF focusRect = new RectF();
    private String title;
    private boolean closeOnTouch = true;
    private FocusShape focusShape = FocusShape.CIRCLE;
    private double focusCircleRadiusFactor = 1;
    private View focusView;
    private AnimationListener animationListener;
    private int customViewRes;
    private OnViewInflateListener viewInflateListener;
    private TextView titleView;
    /** Set by a queue to show its next view once this one is dismissed. */
    Runnable dismissCallback;

    private FancyShowCaseView(Activity activity) {
        super(activity);
        this.activity = activity;
        setWillNotDraw(false);
        dimPaint.setColor(Color.argb(187, 0, 0, 0));
        dimPath.setFillType(Path.FillType.EVEN_ODD);
        // Always clickable, so the screen below stays untouchable while the showcase is on it.
        setClickable(true);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (closeOnTouch) {
                    hide();
                }
            }
        });
    }

    /**
     * Adds the overlay to the activity's window, unless it is already there.
     */
    public void show() {
        if (getParent() != null || activity.isFinishing()) {
            return;
        }
        removeAllViews();
        if (customViewRes != 0) {
            View custom = LayoutInflater.from(activity).inflate(customViewRes, this, false);
            addView(custom);
            if (viewInflateListener != null) {
                viewInflateListener.onViewInflated(custom);
            }
        } else if (title != null) {
            titleView = new TextView(activity);
            titleView.setText(title);
            titleView.setTextColor(Color.WHITE);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            titleView.setGravity(Gravity.CENTER);
            int pad = dp(24);
            titleView.setPadding(pad, pad, pad, pad);
            addView(titleView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        decor.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        if (animationListener != null) {
            animationListener.onEnterAnimationEnd();
        }
    }

    /**
     * Removes the overlay and tells the animation listener, then the queue, that it left.
     */
    public void hide() {
        if (getParent() == null) {
            return;
        }
        ((ViewGroup) getParent()).removeView(this);
        if (animationListener != null) {
            animationListener.onExitAnimationEnd();
        }
        if (dismissCallback != null) {
            dismissCallback.run();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (titleView != null && computeFocusRect()) {
            // The title goes to the half that the hole leaves free.
            LayoutParams lp = (LayoutParams) titleView.getLayoutParams();
            int gravity = focusRect.centerY() < getHeight() / 2f ? Gravity.BOTTOM : Gravity.TOP;
            if (lp.gravity != gravity) {
                lp.gravity = gravity;
                titleView.setLayoutParams(lp);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        dimPath.reset();
        dimPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        if (computeFocusRect()) {
            if (focusShape == FocusShape.CIRCLE) {
                float radius = (float) (Math.hypot(focusRect.width(), focusRect.height()) / 2
                        * focusCircleRadiusFactor);
                dimPath.addCircle(focusRect.centerX(), focusRect.centerY(), radius, Path.Direction.CW);
            } else {
                float pad = dp(8);
                focusRect.inset(-pad, -pad);
                dimPath.addRoundRect(focusRect, pad * 2, pad * 2, Path.Direction.CW);
            }
        }
        canvas.drawPath(dimPath, dimPaint);
    }

    /**
     * Puts the focused view's bounds, in this overlay's coordinates, into focusRect.
     *
     * @return false when there is no focused view on screen.
     */
    private boolean computeFocusRect() {
        if (focusView == null || focusView.getWindowToken() == null) {
            return false;
        }
        int[] target = new int[2];
        int[] self = new int[2];
        focusView.getLocationInWindow(target);
        getLocationInWindow(self);
        float x = target[0] - self[0];
        float y = target[1] - self[1];
        focusRect.set(x, y, x + focusView.getWidth(), y + focusView.getHeight());
        return true;
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    public static class Builder {
        private final FancyShowCaseView view;

        public Builder(Activity activity) {
            view = new FancyShowCaseView(activity);
        }

        public Builder title(String title) {
            view.title = title;
            return this;
        }

        public Builder closeOnTouch(boolean closeOnTouch) {
            view.closeOnTouch = closeOnTouch;
            return this;
        }

        public Builder focusShape(FocusShape focusShape) {
            view.focusShape = focusShape;
            return this;
        }

        public Builder focusCircleRadiusFactor(double factor) {
            view.focusCircleRadiusFactor = factor;
            return this;
        }

        /**
         * With true the overlay keeps its title clear of the status and navigation bars.
         */
        public Builder fitSystemWindows(boolean fitSystemWindows) {
            view.setFitsSystemWindows(fitSystemWindows);
            return this;
        }

        public Builder focusOn(View focusView) {
            view.focusView = focusView;
            return this;
        }

        public Builder animationListener(AnimationListener listener) {
            view.animationListener = listener;
            return this;
        }

        /**
         * Shows the given layout instead of the title; the listener gets it once inflated.
         */
        public Builder customView(int layoutResource, OnViewInflateListener listener) {
            view.customViewRes = layoutResource;
            view.viewInflateListener = listener;
            return this;
        }

        public FancyShowCaseView build() {
            return view;
        }
    }
}
