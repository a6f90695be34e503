package com.evmevia.rollin.models.others;

import android.net.Uri;

/**
 * Class that represent an upload parameter without progress listener
 */
public class FbUploadParameter {
    private String name;
    private Uri uri;

    public FbUploadParameter(String name, Uri uri) {
        this.name = name;
        this.uri = uri;
    }

    public String getName() {
        return name;
    }

    public Uri getUri() {
        return uri;
    }
}
