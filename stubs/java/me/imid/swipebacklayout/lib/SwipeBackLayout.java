// Stand-in for SwipeBackLayout's me.imid.swipebacklayout.lib.SwipeBackLayout (that library is not
// served here). Written from CustomSwipeBackActivity's calls: an edge swipe that finishes the activity.
package me.imid.swipebacklayout.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.customview.widget.ViewDragHelper;

/**
 * Holds the activity's content. Dragging it from the left edge slides it right, dimming what shows
 * through on the left; letting go past 30% of the width (or with a rightward fling) slides it out and
 * finishes the activity, otherwise it slides back.
 */
public class SwipeBackLayout extends FrameLayout {

    private static final float FINISH_THRESHOLD = 0.3f;
    private static final int MAX_SCRIM_ALPHA = 0x99;
    private static final float MIN_FLING_DP_PER_SECOND = 400f;

    private final ViewDragHelper dragHelper;
    private Activity activity;
    private View contentView;
    private boolean enableGesture = true;
    private int contentLeft;
    private float scrollPercent;

    public SwipeBackLayout(Context context) {
        super(context);
        dragHelper = ViewDragHelper.create(this, new DragCallback());
        dragHelper.setEdgeTrackingEnabled(ViewDragHelper.EDGE_LEFT);
        dragHelper.setMinVelocity(MIN_FLING_DP_PER_SECOND * getResources().getDisplayMetrics().density);
    }

    public void setEnableGesture(boolean enable) {
        enableGesture = enable;
    }

    /**
     * Moves the activity's content (the decor view's child) into this layout, and this layout into
     * the decor view. A content without a background of its own gets the window's background, which
     * SwipeBackActivityHelper took off the window so the page below can show through.
     */
    public void attachToActivity(Activity activity, Drawable windowBackground) {
        this.activity = activity;
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View content = decor.getChildAt(0);
        if (content == null || content == this) {
            return;
        }
        if (content.getBackground() == null && windowBackground != null) {
            content.setBackground(windowBackground);
        }
        decor.removeView(content);
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        contentView = content;
        decor.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Slides the content out to the right; the activity finishes when it is fully out. */
    public void scrollToFinishActivity() {
        if (contentView == null) {
            if (activity != null) {
                activity.finish();
            }
            return;
        }
        if (getWidth() > 0 && dragHelper.smoothSlideViewTo(contentView, getWidth(), contentView.getTop())) {
            invalidate();
        } else if (activity != null && !activity.isFinishing()) {
            // Not laid out yet (or already out): nothing to slide, finish straight away.
            activity.finish();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!enableGesture || contentView == null) {
            return false;
        }
        try {
            return dragHelper.shouldInterceptTouchEvent(event);
        } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
            // A pointer index the helper lost track of (multi-touch); treat as not ours.
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!enableGesture || contentView == null) {
            return false;
        }
        dragHelper.processTouchEvent(event);
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // A relayout during a swipe keeps the content where the finger put it.
        if (contentView != null && contentLeft != 0) {
            contentView.offsetLeftAndRight(contentLeft - contentView.getLeft());
        }
    }

    @Override
    public void computeScroll() {
        if (dragHelper.continueSettling(true)) {
            postInvalidateOnAnimation();
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean more = super.drawChild(canvas, child, drawingTime);
        if (child == contentView && child.getLeft() > 0) {
            // Dim the strip the content has uncovered, less the further it has gone.
            int alpha = (int) (MAX_SCRIM_ALPHA * (1f - scrollPercent));
            canvas.save();
            canvas.clipRect(0, 0, child.getLeft(), getHeight());
            canvas.drawColor(Color.argb(alpha, 0, 0, 0));
            canvas.restore();
        }
        return more;
    }

    private class DragCallback extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // Only a drag that starts at the left edge moves the content (onEdgeDragStarted).
            return false;
        }

        @Override
        public void onEdgeDragStarted(int edgeFlags, int pointerId) {
            if (enableGesture && contentView != null && (edgeFlags & ViewDragHelper.EDGE_LEFT) != 0) {
                dragHelper.captureChildView(contentView, pointerId);
            }
        }

        @Override
        public void onViewCaptured(View capturedChild, int activePointerId) {
            // The window must be translucent for the activity below to show while this one slides.
            if (activity != null) {
                Utils.convertActivityToTranslucent(activity);
            }
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            return child == contentView ? getWidth() : 0;
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            return Math.max(0, Math.min(left, getWidth()));
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            return child.getTop();
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            contentLeft = left;
            scrollPercent = getWidth() == 0 ? 0f : Math.min(1f, left / (float) getWidth());
            invalidate();
            if (scrollPercent >= 1f && activity != null && !activity.isFinishing()) {
                activity.finish();
                // The page already slid away; no closing animation on top of it.
                activity.overridePendingTransition(0, 0);
            }
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            boolean out = xvel > 0 || (xvel == 0 && scrollPercent > FINISH_THRESHOLD);
            dragHelper.settleCapturedViewAt(out ? getWidth() : 0, releasedChild.getTop());
            invalidate();
        }
    }
}
