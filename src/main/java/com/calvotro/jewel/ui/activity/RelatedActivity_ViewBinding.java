/*
 * Binds RelatedActivity's four view fields by resource id and clears them again. The one-argument
 * constructor searches the activity's decor view, and unbind nulls every field and can only run
 * once.
 */
package com.calvotro.jewel.ui.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calvotro.jewel.R;
import com.calvotro.jewel.ui.views.LocalMapView;

public class RelatedActivity_ViewBinding implements Unbinder {
  private RelatedActivity target;

  public RelatedActivity_ViewBinding(RelatedActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public RelatedActivity_ViewBinding(RelatedActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if a view with the id is missing or has a different type, so
    // the layout must contain all four views.
    target.mContainer = Utils.findRequiredViewAsType(source, R.id.activity_content_container, "field 'mContainer'", FrameLayout.class);
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.list_related, "field 'mRecyclerView'", RecyclerView.class);
    target.mMapWrapper = Utils.findRequiredViewAsType(source, R.id.mapview_wrapper, "field 'mMapWrapper'", ViewGroup.class);
    target.mMapView = Utils.findRequiredViewAsType(source, R.id.mapview, "field 'mMapView'", LocalMapView.class);
  }

  @Override
  public void unbind() {
    RelatedActivity target = this.target;
    // The target is cleared just below, so a second unbind call ends up here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mContainer = null;
    target.mRecyclerView = null;
    target.mMapWrapper = null;
    target.mMapView = null;
  }
}
