/*
 * Shows web content in one of two modes picked from the launch intent's extras. In single mode, a
 * URL or one content model goes into a web view, with an optional video block above it. In pager
 * mode, a swipeable list of content items is rendered through WebViewPagerAdapter. The static
 * start helpers pack the extras. onCreate binds views and calls initView, which reads the extras,
 * builds the toolbar and then sets up the pager or the single page. EventBus messages refresh
 * favourites or share the current pager item, and onDestroy unregisters and releases the web view,
 * the pager's cached web views and the video player.
 */
package com.calvotro.jewel.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.calvotro.clover_app.CSVideoView;
import com.calvotro.clover_common.ViewHelper;
import com.calvotro.clover_common.WebViewHelper;
import com.calvotro.jewel.R;
import com.calvotro.jewel.data.ListDataRepository;
import com.calvotro.jewel.models.ListDataModel;
import com.calvotro.jewel.models.MessageFavData;
import com.calvotro.jewel.models.MessageShareImage;
import com.calvotro.jewel.presenter.Presenter;
import com.calvotro.jewel.ui.adapter.WebViewPagerAdapter;
import com.calvotro.jewel.ui.views.CustomViewPager;
import com.calvotro.jewel.ui.views.DefaultImageView;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WebViewActivity extends CustomSwipeBackActivity{

    @BindView(R.id.webview_toolbar)
    Toolbar mToolBar;

    @BindView(R.id.web_view_container)
    LinearLayout webViewContainer;

    @BindView(R.id.web_view_pager)
    ViewStub mStubViewPager;

    /**
     * Only assigned in single mode; stays null in pager mode, which is why onDestroy checks it.
     */
    WebView webView;
    String url;
    /**
     * Created only in URL mode by setupToolbar; otherwise null, so page titles reported by the web
     * view are ignored.
     */
    TextView titleView;
    /**
     * Optional extra request headers; when null the URL is loaded without them.
     */
    HashMap<String,String> headers;
    CustomViewPager viewPager;
    WebViewPagerAdapter pagerAdapter;
    ListDataModel model;
    /**
     * Comes from the intent when a list was passed, otherwise it is filled later from the
     * repository cache.
     */
    List<ListDataModel> dataList;
    String pageType;
    String alias;
    /**
     * page is the position the pager opens on; currentIndex is kept in step by the page-change
     * listener and is handed to the adapter when favourites change.
     */
    int page,currentIndex;

    /**
     * Intent extra keys and page-type values shared by the start helpers (writers) and initView
     * (reader).
     */
    protected static String paramContent = "PARAM_CONTENT",paramUri = "PARAM_URI",paramPageType = "PARAM_PAGE_TYPE",
            paramAlias = "PARAM_ALIAS",paramContentList = "PARAM_CONTENT_LIST", pageTypeUrl = "PAGE_TYPE_URL",
            pageTypeContent = "PAGE_TYPE_CONTENT", pageTypeContentList = "PAGE_TYPE_CONTENT_LIST",paramHeaders = "PARAM_HEADERS",
            paramPage = "PARAM_PAGE";

    /**
     * Both are non-null only while the single-mode content carries a video link; setupContent
     * resets them to null otherwise.
     */
    CSVideoView videoView;
    DefaultImageView coverImage;

    /**
     * Runs only when no list came with the intent, loading the cached list for the current alias.
     * The result may arrive after the pager is shown, so it replaces both the activity's list and
     * the adapter's list and then refreshes the pager. When no cache exists, nothing changes and
     * the adapter keeps its null list.
     */
    private void loadDataFromCache(){
        if(dataList != null) return;

        ListDataRepository.getInstance(WebViewActivity.this).getDataByCache(alias, new ListDataRepository.LoadDatasCallback() {
            @Override
            public void onDatasLoaded(List<ListDataModel> list, boolean isNetData) {
                dataList = list;
                pagerAdapter.setDataList(list);
                pagerAdapter.notifyDataSetChanged();
            }

            @Override
            public void onDataNotAvailable() {
            }
        });
    }

    /**
     * Inflates the stub, which a ViewStub allows only once, so this must run a single time per
     * activity. The adapter is built with the current (possibly null) list before the cache load,
     * so a callback always has an adapter to update. setCurrentItem comes last, after the adapter
     * and listener are attached, so the starting page is applied to a populated pager and a move
     * off page 0 reaches onPageSelected.
     */
    private void setupViewPager(){
        viewPager = (CustomViewPager)mStubViewPager.inflate();

        pagerAdapter = new WebViewPagerAdapter(WebViewActivity.this, dataList, alias);
        loadDataFromCache();

        viewPager.setAdapter(pagerAdapter);
        pagerAdapter.setViewPager(viewPager);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                currentIndex = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Playback stops as soon as a swipe starts, not when it settles.
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    // 当看不到这个页面时停止播放
                    pagerAdapter.stopCurrentVideo();
                }
            }
        });

        viewPager.setCurrentItem(page);
    }

    /**
     * Builds the single-mode layout in code: a weighted vertical container, an optional video
     * block and then a container holding the web view. It loads the URL when one was passed;
     * otherwise it renders the model through the adapter's static helper.
     */
    private void setupContent() {
        LinearLayout contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams contentLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        contentLayoutParams.weight = 1;
        contentLayout.setLayoutParams(contentLayoutParams);
        webViewContainer.addView(contentLayout);

        // The video block exists only when a model with a video link was passed; URL-only launches
        // have no model.
        boolean havavideo = model != null && model.getLink_video() != null;
        if(havavideo){         //video
            final FrameLayout videoLayout = new FrameLayout(this);
            videoLayout.setBackgroundColor(getResources().getColor(R.color.videoplayer_background));
            videoView = new CSVideoView(this);
            final LinearLayout.LayoutParams containerLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The inline player height is 60% of the screen width, e.g. a 1080 px wide screen
            // gives 648 px.
            containerLayoutParams.height = (int)(ViewHelper.getScreenWidth(this) * 0.6);
            final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            // Full screen sets the window flag, hides the action bar and sizes the block to the
            // display metrics. Close reverses this by reapplying the inline params captured above.
            videoView.setOnButtonClickListener(new CSVideoView.OnButtonClickListener() {
                @Override
                public void onFullScreen() {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

                    getSupportActionBar().hide();
                    videoView.setLayoutType(CSVideoView.CSLayoutType.FULL_VERTICAL);

                    DisplayMetrics dm = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(dm);

                    LinearLayout.LayoutParams containerLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    containerLayoutParams.width = dm.widthPixels;
                    containerLayoutParams.height = dm.heightPixels;
                    videoLayout.setLayoutParams(containerLayoutParams);

                }
                @Override
                public void onCloseClick() {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    getSupportActionBar().show();
                    videoLayout.setLayoutParams(containerLayoutParams);
                    videoView.setLayoutType(CSVideoView.CSLayoutType.PART);
                }
            });
            videoLayout.setLayoutParams(containerLayoutParams);
            videoView.setLayoutParams(layoutParams);

            // The cover is stacked on top of the player in the FrameLayout, and the player stays
            // hidden until the cover is tapped.
            coverImage = new DefaultImageView(this);
            coverImage.setTag("cover");

            videoLayout.addView(videoView);
            videoLayout.addView(coverImage);

            contentLayout.addView(videoLayout);

            String coverUrl = this.model.getCover();
            // Aspect ratio is derived from the cover URL, with 1.5 as the fallback value.
            float aspect = Presenter.getImageAspecByUrl(coverUrl, 1.5F);
            coverImage.setAspectRatio(aspect);
            AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setUri(coverUrl)
                    .setTapToRetryEnabled(true)
                    .setOldController(coverImage.getController())
                    .build();
            videoView.setVisibility(View.GONE);
            coverImage.setVisibility(View.VISIBLE);
            coverImage.setController(controller);
            // Tapping swaps visibility and starts the model's video in the inline (PART) layout.
            coverImage.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    videoView.setVisibility(View.VISIBLE);
                    coverImage.setVisibility(View.GONE);
                    videoView.showVideo(CSVideoView.CSLayoutType.PART, model.getLink_video(), false);
                }
            });
        }else{
            videoView = null;
            coverImage = null;
        }

        //webview
        LinearLayout mLinWebView = new LinearLayout(this);
        mLinWebView.setOrientation(LinearLayout.VERTICAL);
        // The same id is passed to WebViewHelper.generateWebView below.
        mLinWebView.setId(R.id.webview);
        mLinWebView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        contentLayout.addView(mLinWebView);

        //create webview
        webView = WebViewHelper.generateWebView(this, R.id.webview, null, new WebViewHelper.WebViewListener() {
            @Override
            public boolean setTitle(String title) {
                // Returns true whether or not a title view exists, so titles are simply dropped
                // outside URL mode.
                if (titleView != null) titleView.setText(title);
                return true;
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }
        });

        LinearLayout.LayoutParams webViewlayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        webViewlayoutParams.weight = 1;
        webView.setLayoutParams(webViewlayoutParams);
        mLinWebView.addView(webView);

        // A URL takes precedence over the model. startContent passes the content's website link as
        // the URL, so when that link is non-null the page is loaded from the web and the model's
        // content is not rendered, although the video block is still built.
        if(url != null) {
            //load url from outside
            if (headers == null) {
                webView.loadUrl(url);
            } else {
                webView.loadUrl(url, headers);
            }
            return;
        }

        // Reached only without a URL; the model is rendered as position 0.
        WebViewPagerAdapter.setWebViewData(webView, WebViewActivity.this, model, 0);
    }

    /**
     * In URL mode the toolbar gets an empty single-line title that the web view later fills.
     * Otherwise the title is chosen by alias, and any unlisted alias shows the logo image.
     */
    protected void setupToolbar(){
        setupActionBar();
        ImageView backImageView = (ImageView) mToolBar.findViewById(R.id.webview_back_image);
        FrameLayout pageTitleView = (FrameLayout) mToolBar.findViewById(R.id.webview_title_view);

        // custom toolbar
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        backImageView.setImageResource(R.drawable.back_mark);

        FrameLayout.LayoutParams layoutparams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutparams.gravity = Gravity.CENTER;

        if(url != null){
            this.titleView = new TextView(this);
            this.titleView.setTextSize(18.0F);
            this.titleView.setTextColor(getResources().getColor(R.color.color_text_white));
            this.titleView.setMaxLines(1);
            pageTitleView.addView(this.titleView, layoutparams);
            return;
        }

        //set title
        switch (alias){
            case "brands_jewel":
                pageTitleView.addView(Presenter.getToolbarTextView(WebViewActivity.this, "BRANDS"), layoutparams);
                break;
            case "cover_jewel":
                pageTitleView.addView(Presenter.getToolbarTextView(WebViewActivity.this, "TODAY"), layoutparams);
                break;
            case "wiki_jewel":
            case "wiki_focus_jewel":
                pageTitleView.addView(Presenter.getToolbarTextView(WebViewActivity.this, "WIKI"), layoutparams);
                break;
            case "video_jewel":
                pageTitleView.addView(Presenter.getToolbarTextView(WebViewActivity.this, "VIDEOS"), layoutparams);
                break;
            default:
                ImageView logoView = new ImageView(this);
                logoView.setBackgroundResource(R.drawable.toolbar_mark);
                pageTitleView.addView(logoView, layoutparams);
                break;
        }
    }

    /**
     * Reads every extra (page defaults to 0) with unchecked casts for the headers and the list.
     */
    private void initView(){
        Intent intent = getIntent();
        url = intent.getStringExtra(paramUri);
        model = (ListDataModel) intent.getSerializableExtra(paramContent);
        pageType = intent.getStringExtra(paramPageType);
        alias = intent.getStringExtra(paramAlias);
        page = intent.getIntExtra(paramPage, 0);
        headers = (HashMap<String, String>)intent.getSerializableExtra(paramHeaders);

        dataList = (List<ListDataModel>)intent.getSerializableExtra(paramContentList);

        // Must run before setupContent, because in URL mode the web view's title callback writes
        // to the titleView created here (content mode has none).
        setupToolbar();

        // The pager is used only for the list page type without a URL. startContentList also sets
        // the selected item's website link as the URL, so a selected item with such a link opens
        // in single mode and the list is not shown.
        if(pageTypeContentList.equals(pageType) && url == null) {  //view pager
            setupViewPager();
        }else{  //single content
            setupContent();
        }

    }

    /**
     * A null URL is a no-op. NEW_TASK is added for non-Activity contexts, because starting an
     * activity from outside an activity context requires it.
     */
    public static void start(Context context, String url) {
        if(url == null){
            return;
        }

        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(paramUri, url);
        intent.putExtra(paramPageType, pageTypeUrl);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        context.startActivity(intent);
    }

    /**
     * A null content is a no-op. The URI extra may be null, in which case the activity renders the
     * content model itself.
     */
    public static void startContent(Context context, ListDataModel content, String alias){
        if(content == null){
            return;
        }
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(paramContent, content);
        intent.putExtra(paramPageType, pageTypeContent);
        intent.putExtra(paramUri, content.getLink_website());
        intent.putExtra(paramAlias, alias);
        context.startActivity(intent);
    }

    /**
     * Same as start(context, url) but with request headers, and without the NEW_TASK handling, so
     * the context should be an Activity.
     */
    public static void start(Context context, String url, HashMap<String, String> headers) {
        if(url == null){
            return;
        }

        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(paramUri, url);
        intent.putExtra(paramHeaders, headers);
        intent.putExtra(paramPageType, pageTypeUrl);
        context.startActivity(intent);
    }

    /**
     * Requires 0 <= page < size, since page also indexes contentList below. A window of at most 10
     * items is passed: up to 5 before the page and 4 after it (subList's end is exclusive). For
     * size 20 and page 12, the window is 7..17 and the new index is 5; for page 3, it is 0..8 with
     * index 3. The copy into an ArrayList gives a standalone Serializable list to put in the
     * intent.
     */
    public static void startContentList(Context context, List<ListDataModel> contentList, String alias, int page){
        if(contentList == null || page == -1){
            return;
        }

        int size = contentList.size();
        int pr = 5;
        int startIndex = page - pr;
        int endIndex = page + pr;
        startIndex = startIndex < 0 ? 0 : startIndex;
        endIndex = endIndex > size ? size : endIndex;
        int pIndex = page - startIndex;
        List<ListDataModel> list = new ArrayList<>(contentList.subList(startIndex, endIndex));

        // drop entries without content, keeping the selected one and its position
        for(int i = 0; i < list.size(); i++){
            if(list.get(i).getContent() == null){
                if(pIndex == i){
                    continue;
                }

                if(i < pIndex){
                    pIndex -= 1;
                }
                list.remove(i--);
            }
        }

        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(paramContentList, (Serializable) list);
        intent.putExtra(paramPageType, pageTypeContentList);
        intent.putExtra(paramUri, contentList.get(page).getLink_website());
        intent.putExtra(paramAlias, alias);
        intent.putExtra(paramPage, pIndex);
        context.startActivity(intent);
    }

    /**
     * No list is passed, so the pager loads the alias's cached list. page is used unadjusted and
     * must fit that cached list.
     */
    public static void startContentList(Context context, String alias, int page){
        if(page == -1){
            return;
        }

        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(paramPageType, pageTypeContentList);
        intent.putExtra(paramAlias, alias);
        intent.putExtra(paramPage, page);
        context.startActivity(intent);
    }

    /**
     * ButterKnife.bind must precede initView, which uses the bound toolbar, container and stub.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_webview);
        EventBus.getDefault().register(this);
        ButterKnife.bind(this);

        initView();
    }

    /**
     * Removes the container's views and destroys the single-mode web view. It then lets the
     * adapter restore its cached web views and releases the video player if one was built.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        webViewContainer.removeAllViews();

        if(webView != null) {
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }

        if(pagerAdapter != null){
            pagerAdapter.restoreAllCacheWebView();
        }

        if(videoView != null){
            videoView.destory();
        }
    }

    /**
     * Applies only in pager mode and only to messages whose category equals this activity's alias.
     * The favourite is merged into the list, and the adapter is given the current page before
     * refreshing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MessageFavData data) {

        if (pagerAdapter == null || !alias.equals(data.getCategory())){
            return;
        }

        if(dataList == null){
            return;
        }

        Presenter.addFavInfos(WebViewActivity.this, dataList, data.getFavModel());

        pagerAdapter.setCurrent(currentIndex);
        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * Messages without an image URL are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MessageShareImage shareData) {
        if(shareData.getImageUrl() != null) {
            // Sharing applies only in pager mode, using the pager's current item.
            if (pageTypeContentList.equals(pageType) && url == null) {
                Presenter.shareEntry(WebViewActivity.this, dataList.get(viewPager.getCurrentItem()), alias, shareData.getImageUrl());
            }
        }
    }
}
