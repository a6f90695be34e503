package com.evmevia.rollin.support;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.yalantis.ucrop.UCrop;

import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Base64;

/**
 * Answers the pickers the app opens for a result, as the phone would: the user picks a file (a
 * small image or document the test writes) and, for photos, uCrop writes the cropped image.
 */
public final class Picker {

    /** A 1x1 PNG. */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");

    private Picker() { }

    /** Writes a small PNG in the app's cache dir and returns its file Uri. */
    public static Uri image(Activity activity, String name) {
        File file = new File(activity.getCacheDir(), name);
        write(file, PNG);
        return Uri.fromFile(file);
    }

    /** The user picks the file in the chooser the app opened for a result. */
    public static void pick(Activity activity, Uri picked) {
        Await.until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        if (chooser == null) {
            throw new AssertionError("no picker was opened");
        }
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        Await.until(() -> true);
    }

    /** The user picks an image and crops it in uCrop, which writes the crop where the app asked. */
    public static void pickAndCrop(Activity activity, Uri picked) {
        pick(activity, picked);
        Await.until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        if (crop == null || !crop.intent.getComponent().getClassName().endsWith("UCropActivity")) {
            throw new AssertionError("uCrop was not opened: " + (crop == null ? null : crop.intent));
        }
        Uri output = crop.intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        write(new File(output.getPath()), PNG);
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK,
                new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
        Await.until(() -> true);
    }

    private static void write(File file, byte[] data) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
