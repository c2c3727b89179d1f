package com.calvotro.jewel.ui.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.calvotro.clover_common.ViewHelper;
import com.calvotro.jewel.R;
import com.calvotro.jewel.models.ListDataModel;
import com.calvotro.jewel.presenter.Presenter;
import com.calvotro.jewel.ui.activity.WebViewActivity;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.ScalingUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A carousel of cover images that turns to the next page every few seconds, with a dot for each
 * page. The turns run on a handler that the list shares between its banners, so clearing that
 * handler stops them all. A tap on a page opens it: an ad opens its website, an entry opens the
 * reader among the list's entries.
 */
public class BannerLayout extends FrameLayout {

    /**
     * Time each page stays before the next one turns in.
     */
    private static final long TURN_INTERVAL_MS = 4000;

    private final ViewPager viewPager;
    private final LinearLayout indicator;

    private String alias;
    private List<ListDataModel> allDataList;
    private List<ListDataModel> bannerDataList = new ArrayList<>();
    private int positionInAll = -1;
    private Handler handler;

    private final Runnable turnRunnable = new Runnable() {
        @Override
        public void run() {
            int count = bannerDataList.size();
            if (count > 1) {
                viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % count, true);
            }
            scheduleTurn();
        }
    };

    public BannerLayout(Context context) {
        this(context, null);
    }

    public BannerLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BannerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        viewPager = new ViewPager(context);
        addView(viewPager, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        indicator = new LinearLayout(context);
        indicator.setOrientation(LinearLayout.HORIZONTAL);
        LayoutParams indicatorParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        indicatorParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        indicatorParams.bottomMargin = ViewHelper.dp2px(8);
        addView(indicator, indicatorParams);

        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateIndicator(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // A page held by the finger does not turn; the count starts again on release.
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    stopTurning();
                } else if (state == ViewPager.SCROLL_STATE_IDLE) {
                    scheduleTurn();
                }
            }
        });
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    /**
     * The list the banner's row belongs to; the reader opened from a page swipes through it.
     */
    public void setAllDataList(List<ListDataModel> allDataList) {
        this.allDataList = allDataList;
    }

    /**
     * The pages, in order. The banner goes back to the first page.
     */
    public void setBannerDataList(List<ListDataModel> bannerDataList) {
        this.bannerDataList = bannerDataList != null ? bannerDataList : new ArrayList<ListDataModel>();
        viewPager.setAdapter(new BannerPagerAdapter());
        buildIndicator();
        updateIndicator(0);
    }

    /**
     * Position of the banner's row in the list set by setAllDataList.
     */
    public void setPositionInAll(int positionInAll) {
        this.positionInAll = positionInAll;
    }

    /**
     * Starts turning on the given handler, from now on. A banner with one page does not turn.
     */
    public void start(Handler handler) {
        stopTurning();
        this.handler = handler;
        scheduleTurn();
    }

    private void scheduleTurn() {
        if (handler == null) {
            return;
        }
        handler.removeCallbacks(turnRunnable);
        if (bannerDataList.size() > 1 && isAttachedToWindow()) {
            handler.postDelayed(turnRunnable, TURN_INTERVAL_MS);
        }
    }

    private void stopTurning() {
        if (handler != null) {
            handler.removeCallbacks(turnRunnable);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        scheduleTurn();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopTurning();
        super.onDetachedFromWindow();
    }

    private void buildIndicator() {
        indicator.removeAllViews();
        int count = bannerDataList.size();
        indicator.setVisibility(count > 1 ? View.VISIBLE : View.GONE);
        int size = ViewHelper.dp2px(6);
        int margin = ViewHelper.dp2px(3);
        for (int i = 0; i < count; i++) {
            View dot = new View(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.leftMargin = params.rightMargin = margin;
            indicator.addView(dot, params);
        }
    }

    private void updateIndicator(int selected) {
        int normal = ContextCompat.getColor(getContext(), R.color.jewel_ui_banner_dot);
        int current = ContextCompat.getColor(getContext(), R.color.jewel_ui_banner_dot_selected);
        for (int i = 0; i < indicator.getChildCount(); i++) {
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(i == selected ? current : normal);
            indicator.getChildAt(i).setBackground(dot);
        }
    }

    /**
     * An ad opens its website. An entry opens the reader on the banner's row of the list, with the
     * tapped page in that row's place, so the reader swipes on to the row's neighbours.
     */
    private void openPage(ListDataModel item) {
        if (item.getIs_banner() == 1 && item.getLink_website() != null) {
            WebViewActivity.start(getContext(), item.getLink_website());
            return;
        }
        if (allDataList != null && positionInAll >= 0 && positionInAll < allDataList.size()) {
            List<ListDataModel> list = new ArrayList<>(allDataList);
            list.set(positionInAll, item);
            WebViewActivity.startContentList(getContext(), list, alias, positionInAll);
        } else {
            WebViewActivity.startContent(getContext(), item, alias);
        }
    }

    private class BannerPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return bannerDataList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final ListDataModel item = bannerDataList.get(position);
            DefaultImageView imageView = new DefaultImageView(getContext());
            imageView.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
            imageView.setController(Fresco.newDraweeControllerBuilder()
                    .setUri(alias != null ? Presenter.getListDataCoverUrl(getContext(), item, alias) : item.getCover())
                    .setTapToRetryEnabled(true)
                    .setOldController(imageView.getController())
                    .build());
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    openPage(item);
                }
            });
            container.addView(imageView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
