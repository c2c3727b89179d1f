/*
 * Touch events fill mSelected with point indices, and every event triggers a redraw. onDraw paints
 * the rings and the joining line from mSelected, mDrawing and mError. Point centres and the radius
 * come from onSizeChanged, so hits and drawing both depend on it having run. On release, a long
 * enough drawing becomes a digit string for the listener. A short one is shown as wrong, then
 * cleared after a delay through mClearTask. The stored pattern is read and written through
 * CSAppSharedPreferencesHelper.
 */
package com.calvotro.clover_app.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.calvotro.clover_app.R;
import com.calvotro.clover_app.helpers.CSAppSharedPreferencesHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3x3 pattern pad. A drawing is the touched points' indices in order (0-8, row by row), e.g.
 * "03678"; drawings of fewer than MIN_POINTS points are marked wrong and dropped. The view also
 * keeps the stored pattern (getPassword / resetPassWord).
 */
public class CSLocusPassWordView extends View {
    /**
     * A drawing of 1 to 3 points is marked wrong and cleared, while an empty one is ignored.
     */
    private static final int MIN_POINTS = 4;
    private static final long ERROR_CLEAR_DELAY = 800L;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private final float[] mPointX = new float[9];
    private final float[] mPointY = new float[9];
    /**
     * Touched indices in order, each at most once, since a point already in the list is not added
     * again.
     */
    private final List<Integer> mSelected = new ArrayList<>();
    /**
     * Kept as a single instance so that removeCallbacks can cancel a pending delayed clear.
     */
    private final Runnable mClearTask = this::clearNow;
    private float mRadius;
    private float mTouchX;
    private float mTouchY;
    private boolean mDrawing;
    private boolean mError;
    private OnCompleteListener mOnCompleteListener;

    public CSLocusPassWordView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The stored pattern, "" when none is set.
     */
    public String getPassword() {
        return CSAppSharedPreferencesHelper.getLockPassword(getContext());
    }

    /**
     * Stores password as the pattern to unlock with.
     */
    public void resetPassWord(String password) {
        CSAppSharedPreferencesHelper.setLockPassword(getContext(), password);
    }

    public void setOnCompleteListener(OnCompleteListener listener) {
        mOnCompleteListener = listener;
    }

    /**
     * Shows the current drawing as wrong until it is cleared.
     */
    public void markError() {
        mError = true;
        invalidate();
    }

    /**
     * Clears the drawing after a short pause, so a wrong one stays visible for a moment.
     */
    public void clearPassword() {
        clearPassword(ERROR_CLEAR_DELAY);
    }

    /**
     * Any clear already pending is cancelled first, so the latest call wins; a delay of 0 or less
     * clears at once.
     */
    public void clearPassword(long delay) {
        removeCallbacks(mClearTask);
        if (delay <= 0) {
            clearNow();
        } else {
            postDelayed(mClearTask, delay);
        }
    }

    private void clearNow() {
        mSelected.clear();
        mError = false;
        mDrawing = false;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Each cell is a third of the smaller padded side, which keeps the grid square, e.g. a
        // 300x450 view with no padding gives a cell of 100.
        float cell = Math.min(w - getPaddingLeft() - getPaddingRight(), h - getPaddingTop() - getPaddingBottom()) / 3f;
        // Centres the grid in the leftover space; in that example, left is 0 and top is
        // (450-300)/2 = 75.
        float left = getPaddingLeft() + (w - getPaddingLeft() - getPaddingRight() - cell * 3) / 2;
        float top = getPaddingTop() + (h - getPaddingTop() - getPaddingBottom() - cell * 3) / 2;
        for (int i = 0; i < 9; i++) {
            // Each point sits mid-cell. Index 5 is column 2, row 1, so x = 100*2.5 = 250 and y =
            // 75 + 100*1.5 = 225.
            mPointX[i] = left + cell * (i % 3 + 0.5f);
            mPointY[i] = top + cell * (i / 3 + 0.5f);
        }
        // Used both as the hit radius and as the ring radius: 30 in the example, so neighbouring
        // rings never touch.
        mRadius = cell * 0.3f;
    }

    private int hitPoint(float x, float y) {
        for (int i = 0; i < 9; i++) {
            float dx = x - mPointX[i];
            float dy = y - mPointY[i];
            // Squared distances avoid a square root, and the lowest matching index is returned.
            if (dx * dx + dy * dy <= mRadius * mRadius) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mTouchX = event.getX();
        mTouchY = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch cancels a pending clear, so the clear cannot wipe the new drawing
                // midway.
                removeCallbacks(mClearTask);
                clearNow();
                mDrawing = true;
                // fall through: the first touch may already be on a point
            case MotionEvent.ACTION_MOVE:
                int point = hitPoint(mTouchX, mTouchY);
                // Moves between points, or over a point already used, add nothing.
                if (mDrawing && point >= 0 && !mSelected.contains(point)) {
                    mSelected.add(point);
                }
                break;
            case MotionEvent.ACTION_UP:
                mDrawing = false;
                // mDrawing is already false here, so the redraw below no longer draws a line out
                // to the finger.
                onDrawingFinished();
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture drops the drawing without telling the listener.
                clearNow();
                break;
        }
        invalidate();
        return true;
    }

    private void onDrawingFinished() {
        if (mSelected.isEmpty()) {
            return;
        }
        if (mSelected.size() < MIN_POINTS) {
            markError();
            clearPassword();
            return;
        }
        StringBuilder password = new StringBuilder();
        for (int point : mSelected) {
            // Each index is one digit, e.g. points 0,3,6,7,8 give "03678".
            password.append(point);
        }
        // The listener decides what a full drawing means; nothing here compares it with the stored
        // pattern or clears it.
        if (mOnCompleteListener != null) {
            mOnCompleteListener.onComplete(password.toString());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Selected points and the line use the error colour while mError is set.
        int activeColor = getResources().getColor(mError ? R.color.cs_lock_error : R.color.cs_lock_selected);
        mPaint.setStrokeWidth(mRadius / 6);
        for (int i = 0; i < 9; i++) {
            boolean selected = mSelected.contains(i);
            mPaint.setColor(selected ? activeColor : getResources().getColor(R.color.cs_lock_normal));
            mPaint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(mPointX[i], mPointY[i], mRadius, mPaint);
            mPaint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(mPointX[i], mPointY[i], mRadius / 3, mPaint);
        }
        if (mSelected.isEmpty()) {
            return;
        }
        mPath.reset();
        // The line joins the points in the order they were touched.
        mPath.moveTo(mPointX[mSelected.get(0)], mPointY[mSelected.get(0)]);
        for (int i = 1; i < mSelected.size(); i++) {
            mPath.lineTo(mPointX[mSelected.get(i)], mPointY[mSelected.get(i)]);
        }
        if (mDrawing) {
            mPath.lineTo(mTouchX, mTouchY);
        }
        mPaint.setColor(activeColor);
        mPaint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(mPath, mPaint);
    }

    public interface OnCompleteListener {
        void onComplete(String password);
    }
}
