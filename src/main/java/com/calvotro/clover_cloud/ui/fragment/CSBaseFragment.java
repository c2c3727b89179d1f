/*
 * Inflates a layout chosen by the subclass, hands it to initView, and runs a firstLoad hook once
 * the fragment is first shown to the user, plus a firstVisible hook on the first visible hint.
 * setUserVisibleHint and onCreateView share the load flags. If the hint arrives before the
 * fragment is added, the load is deferred and onCreateView runs it after initView. onDestroyView
 * drops the cached view and marks the load as pending, so the next view creation inflates again
 * and repeats firstLoad. Subclasses must call setLayoutId before the view is created, as the ones
 * here do in their constructors.
 */
package com.calvotro.clover_cloud.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public abstract class CSBaseFragment extends Fragment {

     /**
      * Inflated root. It is null until onCreateView runs and again after onDestroyView.
      */
     ViewGroup mRootView;
     boolean mHasFirstLoad = false;//避免多次创建，是否已经进行第一次创建View
     boolean mHasFirstVisible = false;//第一次是否对用户可见，通知firstVisible()
     boolean mNeedDelayToLoad = false;//当setUserVisibleHint的调用先于创建View时，firstLoad()方法延迟载入
     /**
      * Layout resource that onCreateView inflates. It stays 0 until setLayoutId is called.
      */
     int mLayoutId;

     /**
      * Called once per inflated root, before any deferred firstLoad, so subclasses can look up
      * their child views here.
      */
     protected abstract void initView(LayoutInflater inflater, final ViewGroup container, final ViewGroup root);

    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        if (mRootView == null) {
            mRootView = (ViewGroup) inflater.inflate(mLayoutId, container, false);
            initView(inflater, container, mRootView);
            // Runs the load that setUserVisibleHint deferred because the fragment was not yet
            // added.
            if (mNeedDelayToLoad && !mHasFirstLoad) {
                firstLoad(inflater, mRootView);
                mNeedDelayToLoad = false;
                mHasFirstLoad = true;
            }
        } else {
            // A view can have only one parent, so the cached root is detached from its old
            // container before it is returned again.
            ViewGroup parent = (ViewGroup) mRootView.getParent();
            if (parent != null) {
                parent.removeView(mRootView);
            }
        }
        return mRootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After this, the next onCreateView repeats firstLoad on the new root. mHasFirstVisible is
        // kept, so firstVisible fires at most once per instance.
        mHasFirstLoad = false;
        mNeedDelayToLoad = true;
        mRootView = null;
    }

    protected void setLayoutId(int layoutId) {
        mLayoutId = layoutId;
    }

    /**
     * 当前fragment是否用户可见
     * @param isVisibleToUser
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Only a visible hint triggers the load, and only while no load has run for the current
        // view.
        if (isVisibleToUser && !mHasFirstLoad) {
            if (isAdded()) {
                firstLoad(LayoutInflater.from(getContext()), mRootView);
                mHasFirstLoad = true;
            } else {
                mNeedDelayToLoad = true;
                mHasFirstLoad = false;
            }
        }
        if (!mHasFirstVisible && isVisibleToUser) {
            mHasFirstVisible = true;
            firstVisible();
        }
    }
    /**
     * 当前fragment可见，第一次加载数据回调
     */
    protected void firstLoad(LayoutInflater inflater, ViewGroup root) {
    }
    /**
     * 当前fragment对用户可见回调
     */
    protected void firstVisible() {
    }
}
