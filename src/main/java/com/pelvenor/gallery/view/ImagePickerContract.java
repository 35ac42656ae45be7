/*
 * Interface with no methods, holding only an empty nested DefaultImpls class.
 */
package com.pelvenor.gallery.view;

public interface ImagePickerContract {
    final class DefaultImpls {
    }
}
