/*
 * Hosts one BaseDataListFragment for the alias passed to start, under a toolbar whose title
 * depends on that alias, and inherits swipe-back behaviour from CustomSwipeBackActivity. onCreate
 * reads the alias before initView so that both the new fragment and initToolbar see it. It calls
 * setupToolbar first because initToolbar reads the toolbar field.
 */
package com.calvotro.jewel.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.calvotro.clhaze.R;
import com.calvotro.jewel.presenter.Presenter;
import com.calvotro.jewel.ui.fragment.BaseDataListFragment;
import com.calvotro.jewel.ui.fragment.BaseFragment;

public class DataListActivity extends CustomSwipeBackActivity {
    /**
     * Either the fragment found in R.id.container after a recreation or the one this activity
     * added.
     */
    private BaseFragment fragment;
    private String alias;

    /**
     * 初始化Toolbar
     */
    private void initToolbar() {
        ImageView backImage = (ImageView) toolbar.findViewById(R.id.toolbar_back_image);
        FrameLayout titleLayout = (FrameLayout) toolbar.findViewById(R.id.toolbar_title_layout);

        // The back button goes through the overridden finish, so the exit transition from
        // CustomSwipeBackActivity applies.
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        backImage.setImageResource(R.drawable.toolbar_back);


        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        // Both favourite aliases share the FAV title, and each listed section alias maps to its
        // own text title. Any other alias falls to the logo.
        switch (alias) {
            case "LOCAL_ALIAS_USER_FAV_ARTICLE":
            case "LOCAL_ALIAS_USER_FAV_WIKI":
                titleLayout.addView(Presenter.getToolbarTextView(this, "FAV"), lp);
                break;
            case "opinion_jewel":
                titleLayout.addView(Presenter.getToolbarTextView(this, "OPINION"), lp);
                break;
            case "wiki_jewel":
                titleLayout.addView(Presenter.getToolbarTextView(this, "WIKI"), lp);
                break;
            case "column_jewel":
                titleLayout.addView(Presenter.getToolbarTextView(this, "COLUMN"), lp);
                break;
            case "feature_jewel":
                titleLayout.addView(Presenter.getToolbarTextView(this, "FEATURE"), lp);
                break;
            case "events_jewel":
                titleLayout.addView(Presenter.getToolbarTextView(this, "EVENTS"), lp);
                break;
            case "news_jewel":
                titleLayout.addView(Presenter.getToolbarTextView(this, "NEWS"), lp);
                break;
            // Unmatched aliases get the same centered logo image that CategoryActivity shows.
            default: {
                ImageView titleImage = new ImageView(this);
                titleImage.setBackgroundResource(R.drawable.logo_jewel);
                titleLayout.addView(titleImage, lp);
            }
        }
    }

    private void initView() {
        // After a recreation the fragment manager has brought the list back; no second one is added.
        fragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment == null) {
            // The same alias is handed to the fragment and used by initToolbar for the title.
            fragment = BaseDataListFragment.newInstance(alias);
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        }
        initToolbar();
    }

    /**
     * The alias travels as the PARAM_ALIAS extra that onCreate reads back.
     */
    public static void start(Context context, String alias) {
        Intent intent = new Intent(context, DataListActivity.class);
        intent.putExtra("PARAM_ALIAS", alias);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_list);
        // Must be read before initView, because initToolbar switches on it.
        alias = getIntent().getStringExtra("PARAM_ALIAS");
        setupToolbar();
        initView();
    }
}
