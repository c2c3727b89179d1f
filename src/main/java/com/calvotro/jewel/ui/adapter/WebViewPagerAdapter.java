/*
 * Supplies the pages of a ViewPager, one per ListDataModel entry. Each page is a vertical layout
 * holding an optional video block, a wrapper with a pooled WebView that renders the entry as HTML,
 * and a footer with favorite and share buttons. instantiateItem builds a page, or reuses one found
 * by an id equal to its position, then takes a WebView from WebViewPool and may add a header image
 * or an album strip inside it. It fills the WebView through setWebViewData, which merges asset
 * HTML and CSS templates with the entry's fields. Web views are tracked in webViews and go back to
 * the pool on destroyItem or restoreAllCacheWebView. The static getWebView builds a configured
 * ObservableWebView that collects image links after each page load.
 */
package com.calvotro.jewel.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.calvotro.clover_app.CSVideoView;
import com.calvotro.clover_common.ViewHelper;
import com.calvotro.jewel.R;
import com.calvotro.jewel.config.CommonFieldBase;
import com.calvotro.jewel.models.ListDataModel;
import com.calvotro.jewel.presenter.CloudPresenter;
import com.calvotro.jewel.presenter.Presenter;
import com.calvotro.jewel.ui.activity.BaseActivity;
import com.calvotro.jewel.ui.utils.LogHelper;
import com.calvotro.jewel.ui.utils.SharedPreferencesHelper;
import com.calvotro.jewel.ui.utils.WebViewPool;
import com.calvotro.jewel.ui.views.CustomViewPager;
import com.calvotro.jewel.ui.views.DefaultImageView;
import com.calvotro.jewel.ui.views.ImageJavascriptInterface;
import com.calvotro.jewel.ui.views.MyWebViewClient;
import com.calvotro.jewel.ui.views.ObservableWebView;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class WebViewPagerAdapter extends PagerAdapter {

    /**
     * Entries shown as pages; page N renders dataList.get(N), and getCount returns 0 while this is
     * null.
     */
    List<ListDataModel> dataList;
    /**
     * Set through setViewPager. Full-screen video turns its paging off and closing turns it back
     * on; stopCurrentVideo needs it to be non-null.
     */
    CustomViewPager viewPager;
    Context context;
    /**
     * Position chosen by setCurrent; getItemPosition compares it with each page's Integer tag.
     */
    int currentPosition;
    /**
     * Web views currently checked out of WebViewPool and attached to pages, so
     * restoreAllCacheWebView can return all of them at once.
     */
    List<WebView> webViews = new ArrayList<>();
    /**
     * Set by setCurrent and cleared by the first instantiateItem call that finds an existing page.
     * While it is true, destroyItem keeps the page's web view out of the pool.
     */
    boolean needsRefresh = false;
    /**
     * Compared against the "*_jewel" cases to choose the header inside the web view, and passed as
     * the page name to the favorite and share actions.
     */
    String pageType;

    /**
     * Neither the ViewPager nor the current position is set here; callers chain setViewPager and
     * setCurrent when they need them.
     */
    public WebViewPagerAdapter(Context context, List<ListDataModel> dataList, String from) {
        this.dataList = dataList;
        this.context = context;
        this.pageType = from;
    }

    /**
     * The page LinearLayout returned by instantiateItem is both the view and the key object, so
     * identity comparison is enough.
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * The page layout is never removed from the container here. Only its web view is detached from
     * tracking and returned to the pool, and the layout stays findable by its id for later reuse.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // During a refresh the same page is re-instantiated right away and keeps its web view, so
        // handing it to the pool here would leave the page showing a recycled view.
        if (!needsRefresh) {
            LinearLayout pageLayout = container.findViewById(position);
            WebView webView = pageLayout.findViewWithTag("web");
            webViews.remove(webView);
            WebViewPool.restoreWebView(webView);
        }
    }

    /**
     * Three paths: a refresh of an existing page updates only the footer; an existing page without
     * a refresh gets a fresh pooled web view in its old wrapper; a missing page is built from
     * scratch. All three end by tagging the layout with its position.
     */
    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        LinearLayout pageLayout;
        ViewGroup footerView;
        FrameLayout videoLayout = null;
        WebView webView;
        CSVideoView player = null;
        FrameLayout webWarpper;

        // Page layouts carry their position as view id (set when built), which is how this and
        // destroyItem locate them.
        boolean exists = container.findViewById(position) != null;
        // A non-null video link decides both whether the video block is built and whether the
        // cover and player are reset below.
        final boolean hasVideo = dataList.get(position).getLink_video() != null;

        // The refresh path returns early. The loaded web view and video are left untouched and
        // only the favorite count and icon are redrawn from the new entry.
        if (needsRefresh && exists) {
            needsRefresh = false;

            pageLayout = container.findViewById(position);
            footerView = pageLayout.findViewWithTag("footer");
            setfooterViewData(context, footerView, dataList.get(position), pageType);
            // The Integer tag is what getItemPosition casts and compares against currentPosition.
            pageLayout.setTag(position);

            return pageLayout;
        } else {
            LogHelper.stamp("start show web");
            // A new pooled web view is taken even for an existing page; the wrapper's old children
            // are cleared before it is attached below.
            webView = WebViewPool.getWebView(context);
            webView.setTag("web");
            webViews.add(webView);

            // Children are found by the tags given when the page was first built; "video" and
            // "cover" exist only if that page was built with a video link.
            if (exists) {
                pageLayout = container.findViewById(position);
                player = pageLayout.findViewWithTag("video");
                videoLayout = pageLayout.findViewWithTag("cover");
                footerView = pageLayout.findViewWithTag("footer");
                webWarpper = pageLayout.findViewWithTag("webWarpper");


            } else {
                pageLayout = new LinearLayout(context);
                pageLayout.setOrientation(LinearLayout.VERTICAL);
                // The view id equals the adapter position, e.g. page 3 gets id 3, so
                // container.findViewById(3) finds it again.
                pageLayout.setId(position);
                final FrameLayout view = new FrameLayout(context);
                view.setBackgroundColor(context.getResources().getColor(R.color.black_70));
                LinearLayout.LayoutParams framelayoutParams;
                if (hasVideo) {
                    player = new CSVideoView(context);
                    player.setTag("video");
                    framelayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // The video frame is 60% of screen width tall, e.g. 1080 px wide gives 648 px.
                    framelayoutParams.height = (int) (ViewHelper.getScreenWidth(context) * 0.6);

                    LinearLayout.LayoutParams videoCenter = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    videoCenter.gravity = Gravity.CENTER;

                    final CSVideoView finalPlayer = player;
                    final LinearLayout.LayoutParams finalFramelayoutParams = framelayoutParams;
                    // Full screen stretches the video frame to fill the page and hides the page's
                    // children at indexes 1 and 2, the web wrapper and footer, since the frame is
                    // added first. Closing restores the saved frame params and shows them again.
                    player.setOnButtonClickListener(new CSVideoView.OnButtonClickListener() {

                        @Override
                        public void onFullScreen() {
                            CSVideoView.hideSystemUI((Activity) context);
                            ((BaseActivity) context).getSupportActionBar().hide();
                            finalPlayer.setLayoutType(CSVideoView.CSLayoutType.FULL_VERTICAL);
                            finalPlayer.setPadding(0, 0, 0, ViewHelper.getNavigationBarHeight(context));
                            DisplayMetrics dm = new DisplayMetrics();
                            WindowManager wm = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
                            wm.getDefaultDisplay().getMetrics(dm);
                            LinearLayout.LayoutParams paras;
                            paras = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                            view.setLayoutParams(paras);

                            ((ViewGroup) view.getParent()).getChildAt(1).setVisibility(View.GONE);
                            ((ViewGroup) view.getParent()).getChildAt(2).setVisibility(View.GONE);

                            // Paging is disabled so a swipe on the full-screen player does not
                            // change pages.
                            if (viewPager != null) {
                                viewPager.setPagingEnabled(false);
                            }
                        }

                        @Override
                        public void onCloseClick() {
                            CSVideoView.showSystemUI((Activity) context);
                            ((BaseActivity) context).getSupportActionBar().show();
                            // finalFramelayoutParams holds the original 60%-of-width height, so
                            // the frame returns to its inline size.
                            view.setLayoutParams(finalFramelayoutParams);
                            ((ViewGroup) view.getParent()).getChildAt(1).setVisibility(View.VISIBLE);
                            ((ViewGroup) view.getParent()).getChildAt(2).setVisibility(View.VISIBLE);
                            finalPlayer.setLayoutType(CSVideoView.CSLayoutType.PART);
                            finalPlayer.setPadding(0, 0, 0, 0);

                            if (viewPager != null) {
                                viewPager.setPagingEnabled(true);
                            }
                        }
                    });

                    // The player fills the frame and the cover layout is added after it, so the
                    // cover stacks on top until tapped.
                    view.setLayoutParams(framelayoutParams);
                    player.setLayoutParams(videoCenter);

                    videoLayout = new FrameLayout(context);
                    DefaultImageView coverImage = new DefaultImageView(context);
                    coverImage.setTag("image");
                    ImageView playButton = new ImageView(context);
                    playButton.setImageResource(R.drawable.ic_play_circle_outline_white_72dp);

                    // Define a layout for your overlay view
                    FrameLayout.LayoutParams pbLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    pbLayoutParams.gravity = Gravity.CENTER;
                    videoLayout.addView(coverImage);
                    videoLayout.addView(playButton, pbLayoutParams);
                    videoLayout.setTag("cover");
                    view.addView(player);
                    view.addView(videoLayout);

                    pageLayout.addView(view);
                }

                // Added after the video frame and before the footer; that child order is what the
                // full-screen handlers rely on.
                webWarpper = new FrameLayout(context);
                webWarpper.setTag("webWarpper");
                if (Presenter.isJewelApp()) {
                    webWarpper.setBackgroundResource(R.drawable.bg_entry_content);
                }

                FrameLayout.LayoutParams framelayoutParams1 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // These margins are set but the params are never applied to a view.
                framelayoutParams1.leftMargin = framelayoutParams1.topMargin = ViewHelper.dp2px(16);

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.weight = 1;
                // Negative top and bottom margins of 4 dp make the wrapper overlap the video frame
                // above and the footer below by that amount.
                layoutParams.topMargin = ViewHelper.dp2px(4) * -1;
                layoutParams.bottomMargin = ViewHelper.dp2px(4) * -1;
                webWarpper.setLayoutParams(layoutParams);

                pageLayout.addView(webWarpper);

                // The footer has a fixed height of 42 dp, while the wrapper's weight of 1 gives it
                // all remaining height.
                footerView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.layout_footer_in_page_new, null);
                footerView.setTag("footer");
                pageLayout.addView(footerView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewHelper.dp2px(42)));

                // Only newly built pages are added; reused pages are already children of the
                // container.
                container.addView(pageLayout);
            }
        }

        if (webView != null) {
            // Clearing first removes any web view left from an earlier instantiation, so the
            // wrapper holds exactly one.
            webWarpper.removeAllViews();
            webWarpper.addView(webView);
            int paddingTop = 0;
            // Only outside the jewel app do the listed page types get a header inside the web
            // view. paddingTop then reserves that header's height in the HTML through
            // %entry_top_margin%.
            if (!Presenter.isJewelApp()) {
                switch (pageType) {
                    case "magazine_jewel":
                    case "feature_jewel":
                    case "column_jewel":
                    case "opinion_jewel":
                    case "news_jewel":
                    case "events_jewel":
                        String cover = dataList.get(position).getCover();
                        float aspectRatio = Presenter.getImageAspecByUrl(cover, 0);
                        // The lookup returns 0 when no ratio is known, and 1.72 is used then.
                        // Otherwise the value is inverted, e.g. 0.5 becomes 2.
                        aspectRatio = aspectRatio == 0 ? 1.72f : 1f / aspectRatio;

                        // Pooled web views may already hold a header image from earlier use, so it
                        // is reused by tag rather than added twice.
                        if ((headerImage = (DefaultImageView) webView.findViewWithTag("header")) == null) {
                            headerImage = new DefaultImageView(context);
                            headerImage.setTag("header");
                            headerImage.setBackgroundColor(Color.GRAY);

                            FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            webView.addView(headerImage, flp);
                        }
                        headerImage.setAspectRatio(aspectRatio);

                        final AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                                .setUri(cover)
                                .setOldController(headerImage.getController())
                                .build();
                        headerImage.setController(controller);

                        // The header's height in pixels is screen width over the ratio, e.g. 1080
                        // / 2 = 540 px, converted by px2dp before use as the HTML margin.
                        paddingTop = ViewHelper.px2dp(ViewHelper.getScreenWidth(context) / aspectRatio);
                        break;
                    // A horizontal RecyclerView of album images is placed inside the web view, and
                    // 92 is reserved as the top margin. With an empty or null album nothing is
                    // added and the margin stays 0.
                    case "cover_jewel":
                        List<ListDataModel> album = dataList.get(position).getAlbum();
                        if (album != null && album.size() > 0) {
                            RecyclerView rv = new RecyclerView(context);
                            rv.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
                            ImageRecyclerAdapter adapter = new ImageRecyclerAdapter(context);
                            adapter.setDataList(album);
                            rv.setAdapter(adapter);
                            webView.addView(rv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                            paddingTop = 92;

                        }
                        break;
                }
            }

            // The header or album view is set up before the HTML loads, so the margin written into
            // the template matches it.
            setWebViewData(webView, context, dataList.get(position), paddingTop);
        }
        // Runs for every non-refresh path, so reused pages also pick up the current entry's
        // favorite state.
        setfooterViewData(context, footerView, dataList.get(position), pageType);

        if (hasVideo) {
            String cover = dataList.get(position).getCover();
            // Unlike the header, this ratio defaults to 1.5 and is applied as returned, without
            // inversion.
            float aspectRatio = Presenter.getImageAspecByUrl(cover, 1.5f);
            final AbstractDraweeController controller;


            DefaultImageView coverImage = videoLayout.findViewWithTag("image");
            coverImage.setAspectRatio(aspectRatio);

            controller = Fresco.newDraweeControllerBuilder()
                    .setUri(cover)
                    .setTapToRetryEnabled(true)
                    .setOldController(coverImage.getController())
                    .build();

            final CSVideoView finalPlayer1 = player;
            final FrameLayout finalVideoLayout = videoLayout;

            // Each instantiation resets the page to show the cover with its play button and hide
            // the player, even if the page was playing before.
            player.setVisibility(View.GONE);
            videoLayout.setVisibility(View.VISIBLE);

            coverImage.setController(controller);

            // Tapping the cover shows the player, starts the video inline (PART layout) and hides
            // the cover.
            videoLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finalPlayer1.setVisibility(View.VISIBLE);
                    finalPlayer1.showVideo(CSVideoView.CSLayoutType.PART, dataList.get(position).getLink_video(), false);
                    finalVideoLayout.setVisibility(View.GONE);
                }
            });
        }
        // The tag also allows getItemPosition to mark this page for recreation after setCurrent.
        pageLayout.setTag(position);
        return pageLayout;
    }

    /**
     * Only replaces the list reference; the ViewPager is not notified here.
     */
    public WebViewPagerAdapter setDataList(List<ListDataModel> dataList) {
        this.dataList = dataList;
        return this;
    }

    public int getCurrent() {
        return currentPosition;
    }

    /**
     * Besides storing the position, this arms needsRefresh. The next getItemPosition call for that
     * page returns POSITION_NONE, and the following instantiateItem for an existing page then
     * refreshes only its footer.
     */
    public WebViewPagerAdapter setCurrent(int current) {
        this.currentPosition = current;
        needsRefresh = true;
        return this;
    }

    @Override
    public int getCount() {
        return dataList != null ? dataList.size() : 0;
    }

    @Override
    public int getItemPosition(Object object) {
        // The tag must be the Integer set in instantiateItem. Pages other than the current one, or
        // any page when no refresh is pending, keep the default from the superclass.
        if (this.currentPosition == (Integer) ((View)object).getTag() && needsRefresh) {
            return POSITION_NONE;
        }

        return super.getItemPosition(object);
    }

    public WebViewPagerAdapter setViewPager(CustomViewPager viewPager) {
        this.viewPager = viewPager;
        return this;
    }

    /**
     * Hands every tracked web view back to the pool and forgets them; pages still showing them are
     * not rebuilt.
     */
    public void restoreAllCacheWebView() {
        WebViewPool.restoreWebViewList(webViews);
        webViews.clear();
    }

    /**
     * Builds a standalone web view with JavaScript, DOM storage, file access and app cache
     * enabled. An "imagelistener" bridge receives image links, and the client hides progressBar
     * when a page finishes.
     */
    public static WebView getWebView(Context context, final TextView titleTextView, final View progressBar) {
        ObservableWebView webView = new ObservableWebView(context);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setWebChromeClient(new WebChromeClient());

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAppCacheEnabled(true);
        settings.setUseWideViewPort(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        final ImageJavascriptInterface jsInterface = new ImageJavascriptInterface(context, webView);
        webView.addJavascriptInterface(jsInterface, "imagelistener");
        // The touch handling decides whether a tap may open an image. A touch that starts while
        // the view is scrolling, or lasts over 200 ms from down to up, sets notShow on the bridge.
        webView.setOnTouchListener(new View.OnTouchListener() {
            long start;


            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        start = System.currentTimeMillis();
                        if (webView.isScrolling()) {
                            jsInterface.setNotShow(true);
                        } else {
                            jsInterface.setNotShow(false);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        long offset = System.currentTimeMillis() - start;
                        if (offset > 200) {
                            jsInterface.setNotShow(true);
                        }
                        LogHelper.stamp("Offset: " + offset);
                        break;
                }
                // Returning false leaves the event to the web view, so scrolling and link taps
                // still work.
                return false;
            }
        });
        MyWebViewClient webViewClient = new MyWebViewClient(context, titleTextView, webView, jsInterface);
        webViewClient.setOnPageFinishedListener(new MyWebViewClient.OnPageFinishedListener() {
            @Override
            public void onPageFinish(WebView view, String url) {
                // Scans every anchor on the page and passes each href containing .jpg, .jpeg, .gif
                // or .png to the bridge. The bridge's list is cleared first so links from the
                // previous page are not kept.
                view.loadUrl("javascript:(function(){"
                        + "var objs = document.getElementsByTagName(\"a\");  "
                        + "var allowURLs = ['.jpg', '.jpeg','.gif','.png'];"
                        + "window.imagelistener.clearImages();"
                        + "  for(var i=0;i<objs.length;i++)  { "
                        + "var aLink = objs[i];"
                        + "  for (var j = 0; j < allowURLs.length; j++) {"
                        + "   var verifyURL = allowURLs[j];"
                        + "   if (aLink.href.indexOf(verifyURL) != -1) {"
                        + "    window.imagelistener.addImage(aLink.href);"
                        + "     } }}})()");
                // Passes the system's scaled touch slop to the page's initTouchSlop function,
                // which must be defined by the loaded page.
                view.loadUrl("javascript:initTouchSlop('" + ViewConfiguration.get(context).getScaledTouchSlop() + "')");
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
        webView.setWebViewClient(webViewClient);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.weight = 1;
        webView.setLayoutParams(layoutParams);
        return webView;
    }


    /**
     * Instance field reused by instantiateItem as a scratch variable for the header image found or
     * created in the current web view.
     */
    DefaultImageView headerImage;

    /**
     * Loads the entry as HTML built from asset templates; nothing happens for a null entry. Type 7
     * uses the brand template, an extra stylesheet and summary and thumbnail fields; other types
     * get source, date, author and font size.
     */
    public static void setWebViewData(WebView webView, Context context, final ListDataModel data, int paddingTop) {
        if (data != null) {
            StringBuilder stylesMe = null;
            String html = null;
            try {
                String fileName = "entry.html";
                // The template name and the extra stylesheet below both depend on type 7, so the
                // two always match.
                if (data.getType() == 7) {
                    fileName = "entryBrand.html";
                }
                InputStream inputStream = context.getAssets().open(fileName);
                // Each asset is read whole into a buffer sized from available(), then decoded with
                // the platform default charset.
                byte[] buffer = new byte[inputStream.available()];
                inputStream.read(buffer);
                inputStream.close();
                html = new String(buffer);

            } catch (IOException e) {
            }

            // If any stylesheet fails to open, all styles are dropped together, so the template
            // never receives a partial set.
            try {
                stylesMe = new StringBuilder();


                InputStream is = context.getAssets().open("main.css");

                byte[] buffer = new byte[is.available()];
                is.read(buffer);
                is.close();
                stylesMe.append(new String(buffer));

                is = context.getAssets().open("slider.css");
                buffer = new byte[is.available()];
                is.read(buffer);
                is.close();
                stylesMe.append(new String(buffer));

                is = context.getAssets().open("entry.css");
                buffer = new byte[is.available()];
                is.read(buffer);
                is.close();
                stylesMe.append(new String(buffer));

                if (data.getType() == 7) {
                    is = context.getAssets().open("entryBrand.css");
                    buffer = new byte[is.available()];
                    is.read(buffer);
                    is.close();
                    stylesMe.append(new String(buffer));
                }
            } catch (IOException e) {
                // Styles are only applied when every stylesheet could be read
                stylesMe = null;
            }

            // If the template could not be read, html stays null and all substitutions are
            // skipped.
            if (html != null) {
                if (stylesMe != null) {
                    // When styles are missing, %added_styles% is left in the HTML as-is.
                    // String.replace substitutes every occurrence of each placeholder.
                    html = html.replace("%added_styles%", stylesMe.toString());
                }

                html = html.replace("%title%", data.getTitle() != null ? TextUtils.htmlEncode(data.getTitle()) : "");

                // Content is inserted as raw markup, while title, summary, thumbnail, source, date
                // and author are HTML-encoded first; null fields become empty strings.
                html = html.replace("%content%", data.getContent() != null ? data.getContent() : "");

                if (data.getType() == 7) {
                    html = html.replace("%summary%", data.getSummary() != null ? TextUtils.htmlEncode(data.getSummary()) : "");
                    html = html.replace("%thumb%", data.getCover_landscape() != null ? TextUtils.htmlEncode(data.getCover_landscape()) : "");
                } else {
                    html = html.replace("%font_size%", "font_size_3");

                    if (!Presenter.isJewelApp()) {
                        html = html.replace("%entry_app_id%", "watch");
                    }
                    html = html.replace("%source%", data.getSource() != null ? TextUtils.htmlEncode(data.getSource()) : "");
                    html = html.replace("%pubdate%", data.getPubdate() != null ? TextUtils.htmlEncode(data.getPubdate()) : "");
                    html = html.replace("%author%", data.getAuthor() != null ? TextUtils.htmlEncode(data.getAuthor()) : "");
                }

                // The margin is written in px units, using the value passed in (0 when no header
                // or album was added).
                html = html.replace("%entry_top_margin%", paddingTop + "px");
            }

            // The text zoom comes from the stored news text-size setting, so each load reflects
            // the current preference.
            webView.getSettings().setTextZoom(Presenter.getNewsTextZoomByCode(SharedPreferencesHelper.getNewsTextSize(context)));

            // A null base URL means the page loads without an origin; relative references resolve
            // against nothing.
            webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        }
    }

    /**
     * Binds one entry to a footer: favorite count, label, icon and click handlers. A null footer
     * is ignored, but the fav and share layouts must exist inside it.
     */
    public static void setfooterViewData(final Context context, ViewGroup footer, final ListDataModel data, final String pageName) {
        if (footer != null) {
            ViewGroup favLayout = footer.findViewById(R.id.fav_layout);
            ViewGroup shareLayout = footer.findViewById(R.id.share_btn_layout);
            TextView favNumTextView = favLayout.findViewById(R.id.fav_number_text_view);
            TextView favTextView = favLayout.findViewById(R.id.fav_text_view);
            ImageView favIconView = favLayout.findViewById(R.id.fav_image_view);

            // The label is set only when a count exists; otherwise it keeps whatever text it had
            // before.
            favNumTextView.setText(data.getFavNum());
            if (data.getFavNum() != null && data.getFavNum().length() > 0) {
                favTextView.setText(context.getString(R.string.info_type_favorite));
            }
            favIconView.setImageDrawable(data.isLiked() ? context.getResources().getDrawable(R.drawable.ic_new_jewel_like_2) : context.getResources().getDrawable(R.drawable.ic_new_jewel_like_1));

            favLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The button is disabled for 500 ms after a click, so rapid taps send no
                    // duplicate requests.
                    v.setEnabled(false);
                    // Sends the opposite of the current liked flag. The icon here is not changed;
                    // it is redrawn on the next call of this method.
                    CloudPresenter.updateUserFavInfos(context, pageName, CommonFieldBase.getCloudToken(data.getType(), data.getCloud_guid()), !data.isLiked());
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            v.setEnabled(true);
                        }
                    }, 500);
                }
            });

            shareLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Presenter.shareEntry(context, data, pageName);
                }
            });
        }
    }


    /**
     * Stops video on the focused page only: its player is destroyed and its cover shown again. A
     * page without video tags is left alone, and setViewPager must have been called first.
     */
    public void stopCurrentVideo() {
        // The focused child is a page layout; with nothing focused no video is stopped.
        View view = viewPager.getFocusedChild();

        if (view != null) {
            CSVideoView playView = view.findViewWithTag("video");
            View coverView = view.findViewWithTag("cover");

            if (playView != null) {
                playView.destory();
            }

            if (coverView != null) {
                coverView.setVisibility(View.VISIBLE);
            }
        }
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    public List<ListDataModel> getDataList() {
        return dataList;
    }
}
