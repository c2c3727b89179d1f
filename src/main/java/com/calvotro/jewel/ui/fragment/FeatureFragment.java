/*
 * List fragment for the feature sections. It reuses BaseDataListFragment's loading and paging with
 * its own layout, which has a bound toolbar. The alias defaults to "magazine_jewel" and is
 * replaced by the arguments bundle when one exists. That alias then decides what setupToolbar puts
 * in the toolbar's left, right and centre slots, and whether the options menu shows the category
 * item. setupToolbar runs from initView, after the base class has set up the list, so the toolbar
 * views are already bound.
 */
package com.calvotro.jewel.ui.fragment;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;

import com.calvotro.jewel.R;
import com.calvotro.jewel.presenter.Presenter;
import com.calvotro.jewel.ui.activity.CategoryActivity;
import com.calvotro.jewel.ui.activity.SearchActivity;

public class FeatureFragment extends BaseDataListFragment {

    @BindView(R.id.toolbar)
    Toolbar mToolBar;

    public static FeatureFragment newInstance(String alias) {
        FeatureFragment fragment = new FeatureFragment();
        Bundle args = new Bundle();
        args.putString("ARG_PARAM_ALIAS", alias);
        fragment.setArguments(args);
        return fragment;
    }

    public FeatureFragment() {
        setLayoutId(R.layout.fragment_feature_data);
        // This default stays only when the fragment has no arguments, for example when created
        // with the no-argument newInstance.
        setAlais("magazine_jewel");
    }

    protected void setupToolbar() {

        ImageView ivBack = mToolBar.findViewById(R.id.btn_left);
        ImageView ivSearch = mToolBar.findViewById(R.id.btn_right);

        FrameLayout frameLayout = mToolBar.findViewById(R.id.center_container);

        // alias must be non-null here, because a switch on a null String throws
        // NullPointerException. Aliases other than the two cases leave the toolbar unchanged.
        switch (alias) {
            case "magazine_jewel":
                ivBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CategoryActivity.start(getContext());
                    }
                });

                // The left button shows a grid icon and opens the category screen instead of
                // navigating back.
                ivBack.setImageResource(R.drawable.ic_grid);
                ivSearch.setImageResource(R.drawable.icon_search);

                // The logo is set as a background on a new ImageView centred in the container.
                // This runs only on the first inflation, because BaseFragment reuses the root
                // view.
                ImageView ivCenter = new ImageView(getContext());
                ivCenter.setBackgroundResource(R.drawable.logo_jewel);
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.gravity = Gravity.CENTER;
                frameLayout.addView(ivCenter, layoutParams);

                ivSearch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SearchActivity.start(getContext());
                    }
                });

                break;

            case "video_jewel":
                FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lParams.gravity = Gravity.CENTER;
                frameLayout.addView(Presenter.getToolbarTextView(getContext(), "VIDEOS"), lParams);
                break;
        }
    }

    @Override
    protected void initView(LayoutInflater inflater, ViewGroup container, ViewGroup rootView) {
        // The base setup runs first. The toolbar field is already bound, since BaseFragment binds
        // views before calling initView.
        super.initView(inflater, container, rootView);
        setupToolbar();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            alias = getArguments().getString("ARG_PARAM_ALIAS");
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        // The menu is cleared on every preparation, and only the magazine alias gets the category
        // menu back.
        switch (alias) {
            case "magazine_jewel":
                getActivity().getMenuInflater().inflate(R.menu.menu_category, menu);
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The category action opens CategoryActivity, and the item is still passed on to the
        // superclass, whose result is returned.
        if (item.getItemId() == R.id.action_category) {
            CategoryActivity.start(getContext());
        }
        return super.onOptionsItemSelected(item);
    }

    public static FeatureFragment newInstance() {
        return new FeatureFragment();
    }
}
