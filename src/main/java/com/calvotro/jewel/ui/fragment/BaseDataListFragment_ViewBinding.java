/*
 * ButterKnife binding for BaseDataListFragment: the constructor fills the list and pull-to-refresh
 * fields from the source view, and unbind nulls them and throws if called a second time.
 */
package com.calvotro.jewel.ui.fragment;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calvotro.jewel.R;
import com.calvotro.jewel.ui.views.PtrCustomFrameLayout;

public class BaseDataListFragment_ViewBinding implements Unbinder {
  private BaseDataListFragment target;

  public BaseDataListFragment_ViewBinding(BaseDataListFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType fails at bind time if the view with this id is missing or has another
    // type.
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.list, "field 'mRecyclerView'", RecyclerView.class);
    target.mPtrClassicFrameLayout = Utils.findRequiredViewAsType(source, R.id.store_house_ptr_frame, "field 'mPtrClassicFrameLayout'", PtrCustomFrameLayout.class);
  }

  @Override
  public void unbind() {
    BaseDataListFragment target = this.target;
    // The target is cleared first, so a second unbind hits this check.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;
    target.mPtrClassicFrameLayout = null;
  }
}
