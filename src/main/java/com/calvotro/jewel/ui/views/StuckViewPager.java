package com.calvotro.jewel.ui.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A pager that the user can't swipe. Its pages change only through setCurrentItem, so the home
 * tabs stay the one way to switch pages, and horizontal lists inside a page get every swipe.
 */
public class StuckViewPager extends ViewPager {

    public StuckViewPager(Context context) {
        super(context);
    }

    public StuckViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }

    /**
     * Arrow keys would page like a swipe does, so they are left to the pages as well.
     */
    @Override
    public boolean executeKeyEvent(KeyEvent event) {
        return false;
    }
}
