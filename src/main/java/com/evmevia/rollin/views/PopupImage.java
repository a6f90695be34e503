package com.evmevia.rollin.views;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

/**
 * A dialog that shows one image, typically an ad, across most of the screen width. Tapping the
 * image closes the popup and runs the given listener; tapping outside only closes it.
 */
public class PopupImage {

    // Fraction of the screen width the image takes.
    private static final float WIDTH_FRACTION = 0.9f;

    private final Activity activity;
    private final Dialog dialog;
    private final ImageView imageView;
    private final int width;

    public PopupImage(Activity activity) {
        this.activity = activity;

        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        width = (int) (metrics.widthPixels * WIDTH_FRACTION);

        imageView = new ImageView(activity);
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));

        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(imageView);
        dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /**
     * Width in pixels at which the image is shown, to request it at that size.
     */
    public int getWidth() {
        return width;
    }

    /**
     * Loads the image and shows the popup.
     */
    public void setImage(String url, final View.OnClickListener onImageClick) {
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (onImageClick != null) {
                    onImageClick.onClick(v);
                }
            }
        });
        Picasso.with(activity).load(url).into(imageView);

        if (!activity.isFinishing()) {
            dialog.show();
            Window window = dialog.getWindow();
            if (window != null) {
                window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
    }
}
