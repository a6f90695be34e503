package com.evmevia.rollin.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.StringRes;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.evmevia.rollin.R;

/**
 * Small view helpers shared by the screens.
 */
public class Utils {

    /**
     * When the window draws under a translucent status bar, moves the toolbar's content below it
     * (and makes a fixed-height toolbar taller by the same amount).
     */
    public static void addStatusBarHeightPadding(Activity activity, Toolbar toolbar) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || toolbar == null) {
            return;
        }
        boolean translucent = (activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0;
        boolean layoutFullscreen = (activity.getWindow().getDecorView().getSystemUiVisibility()
                & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) != 0;
        if (!translucent && !layoutFullscreen) {
            return;
        }

        int statusBarHeight = getStatusBarHeight(activity);
        toolbar.setPadding(toolbar.getPaddingLeft(), toolbar.getPaddingTop() + statusBarHeight,
                toolbar.getPaddingRight(), toolbar.getPaddingBottom());

        ViewGroup.LayoutParams params = toolbar.getLayoutParams();
        if (params != null && params.height > 0) {
            params.height += statusBarHeight;
            toolbar.setLayoutParams(params);
        }
    }

    private static int getStatusBarHeight(Context context) {
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }

    /**
     * Returns a tinted copy of the drawable; the shared drawable state is left untouched.
     */
    public static Drawable tintDrawable(Drawable drawable, int color) {
        if (drawable == null) {
            return null;
        }
        Drawable wrapped = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTint(wrapped, color);
        return wrapped;
    }

    /**
     * Shows the confirmation for deleting an item. onConfirm runs when the user accepts.
     */
    public static void createDeleteDialog(Context context, View.OnClickListener onConfirm) {
        showDialog(new AlertDialog.Builder(context)
                .setTitle("Eliminar")
                .setMessage("¿Seguro que quieres eliminarlo?"), onConfirm);
    }

    /**
     * Shows a confirmation with the given message. onConfirm runs when the user accepts.
     */
    public static void createDialog(Context context, @StringRes int message, View.OnClickListener onConfirm) {
        showDialog(new AlertDialog.Builder(context).setMessage(message), onConfirm);
    }

    /**
     * The accept button gets its own click listener so that onConfirm receives the button view.
     */
    private static void showDialog(AlertDialog.Builder builder, final View.OnClickListener onConfirm) {
        final AlertDialog dialog = builder
                .setPositiveButton(R.string.accept, null)
                .setNegativeButton(R.string.cancel, null)
                .show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if (onConfirm != null) {
                    onConfirm.onClick(view);
                }
            }
        });
    }
}
