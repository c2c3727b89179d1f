package com.calvotro.jewel.ui.views;

import androidx.recyclerview.widget.PagerSnapHelper;

/**
 * Snaps a horizontal list one page at a time, and can be taken off its list so the list can
 * scroll freely, then attached again.
 */
public class CustomPagerSnapHelper extends PagerSnapHelper {

    /**
     * Detaches from the current list: its fling and scroll listeners are removed, so a later
     * attachToRecyclerView does not find an OnFlingListener already set.
     */
    public void removeRecyclerView() {
        attachToRecyclerView(null);
    }
}
