/*
 * Base fragment that inflates its layout once, keeps that root view for the life of the instance
 * and hands it back on later onCreateView calls. Subclasses set a layout id in their constructor
 * and build their views in initView, which runs only on that first inflation, after ButterKnife
 * binding. firstLoad runs when the fragment is first shown as visible: at once if it is already
 * added, otherwise on the next first inflation. firstVisible runs once per instance.
 */
package com.calvotro.jewel.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import butterknife.ButterKnife;

import com.calvotro.jewel.ui.activity.BaseActivity;

public abstract class BaseFragment extends Fragment {

    ViewGroup rootView;
    int layoutId;
    boolean firstLoadDone = false, firstVisibleDone = false;
    boolean pendingFirstLoad = false;

    /**
     * Throws ClassCastException if the host activity is not a BaseActivity.
     */
    public BaseActivity getBaseActivity() {
        return (BaseActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the first call inflates and binds. Later calls reuse the same view tree, so
        // initView does not run again and view state is kept.
        if (rootView == null) {
            rootView = (ViewGroup) inflater.inflate(layoutId, container, false);
            ButterKnife.bind(this, rootView);
            initView(inflater, container, rootView);

            // A visible hint that arrived before the fragment was added set pendingFirstLoad, and
            // firstLoad runs here right after initView.
            if (pendingFirstLoad && !firstLoadDone) {
                firstLoad(inflater, rootView);
                pendingFirstLoad = false;
                firstLoadDone = true;
            }
        } else {
            // reuse the cached view: detach it from its previous parent first
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }

        return rootView;
    }



    protected abstract void initView(LayoutInflater inflater, ViewGroup container, ViewGroup rootView);

    protected void firstLoad(LayoutInflater inflater, ViewGroup rootView) {

    }

    protected void firstVisible() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After the view is destroyed, the next visible hint while added runs firstLoad again.
        // Because rootView is kept, the deferred branch in onCreateView does not run for this.
        firstLoadDone = false;
        pendingFirstLoad = true;
    }

    protected void setLayoutId(int layoutId) {
        this.layoutId = layoutId;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && !firstLoadDone) {
            if (isAdded()) {
                firstLoad(LayoutInflater.from(getContext()), rootView);
                firstLoadDone = true;
            } else {
                pendingFirstLoad = true;
                firstLoadDone = false;
            }
        }

        // firstVisibleDone is never reset, so firstVisible runs at most once per instance.
        if (!firstVisibleDone && isVisibleToUser) {
            firstVisibleDone = true;
            firstVisible();
        }
    }
}
