/*
 * Adds swipe-to-go-back through a SwipeBackActivityHelper, which is created in onCreate and
 * attached in onPostCreate, and overrides the enter and exit transitions. getSwipeBackLayout and
 * the methods using it need onCreate to have run first.
 */
package com.calvotro.jewel.ui.activity;

import android.os.Bundle;
import android.view.View;

import me.imid.swipebacklayout.lib.SwipeBackLayout;
import me.imid.swipebacklayout.lib.Utils;
import me.imid.swipebacklayout.lib.app.SwipeBackActivityHelper;

public class CustomSwipeBackActivity extends BaseActivity {

  private SwipeBackActivityHelper swipeBackHelper;

  @Override
  public View findViewById(int id) {
    View v = super.findViewById(id);
    // Falls back to the helper only when the normal lookup finds nothing and the helper exists, so
    // lookups made before onCreate stay plain.
    if (v != null || this.swipeBackHelper == null) {
      return v;
    }
    return this.swipeBackHelper.findViewById(id);
  }

  @Override
  public void finish() {
    super.finish();
    // An enter argument of 0 means no animation for the incoming screen; only the given exit
    // animation plays.
    overridePendingTransition(0, 2130771981);
  }

  public SwipeBackLayout getSwipeBackLayout() {
    return this.swipeBackHelper.getSwipeBackLayout();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.swipeBackHelper = new SwipeBackActivityHelper(this);
    this.swipeBackHelper.onActivityCreate();
    overridePendingTransition(2130771980, 0);
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    this.swipeBackHelper.onPostCreate();
  }

  public void scrollToFinishActivity() {
    Utils.convertActivityToTranslucent(this);
    getSwipeBackLayout().scrollToFinishActivity();
  }

  public void setSwipeBackEnable(boolean enable) {
    getSwipeBackLayout().setEnableGesture(enable);
  }
}
