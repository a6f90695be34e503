package com.evmevia.rollin.interfaces;

/**
 * Image list callbacks to add an image, or to replace or delete one by position.
 */
public interface ImageAdapterListener {
    void addImage();

    void changeImage(int position);

    void deleteImage(int position);
}
