/*
 * Adds a public getter for the vertical scroll offset, which ScrollView computes only in a
 * protected method. Scrolling itself is unchanged.
 */
package com.lanvovan.utils

import android.content.Context
import android.util.AttributeSet
import android.widget.ScrollView

/**
 * The settings screen's scroll view; getScrollOffset exposes the vertical scroll offset that
 * ScrollView keeps protected.
 */
class LockableScrollView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    ScrollView(context, attrs, defStyleAttr) {

    fun getScrollOffset(): Int = computeVerticalScrollOffset()
}
