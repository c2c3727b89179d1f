package com.calvotro.jewel.ui.views;

import android.graphics.Canvas;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Keeps the header of the section at the top of the list drawn over the list's top edge. When the
 * next section's header row scrolls up to it, that row pushes the drawn header out. Rows that
 * stand before the adapter's data (the list's own header views) are skipped: while one of them is
 * at the top, no sticky header is drawn.
 */
public class HeaderItemDecoration extends RecyclerView.ItemDecoration {

    public interface StickyHeaderInterface {
        /**
         * Position of the header row of the section that holds the item, or -1 when the item has
         * no header above it.
         */
        int getHeaderPositionForItem(int itemPosition);

        int getHeaderLayout(int headerPosition);

        void bindHeaderData(View header, int headerPosition);

        boolean isHeader(int itemPosition);
    }

    private final StickyHeaderInterface listener;
    private final int headerCount;
    private View headerView;
    private int headerLayoutId;
    /**
     * Bottom edge of the header drawn last, in list coordinates; 0 while none is drawn.
     */
    private int drawnHeaderBottom;

    /**
     * headerCount is the number of rows before the adapter's data, which positions are shifted
     * by before they reach the StickyHeaderInterface.
     */
    public HeaderItemDecoration(RecyclerView recyclerView, int headerCount, StickyHeaderInterface listener) {
        this.listener = listener;
        this.headerCount = headerCount;

        // A tap on the drawn header would reach the row under it, so it is taken here. Drags start
        // as usual, so the list still scrolls from there.
        final GestureDetector tapDetector = new GestureDetector(recyclerView.getContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        return e.getY() <= drawnHeaderBottom;
                    }
                });
        recyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                return tapDetector.onTouchEvent(e);
            }
        });
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);
        drawnHeaderBottom = 0;

        View topChild = parent.getChildAt(0);
        if (topChild == null) {
            return;
        }
        int topItem = toItemPosition(parent, parent.getChildAdapterPosition(topChild));
        if (topItem < 0) {
            return;
        }
        int headerPosition = listener.getHeaderPositionForItem(topItem);
        if (headerPosition < 0) {
            return;
        }

        View header = getHeaderView(parent, headerPosition);
        listener.bindHeaderData(header, headerPosition);
        fixLayoutSize(parent, header);

        int contactPoint = header.getBottom();
        View childInContact = getChildInContact(parent, contactPoint);
        int offset = 0;
        if (childInContact != null) {
            int contactItem = toItemPosition(parent, parent.getChildAdapterPosition(childInContact));
            if (contactItem >= 0 && contactItem != headerPosition && listener.isHeader(contactItem)) {
                offset = childInContact.getTop() - header.getHeight();
            }
        }

        c.save();
        c.translate(parent.getPaddingLeft(), offset);
        header.draw(c);
        c.restore();
        drawnHeaderBottom = offset + header.getHeight();
    }

    /**
     * The adapter's data position of a list position, or -1 for the list's own header rows and
     * for positions outside the data.
     */
    private int toItemPosition(RecyclerView parent, int adapterPosition) {
        if (adapterPosition == RecyclerView.NO_POSITION || parent.getAdapter() == null) {
            return -1;
        }
        int itemPosition = adapterPosition - headerCount;
        if (itemPosition < 0 || adapterPosition >= parent.getAdapter().getItemCount()) {
            return -1;
        }
        return itemPosition;
    }

    /**
     * The header view is inflated once per layout and bound again for each section.
     */
    private View getHeaderView(RecyclerView parent, int headerPosition) {
        int layoutId = listener.getHeaderLayout(headerPosition);
        if (headerView == null || layoutId != headerLayoutId) {
            headerView = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
            headerLayoutId = layoutId;
        }
        return headerView;
    }

    private View getChildInContact(RecyclerView parent, int contactPoint) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child.getBottom() > contactPoint && child.getTop() <= contactPoint) {
                return child;
            }
        }
        return null;
    }

    /**
     * Measures and lays out the header across the list's width inside its padding.
     */
    private void fixLayoutSize(ViewGroup parent, View view) {
        int width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
        int widthSpec = View.MeasureSpec.makeMeasureSpec(Math.max(width, 0), View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);

        ViewGroup.LayoutParams params = view.getLayoutParams();
        int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec, 0,
                params != null ? params.width : ViewGroup.LayoutParams.MATCH_PARENT);
        int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec, 0,
                params != null ? params.height : ViewGroup.LayoutParams.WRAP_CONTENT);
        view.measure(childWidthSpec, childHeightSpec);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }
}
