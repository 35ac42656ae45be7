/*
 * Interface declaring no methods, so implementing it adds no obligations.
 */
package com.pelvenor.gallery.presenter;

public interface PhotosPresenter {
}
