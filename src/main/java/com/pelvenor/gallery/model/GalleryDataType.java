/*
 * Singleton holding two private type codes, image 1 and video 2, with no accessors.
 */
package com.pelvenor.gallery.model;

public final class GalleryDataType {
	private static final int TYPE_IMAGE = 1;
	private static final int TYPE_VIDEO = 2;
	
	private GalleryDataType() {
	}
	
	public static final GalleryDataType instance = new GalleryDataType();
}
