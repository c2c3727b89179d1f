/*
 * ButterKnife binding for FeatureFragment: the parent constructor binds the list and refresh
 * views, this one adds the toolbar, and unbind clears the toolbar before letting the parent clear
 * the rest.
 */
package com.calvotro.jewel.ui.fragment;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import butterknife.internal.Utils;

import com.calvotro.jewel.R;

public class FeatureFragment_ViewBinding extends BaseDataListFragment_ViewBinding {
  private FeatureFragment target;

  public FeatureFragment_ViewBinding(FeatureFragment target, View source) {
    super(target, source);

    this.target = target;

    target.mToolBar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolBar'", Toolbar.class);
  }

  @Override
  public void unbind() {
    FeatureFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before calling super, so a second unbind fails here first.
    this.target = null;

    target.mToolBar = null;

    super.unbind();
  }
}
