/*
 * Binds the R.id.toolbar view to WikiFragment.mToolBar after the base bindings. unbind nulls that
 * field before calling the base unbind. Calling unbind twice throws IllegalStateException.
 */
package com.calvotro.jewel.ui.fragment;

import android.view.View;

import com.calvotro.jewel.R;

import androidx.appcompat.widget.Toolbar;

import butterknife.internal.Utils;

public class WikiFragment_ViewBinding extends BaseDataListFragment_ViewBinding {
  private WikiFragment target;

  public WikiFragment_ViewBinding(WikiFragment target, View source) {
    super(target, source);

    this.target = target;

    target.mToolBar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolBar'", Toolbar.class);
  }

  @Override
  public void unbind() {
    WikiFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mToolBar = null;

    super.unbind();
  }
}
