package com.pelvenor.gallery.utils.scroll;

/**
 * An interface which allows to listen for fast scroller's state change
 */

public interface OnFastScrollStateChangeListener {

    /**
     * Called when fast scrolling starts
     */
    void onFastScrollStart();

    /**
     * Called when fast scrolling stops
     */
    void onFastScrollStop();

}
