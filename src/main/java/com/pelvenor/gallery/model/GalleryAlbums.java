package com.pelvenor.gallery.model;

/**
 * An album of the phone's gallery, as OnPhoneImagesObtained reports it. Nothing reads its members
 * yet, so it carries none.
 */
public final class GalleryAlbums {
}
