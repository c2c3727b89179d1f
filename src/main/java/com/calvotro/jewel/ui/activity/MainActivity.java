/*
 * Runs the main screen: five tabs over a StuckViewPager whose pages line up by index with the
 * fragments list, plus an intro overlay, update checks and user state. onCreate registers on the
 * default EventBus, binds views, shows the intro and requests intro and update info. initView then
 * builds the fragments, the pager adapter and the tabs. Bus events drive the rest. Unread counts
 * badge tabs 1 to 3, sign-out and user refresh swap the avatar in the last tab, and update info
 * goes to UpdateCheckController.
 */
package com.calvotro.jewel.ui.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.calvotro.clhaze.R;
import com.calvotro.clover_app.IntroController;
import com.calvotro.clover_app.UpdateCheckController;
import com.calvotro.clover_app.models.CSMessageUpdateInfo;
import com.calvotro.clover_cloud.models.message.CSMessageUserRefresh;
import com.calvotro.clover_cloud.models.message.CSMessageUserSignOut;
import com.calvotro.clover_cloud.models.user_entities.CSUserEntity;
import com.calvotro.clover_cloud.presenter.CSCloudPresenter;
import com.calvotro.clover_common.ViewHelper;
import com.calvotro.jewel.data.ListDataRepository;
import com.calvotro.jewel.models.MessageClearRefreshState;
import com.calvotro.jewel.models.MessageUnReadNums;
import com.calvotro.jewel.net.NetController;
import com.calvotro.jewel.presenter.CloudPresenter;
import com.calvotro.jewel.presenter.Presenter;
import com.calvotro.jewel.ui.adapter.MainViewPagerAdapter;
import com.calvotro.jewel.ui.application.AppApplication;
import com.calvotro.jewel.ui.fragment.BaseDataListFragment;
import com.calvotro.jewel.ui.fragment.BaseFragment;
import com.calvotro.jewel.ui.fragment.FeatureFragment;
import com.calvotro.jewel.ui.fragment.MoreFragment;
import com.calvotro.jewel.ui.fragment.TodayFragment;
import com.calvotro.jewel.ui.fragment.WikiFragment;
import com.calvotro.jewel.ui.utils.AnalyticsHelper;
import com.calvotro.jewel.ui.utils.CustomIntroListener;
import com.calvotro.jewel.ui.utils.LogHelper;
import com.calvotro.jewel.ui.utils.SharedPreferencesHelper;
import com.calvotro.jewel.ui.utils.WebViewPool;
import com.calvotro.jewel.ui.views.StuckViewPager;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.android.material.tabs.TabLayout;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends BaseActivity {

    @BindView(R.id.tab)
    TabLayout mTab;
    @BindView(R.id.viewPager)
    StuckViewPager mViewpager;
    /**
     * Created in onCreate with a CustomIntroListener for this activity.
     */
    IntroController introController;
    /**
     * Index i holds the page for tab i, so the tab order in initTabs and this list must change
     * together; onTabReselected reads it by tab position.
     */
    List<BaseFragment> fragments;
    MainViewPagerAdapter pagerAdapter;

    /**
     * Turns the fifth tab's icon into a 32dp round avatar inside a frame with 5dp padding;
     * resetUserAvatar undoes each of these changes. It does nothing while that tab does not exist,
     * which is why initView calls it only after initTabs.
     */
    private void showUserAvatar(String avatarUrl) {
        TabLayout.Tab tab = mTab.getTabAt(4);
        if (tab != null) {
            View customView = tab.getCustomView();
            ImageView moreImage = (ImageView) customView.findViewById(R.id.image);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewHelper.dp2px(32), ViewHelper.dp2px(32));
            lp.gravity = Gravity.CENTER;
            moreImage.setLayoutParams(lp);
            int padding = ViewHelper.dp2px(5);
            moreImage.setPadding(padding, padding, padding, padding);
            moreImage.setBackgroundResource(R.drawable.tab_avatar_frame);
            ImageLoader imageLoader = ImageLoader.getInstance();
            LogHelper.stamp("MainActivity USing ImageLoader: ");
            Presenter.showRoundImage(moreImage, avatarUrl, imageLoader);
            tab.setCustomView(customView);
        }
    }

    /**
     * Restores the wrap-content size, zero padding, no background and the tab_more icon that
     * initTabs first set.
     */
    private void resetUserAvatar() {
        TabLayout.Tab tab = mTab.getTabAt(4);
        if (tab != null) {
            View customView = tab.getCustomView();
            ImageView moreImage = (ImageView) customView.findViewById(R.id.image);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER;
            moreImage.setLayoutParams(lp);
            moreImage.setPadding(0, 0, 0, 0);
            moreImage.setBackground(null);
            moreImage.setImageResource(R.drawable.tab_more);
        }
    }


    /**
     * Builds five tabs from the tab_item layout. The casts to FrameLayout in the listener and in
     * the badge handler need that layout's root to be a FrameLayout.
     */
    private void initTabs() {
        View today = LayoutInflater.from(this).inflate(R.layout.tab_item, null);
        View magazine = LayoutInflater.from(this).inflate(R.layout.tab_item, null);
        View brand = LayoutInflater.from(this).inflate(R.layout.tab_item, null);
        View video = LayoutInflater.from(this).inflate(R.layout.tab_item, null);
        View moreView = LayoutInflater.from(this).inflate(R.layout.tab_item, null);

        ((ImageView) today.findViewById(R.id.image)).setImageResource(R.drawable.tab_today);
        ((ImageView) magazine.findViewById(R.id.image)).setImageResource(R.drawable.tab_magazine);
        ((ImageView) brand.findViewById(R.id.image)).setImageResource(R.drawable.tab_brands);
        ((ImageView) video.findViewById(R.id.image)).setImageResource(R.drawable.tab_video);
        ((ImageView) moreView.findViewById(R.id.image)).setImageResource(R.drawable.tab_more);

        today.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        magazine.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        brand.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        video.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        moreView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Only the video and more tabs get 8dp side padding.
        int padding = ViewHelper.dp2px(8);
        video.setPadding(padding, 0, padding, 0);
        moreView.setPadding(padding, 0, padding, 0);
        TabLayout.Tab tab1 = mTab.newTab().setCustomView(today);
        TabLayout.Tab tab2 = mTab.newTab().setCustomView(magazine);
        TabLayout.Tab tab3 = mTab.newTab().setCustomView(brand);
        TabLayout.Tab tab4 = mTab.newTab().setCustomView(video);
        TabLayout.Tab tab5 = mTab.newTab().setCustomView(moreView);
        // These tags serve both as keys for last-update times and as the aliases matched by
        // unread-count messages; the today and more tabs have none.
        tab2.setTag("magazine_jewel");
        tab3.setTag("brands_jewel");
        tab4.setTag("video_jewel");

        mTab.addTab(tab1);
        mTab.addTab(tab2);
        mTab.addTab(tab3);
        mTab.addTab(tab4);
        mTab.addTab(tab5);
        // When Presenter.isJewelApp() is false, dividers are drawn between the tabs in the strip
        // that is the TabLayout's first child.
        if (!Presenter.isJewelApp()) {
            LinearLayout linearLayout = (LinearLayout) mTab.getChildAt(0);
            linearLayout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
            linearLayout.setDividerDrawable(ContextCompat.getDrawable(this, R.drawable.tab_divider));
        }
        // Selected before the listener is attached, so the first selection records no time and
        // sends no analytics event.
        if (mTab.getTabAt(0) != null) {
            mTab.getTabAt(0).select();
        }
        mTab.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int p = tab.getPosition();
                // false switches pages without the scroll animation.
                mViewpager.setCurrentItem(p, false);

                // Opening a tab clears its unread badge; a later MessageUnReadNums adds a new one.
                FrameLayout frameLayout = (FrameLayout) tab.getCustomView();
                if (frameLayout != null) {
                    View badge = frameLayout.findViewWithTag("badge");
                    if (badge != null) {
                        frameLayout.removeView(badge);
                    }
                }
                // Only tagged tabs store a timestamp. For example, selecting the magazine tab
                // writes the current time in milliseconds under magazine_jewel.
                if (tab.getTag() != null) {
                    SharedPreferencesHelper.getDataLastUpdatePreference(MainActivity.this).edit().putLong(String.valueOf(tab.getTag()), System.currentTimeMillis()).apply();
                }
                AnalyticsHelper.sendEvent(getClass().getName(), "Sections", "ClickTab", String.valueOf(p));
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                int p = tab.getPosition();
                // Reselecting scrolls back to the top only when that page is a
                // BaseDataListFragment; other pages ignore it.
                if (fragments.get(p) instanceof BaseDataListFragment) {
                    BaseDataListFragment fragment = (BaseDataListFragment) fragments.get(p);
                    if (fragment != null) {
                        fragment.scrollToTop();
                    }
                }
            }
        });

    }

    private void initView() {
        // The token is copied into AppApplication only for a signed-in user; otherwise USER_TOKEN
        // keeps whatever value it already had.
        CSUserEntity user = CSCloudPresenter.getSignedInUser(this);
        if (user != null) {
            AppApplication.USER_TOKEN = CSCloudPresenter.getCachedUserToken(this);
        }
        this.fragments = new ArrayList<>();
        // The order must match the tabs: today, magazine (FeatureFragment), brands (WikiFragment),
        // video (FeatureFragment for video_jewel), then more.
        this.fragments.add(TodayFragment.newInstance());
        this.fragments.add(FeatureFragment.newInstance());
        this.fragments.add(WikiFragment.newInstance());
        this.fragments.add(FeatureFragment.newInstance("video_jewel"));
        // The more page gets the signed-in user, or null when nobody is signed in.
        this.fragments.add(MoreFragment.newInstance(user));

        pagerAdapter = new MainViewPagerAdapter(getSupportFragmentManager(), this.fragments);

        mViewpager.setAdapter(pagerAdapter);

        initTabs();
        if (user != null) {
            String avatarUrl = user.getAvatar();
            showUserAvatar(avatarUrl);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        EventBus.getDefault().register(this);

        ButterKnife.bind(this);
        introController = new IntroController(this, new CustomIntroListener(this));
        // Gets the window's decor view as its container and a white background colour.
        introController.showIntro((ViewGroup) this.getWindow().getDecorView(), true, getResources().getColor(com.calvotro.clover_app.R.color.bg_white));
        // Fetches the intro (and its media) that the next start shows.
        NetController.getInstance(this).requestIntroInfo();
        initView();
        // onMessageUpdate handles any CSMessageUpdateInfo posted on the bus.
        NetController.getInstance(this).requestUpdateInfo(false);
        Presenter.checkAllDatas(this);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Destroying the main screen also empties Fresco's memory caches, the list data cache and
        // the WebView pool.
        Fresco.getImagePipeline().clearMemoryCaches();
        ListDataRepository.getInstance(this).clearAllCache();
        WebViewPool.clearPool();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MessageUnReadNums message) {

        // Only the three tagged aliases map to a tab; any other alias leaves tab null and nothing
        // changes.
        String alias = message.getAlias();
        TabLayout.Tab tab = null;
        switch (alias) {
            case "magazine_jewel":
                tab = mTab.getTabAt(1);
                break;
            case "brands_jewel":
                tab = mTab.getTabAt(2);
                break;
            case "video_jewel":
                tab = mTab.getTabAt(3);
                break;
        }

        FrameLayout.LayoutParams badgeLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        badgeLp.gravity = Gravity.RIGHT;

        if (tab != null) {
            FrameLayout frameLayout = (FrameLayout) tab.getCustomView();
            if (frameLayout != null) {
                TextView textView = (TextView) frameLayout.findViewWithTag("badge");
                // A badge already on the tab is reused, so repeated counts update its text instead
                // of stacking views.
                if (textView == null) {
                    textView = new TextView(this);
                    textView.setBackgroundResource(R.drawable.tab_badge_bg);
                    textView.setTag("badge");
                    textView.setGravity(Gravity.CENTER);
                    textView.setTextSize(11);
                    textView.setTextColor(Color.WHITE);
                }
                // The badge shows the raw count and is pinned to the right edge of the tab's
                // frame.
                textView.setText(String.valueOf(message.getUnReadedNum()));
                // an existing badge is already attached; only a new one is added
                if (textView.getParent() == null) {
                    frameLayout.addView(textView, badgeLp);
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageUpdate(CSMessageUpdateInfo message) {
        // Passes this package name and localized strings for the cancel, ignore, already-latest
        // and failure cases.
        UpdateCheckController.dealWithUpdateInfoMessage(this, message, "com.calvotro.jewel", getString(R.string.cancel), getString(R.string.update_ignore),
                getString(R.string.update_already_latest), getString(R.string.update_failed));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume asks CloudPresenter to refresh a signed-in user; nothing is requested while
        // signed out.
        CSUserEntity userEntity = CSCloudPresenter.getSignedInUser(this);
        if (userEntity != null) {
            CloudPresenter.refreshUser(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Every stop posts MessageClearRefreshState on the default bus for any subscribers.
        EventBus.getDefault().post(new MessageClearRefreshState());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CSMessageUserSignOut messageUserSignOut) {
        // Sign-out restores the plain more icon on the fifth tab.
        resetUserAvatar();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CSMessageUserRefresh messageUserRefresh) {
        CSUserEntity userEntity = messageUserRefresh.getUserEntity();
        // A refresh without a user entity leaves the current avatar in place.
        if (userEntity != null) {
            showUserAvatar(userEntity.getAvatar());
        }
    }
}
