/*
 * Static helpers for swipe-back gestures: find the first scrollable view inside a layout, test
 * whether a touch point lies on a view and whether that view can still scroll in a given
 * direction, and slide the window of the previously created activity while the current one is
 * swiped. The previous activity comes from WxSwipeBackActivityManager, so both translation helpers
 * do nothing until it has recorded at least two activities.
 */
package com.gw.swipeback.tools;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import androidx.core.view.ViewCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

public class Util {
    /**
     * Depth-first, pre-order search. Each visible child is tested before its own subtree, and the
     * first match in child order is returned. Returns null when the tree holds no match.
     */
    public static View findScrollableView(ViewGroup rootView) {
        for (int i = 0; i < rootView.getChildCount(); ++i) {
            View childView = rootView.getChildAt(i);
            // Children that are INVISIBLE or GONE are skipped, together with everything inside
            // them.
            if (childView.getVisibility() == View.VISIBLE) {
                if (isScrollableView(childView)) {
                    // return the first one found
                    return childView;
                } else if (childView instanceof ViewGroup) {
                    // if the childView is a ViewGroup, continue search its children
                    View targetView = findScrollableView((ViewGroup) childView);

                    if (targetView != null) {
                        return targetView;
                    }
                }
            }
        }

        return null;
    }

    //移除上一个Activity的偏移
    public static void resetPreviousActivity() {
        final Activity previous = WxSwipeBackActivityManager.getInstance().getPreviousActivity();

        if (previous != null) {
            View decorView = previous.getWindow().getDecorView();
            ViewCompat.setTranslationX(decorView, 0.0f);
        }
    }

    public static void translatePreviousActivity(float slideOffset) {
        final Activity previous = WxSwipeBackActivityManager.getInstance().getPreviousActivity();

        // A finishing activity is left where it is here, while resetPreviousActivity resets it
        // regardless.
        if (previous != null && !previous.isFinishing()) {
            View decorView = previous.getWindow().getDecorView();
            int width = decorView.getMeasuredWidth();

            // Parks the previous window a third of its width to the left and eases it back as
            // slideOffset grows. With width 1080, offset 0 gives -360, 0.5 gives -180 and 1 gives
            // 0.
            ViewCompat.setTranslationX(decorView, (-width / 3f) * (1.0f - slideOffset));
        }
    }

    /**
     * Matching is by type only, so subclasses match but other custom scrolling views do not. A
     * match says nothing about whether the view can scroll right now.
     */
    public static boolean isScrollableView(View view) {
        // here recognize some common scrollable views
        return view instanceof ScrollView
                || view instanceof HorizontalScrollView
                || view instanceof NestedScrollView
                || view instanceof AbsListView
                || view instanceof RecyclerView
                || view instanceof ViewPager
                || view instanceof WebView;
    }

    public static boolean isPointInView(View v, float x, float y) {
        Rect r = new Rect();
        // x and y are truncated to int and must be in the same global coordinate space as this
        // rectangle.
        v.getGlobalVisibleRect(r);
        return r.contains((int) x, (int) y);
    }

    /**
     * Same pattern in all four canScroll*At methods: a null view or a point outside it returns
     * defaultValue. Otherwise direction 1 asks whether content can still move toward the bottom or
     * right, and -1 toward the top or left.
     */
    public static boolean canScrollDownAt(View v, float x, float y, boolean defaultValue) {
        if (v != null && isPointInView(v, x, y))
            return ViewCompat.canScrollVertically(v, 1);
        else
            return defaultValue;
    }

    public static boolean canScrollRightAt(View v, float x, float y, boolean defaultValue) {
        if (v != null && isPointInView(v, x, y))
            return ViewCompat.canScrollHorizontally(v, 1);
        else
            return defaultValue;
    }

    public static boolean canScrollLeftAt(View v, float x, float y, boolean defaultValue) {
        if (v != null && isPointInView(v, x, y))
            return ViewCompat.canScrollHorizontally(v, -1);
        else
            return defaultValue;
    }

    public static boolean canScrollUpAt(View v, float x, float y, boolean defaultValue) {
        if (v != null && isPointInView(v, x, y))
            return ViewCompat.canScrollVertically(v, -1);
        else
            return defaultValue;
    }

}
