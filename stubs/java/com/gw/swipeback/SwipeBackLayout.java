// Stand-in for the swipe-back library's SwipeBackLayout (the rest of the vendored com.gw.swipeback
// library): wraps an activity's content; a drag from the left edge slides it, and the previous activity
// with it (tools.Util), and past the threshold slides it out and tells the listener to finish.
package com.gw.swipeback;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

import com.gw.swipeback.tools.Util;

public class SwipeBackLayout extends FrameLayout {
    public interface OnSwipeBackListener {
        /** The content moved: fraction of the width it is slid by (0..1), and the fraction that finishes. */
        void onViewPositionChanged(View view, float swipeFraction, float finishFraction);

        /** The drag ended: finished true when the content slid out, false when it went back. */
        void onViewSwipeFinished(View view, boolean finished);
    }

    private static final float FINISH_FRACTION = 0.3f;
    private final ViewDragHelper dragHelper;
    private Activity activity;
    private View content;
    private OnSwipeBackListener listener;
    private boolean finishing;

    public SwipeBackLayout(Context context) {
        super(context);
        dragHelper = ViewDragHelper.create(this, new DragCallback());
        dragHelper.setEdgeTrackingEnabled(ViewDragHelper.EDGE_LEFT);
    }

    /** Moves the activity's content into this layout, which takes its place in the window. */
    public void attachToActivity(Activity activity) {
        this.activity = activity;
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        content = decor.getChildAt(0);
        decor.removeView(content);
        addView(content);
        decor.addView(this);
    }

    public void setSwipeBackListener(OnSwipeBackListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return dragHelper.shouldInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        dragHelper.processTouchEvent(event);
        return true;
    }

    private final Runnable settle = new Runnable() {
        @Override
        public void run() {
            if (dragHelper.continueSettling(false)) ViewCompat.postOnAnimation(SwipeBackLayout.this, this);
        }
    };

    private class DragCallback extends ViewDragHelper.Callback {
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return false;
        }

        @Override
        public void onEdgeDragStarted(int edgeFlags, int pointerId) {
            if (content != null) dragHelper.captureChildView(content, pointerId);
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            return getWidth();
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            return Math.max(0, Math.min(left, getWidth()));
        }

        @Override
        public void onViewPositionChanged(View child, int left, int top, int dx, int dy) {
            float fraction = getWidth() == 0 ? 0f : (float) left / getWidth();
            Util.translatePreviousActivity(fraction);
            if (listener != null) listener.onViewPositionChanged(child, fraction, FINISH_FRACTION);
        }

        @Override
        public void onViewReleased(View child, float xvel, float yvel) {
            finishing = child.getLeft() > getWidth() * FINISH_FRACTION || xvel > dragHelper.getMinVelocity() * 8;
            dragHelper.settleCapturedViewAt(finishing ? getWidth() : 0, 0);
            ViewCompat.postOnAnimation(SwipeBackLayout.this, settle);
        }

        @Override
        public void onViewDragStateChanged(int state) {
            if (state != ViewDragHelper.STATE_IDLE) return;
            if (!finishing) Util.resetPreviousActivity();
            if (listener != null) listener.onViewSwipeFinished(content, finishing);
            else if (finishing) activity.finish();
        }
    }
}
