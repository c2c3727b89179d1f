/*
 * Fills ImageListActivity's mViewPager from the view tree, using the window's decor view when no
 * source is given, and nulls it on unbind. A missing or wrongly typed view makes
 * findRequiredViewAsType fail.
 */
package com.calvotro.jewel.ui.activity;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calvotro.clhaze.R;

public class ImageListActivity_ViewBinding implements Unbinder {
    private ImageListActivity target;

    public ImageListActivity_ViewBinding(ImageListActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public ImageListActivity_ViewBinding(ImageListActivity target, View source) {
        this.target = target;

        target.mViewPager = Utils.findRequiredViewAsType(source, R.id.viewPager, "field 'mViewPager'", ViewPager.class);
    }

    @Override
    public void unbind() {
        ImageListActivity target = this.target;
        // Unbinding twice throws instead of passing silently.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mViewPager = null;
    }
}
