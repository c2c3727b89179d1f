/*
 * Serves a fixed list of fragments as ViewPager pages: position i returns the i-th fragment, and
 * the page count is the list size.
 */
package com.calvotro.clover_cloud.ui.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pages over a fixed list of fragments. Pages get setUserVisibleHint, which CSBaseFragment uses
 * for its first load.
 */
public class CSDefaultViewPagerAdapter extends FragmentPagerAdapter {

    private final List<Fragment> mFragmentList;

    @SuppressWarnings("deprecation")
    public CSDefaultViewPagerAdapter(FragmentManager pFragmentManager, List<Fragment> pFragmentList) {
        // With this behavior the adapter reports page visibility to its fragments through
        // setUserVisibleHint calls.
        super(pFragmentManager, BEHAVIOR_SET_USER_VISIBLE_HINT);
        mFragmentList = pFragmentList;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return mFragmentList.get(position);
    }

    @Override
    public int getCount() {
        // A null list gives zero pages.
        return mFragmentList != null ? mFragmentList.size() : 0;
    }
}
