package com.calvotro.jewel.ui.adapter;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.calvotro.jewel.ui.fragment.BaseFragment;

import java.util.List;

/**
 * Pages of the home screen, one fragment per tab. The fragments load their data when they are told
 * they are visible through setUserVisibleHint, so the adapter keeps that legacy behaviour.
 */
public class MainViewPagerAdapter extends FragmentPagerAdapter {

    private final List<BaseFragment> fragments;

    @SuppressWarnings("deprecation")
    public MainViewPagerAdapter(FragmentManager fm, List<BaseFragment> fragments) {
        super(fm, BEHAVIOR_SET_USER_VISIBLE_HINT);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments != null ? fragments.size() : 0;
    }

    /**
     * After the activity is recreated, the fragment manager gives back the fragments it kept
     * instead of those in the list; the list is pointed at them, so callers reach the shown ones.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object item = super.instantiateItem(container, position);
        if (item instanceof BaseFragment && fragments.get(position) != item) {
            fragments.set(position, (BaseFragment) item);
        }
        return item;
    }
}
