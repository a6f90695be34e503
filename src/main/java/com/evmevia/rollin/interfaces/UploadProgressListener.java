package com.evmevia.rollin.interfaces;

/**
 * Sets a total file count, adds progress, and hides a loading bar.
 */
public interface UploadProgressListener {
    void setNormalLoadingBarTotal(int totalFiles);

    void addProgress(int progress);

    void hideNormalLoadingBar();
}
