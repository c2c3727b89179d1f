/*
 * Fills MainActivity's mTab and mViewpager from the view tree, defaulting to the window's decor
 * view, and nulls both on unbind. findRequiredViewAsType fails when an id is missing or the view
 * has another type, so the layout must hold a TabLayout and a StuckViewPager under these ids.
 */
package com.calvotro.jewel.ui.activity;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calvotro.clhaze.R;
import com.calvotro.jewel.ui.views.StuckViewPager;
import com.google.android.material.tabs.TabLayout;

public class MainActivity_ViewBinding implements Unbinder {
    private MainActivity target;

    public MainActivity_ViewBinding(MainActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public MainActivity_ViewBinding(MainActivity target, View source) {
        this.target = target;

        target.mTab = Utils.findRequiredViewAsType(source, R.id.tab, "field 'mTab'", TabLayout.class);
        target.mViewpager = Utils.findRequiredViewAsType(source, R.id.viewPager, "field 'mViewpager'", StuckViewPager.class);
    }

    @Override
    public void unbind() {
        MainActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mTab = null;
        target.mViewpager = null;
    }
}
