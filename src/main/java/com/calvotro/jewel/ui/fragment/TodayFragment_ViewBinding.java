/*
 * Binds the R.id.list view to TodayFragment.mRecyclerView after the base bindings. unbind clears
 * that field and then calls the base unbind. A second unbind throws IllegalStateException because
 * target is already null.
 */
package com.calvotro.jewel.ui.fragment;

import android.view.View;

import com.calvotro.jewel.R;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.internal.Utils;

public class TodayFragment_ViewBinding extends BaseDataListFragment_ViewBinding {
  private TodayFragment target;

  public TodayFragment_ViewBinding(TodayFragment target, View source) {
    super(target, source);

    this.target = target;

    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.list, "field 'mRecyclerView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    TodayFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;

    super.unbind();
  }
}
