/*
 * Bundles a name, a Uri and a progress listener for one upload; all three are set once in the
 * constructor and only read afterwards.
 */
package com.evmevia.rollin.models.others;

import android.net.Uri;

import com.evmevia.rollin.interfaces.UploadProgressListener;

/**
 * Class that represent an upload parameters
 */
public class UploadParameter {
    private String name;
    private Uri uri;
    private UploadProgressListener listener;

    public UploadParameter(String name, Uri uri, UploadProgressListener listener) {
        this.name = name;
        this.uri = uri;
        this.listener = listener;
    }

    public String getName() {
        return name;
    }

    public Uri getUri() {
        return uri;
    }

    public UploadProgressListener getListener() {
        return listener;
    }
}
