/*
 * Wires WebViewActivity's three bound view fields by finding required views by id, with type
 * checks, in the window's decor view or in a given source view. unbind() nulls those fields and
 * drops the target reference.
 */
package com.calvotro.jewel.ui.activity;

import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calvotro.jewel.R;

public class WebViewActivity_ViewBinding implements Unbinder {
  private WebViewActivity target;

  public WebViewActivity_ViewBinding(WebViewActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public WebViewActivity_ViewBinding(WebViewActivity target, View source) {
    this.target = target;

    target.mToolBar = Utils.findRequiredViewAsType(source, R.id.webview_toolbar, "field 'mToolBar'", Toolbar.class);
    target.webViewContainer = Utils.findRequiredViewAsType(source, R.id.web_view_container, "field 'webViewContainer'", LinearLayout.class);
    target.mStubViewPager = Utils.findRequiredViewAsType(source, R.id.web_view_pager, "field 'mStubViewPager'", ViewStub.class);
  }

  @Override
  public void unbind() {
    WebViewActivity target = this.target;
    // A second unbind finds the target already cleared and throws instead of silently doing
    // nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mToolBar = null;
    target.webViewContainer = null;
    target.mStubViewPager = null;
  }
}
