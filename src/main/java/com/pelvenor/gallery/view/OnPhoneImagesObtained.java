/*
 * Callback with two notifications: one without data once phone images are obtained, one carrying a
 * non-null album list.
 */
package com.pelvenor.gallery.view;

import com.pelvenor.gallery.model.GalleryAlbums;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public interface OnPhoneImagesObtained {
    void onPhoneImagesObtained();

    void onAlbumsObtained(@NotNull ArrayList<GalleryAlbums> galleryAlbums);
}
