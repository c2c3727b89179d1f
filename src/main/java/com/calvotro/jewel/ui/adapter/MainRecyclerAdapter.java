/*
 * Binds a list of ListDataModel entries to a RecyclerView, choosing a layout from the alias (the
 * list's category string) and each item's view type, and acts as the sticky-header source for
 * HeaderItemDecoration by treating pinned items as headers. The constructor adds a scroll listener
 * that, when the last item has type 888 and the final position is laid out, calls the load-more
 * listener once and sets loadingMore until setLoaded clears it. onCreateViewHolder inflates one of
 * several layouts and sets up the cover image's Fresco hierarchy. onBindViewHolder fills only the
 * views that layout actually contains. Taps open WebViewActivity, DataListActivity or
 * RelatedActivity depending on alias, and banner rows share one Handler that shutDownBannerHandler
 * clears. The list given to setDataList is stored and read directly, so the caller must set it
 * before binding and notify the adapter after changing it.
 */
package com.calvotro.jewel.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.collection.SparseArrayCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.calvotro.clover_common.ViewHelper;
import com.calvotro.jewel.R;
import com.calvotro.jewel.config.CommonFieldBase;
import com.calvotro.jewel.models.ListDataModel;
import com.calvotro.jewel.net.NetController;
import com.calvotro.jewel.presenter.CloudPresenter;
import com.calvotro.jewel.presenter.Presenter;
import com.calvotro.jewel.ui.activity.DataListActivity;
import com.calvotro.jewel.ui.activity.RelatedActivity;
import com.calvotro.jewel.ui.activity.WebViewActivity;
import com.calvotro.jewel.ui.views.BannerLayout;
import com.calvotro.jewel.ui.views.DefaultImageView;
import com.calvotro.jewel.ui.views.HeaderItemDecoration;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MainRecyclerAdapter extends RecyclerView.Adapter implements HeaderItemDecoration.StickyHeaderInterface {
    /**
     * One holder type serves every layout the adapter inflates, so any field whose id is absent
     * from the inflated layout stays null, and onBindViewHolder checks each one before use.
     */
    public static class ListViewHolder extends RecyclerView.ViewHolder {

        public TextView titleText;
        public TextView summaryText;
        public TextView likeButton;
        public TextView pubdateText;
        public TextView sourceText;
        public ViewGroup favoriteContainer;
        public TextView favoriteCount;
        public TextView shareButton;
        public TextView dayText;
        public TextView monthText;
        public ViewGroup bannerContainer;

        // 官網
        public TextView websiteButton;
        public DefaultImageView coverImage;

        public ListViewHolder(View itemView) {
            super(itemView);
            if (itemView == null) {
                return;
            }
            compatInit();
        }

        /**
         * Looks up every known id at once; findViewById returns null for ids the layout lacks,
         * which is how the adapter handles its differing layouts.
         */
        private void compatInit() {
            titleText = itemView.findViewById(R.id.text_view_title);
            summaryText = itemView.findViewById(R.id.text_view_summary);
            pubdateText = itemView.findViewById(R.id.text_view_pubdate);
            sourceText = itemView.findViewById(R.id.text_view_source);
            likeButton = itemView.findViewById(R.id.text_view_like);
            favoriteContainer = itemView.findViewById(R.id.favorite_container);
            favoriteCount = itemView.findViewById(R.id.text_view_favorite_count);
            shareButton = itemView.findViewById(R.id.text_view_share);
            dayText = itemView.findViewById(R.id.text_view_day);
            monthText = itemView.findViewById(R.id.text_view_month);
            websiteButton = itemView.findViewById(R.id.text_view_url);
            bannerContainer = itemView.findViewById(R.id.banner_container);
            coverImage = itemView.findViewById(R.id.image_view_cover);
        }
    }

    /**
     * Receives the cloud_guid of the last entry in dataList, which is the type 888 item that
     * triggered the load.
     */
    public interface OnLoadMoreListener {
        void onLoadMore(int cloudGuid);
    }

    private String alias;
    private Context context;
    private List<ListDataModel> dataList;
    /**
     * Keeps the scroll listener from firing onLoadMore again while scroll events keep arriving; it
     * is set when a load starts and cleared only by setLoaded.
     */
    private boolean loadingMore;
    private OnLoadMoreListener loadMoreListener;
    /**
     * Created lazily on the first banner bind and then shared by every BannerLayout this adapter
     * starts.
     */
    private Handler bannerHandler;
    private boolean miniStyle;
    private SparseArrayCompat<View> headerViews = new SparseArrayCompat<>();
    private SparseArrayCompat<View> footerViews = new SparseArrayCompat<>();

    public MainRecyclerAdapter(Context context, String alias, RecyclerView recyclerView) {
        this.context = context;
        this.alias = alias;

        // Without a RecyclerView no scroll listener is added, so load-more never triggers from
        // this adapter.
        if (recyclerView != null) {
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    if (dataList != null && dataList.size() != 0) {
                        ListDataModel last_data = dataList.get(dataList.size() - 1);
                        // Load-more is only armed when the final entry has type 888; any other
                        // last item means there is nothing more to request.
                        if (last_data.getType() != 888) {
                            return;
                        }

                        int cloudGuid = last_data.getCloud_guid();
                        int totalItemCount = getItemCount();
                        // Takes the layout position of the last attached child and adds one, so
                        // the result equals the item count exactly when the final row is laid out;
                        // for example, with 20 items and the last child at position 19 it gives
                        // 20, which matches getItemCount.
                        int lastVisibleItem = recyclerView.getChildLayoutPosition(recyclerView.getChildAt(recyclerView.getChildCount() - 1)) + 1;

                        // loadingMore is set even when no listener is registered, so later scrolls
                        // stay quiet until setLoaded is called.
                        if (!loadingMore && (lastVisibleItem == totalItemCount)) {
                            if (loadMoreListener != null) {
                                loadMoreListener.onLoadMore(cloudGuid);
                            }
                            loadingMore = true;
                        }
                    }
                }
            });
        }
    }

    @Override
    public void bindHeaderData(View header, int headerPosition) {
        TextView title_text = header.findViewById(R.id.text_view_title);
        if (title_text != null) {
            title_text.setText(dataList.get(headerPosition).getTitle());
        }
    }

    public String getAlias() {
        return alias;
    }

    public Context getContext() {
        return context;
    }

    public List<ListDataModel> getDataList() {
        return dataList;
    }

    @Override
    public int getHeaderPositionForItem(int itemPosition) {
        int headerPosition = -1;
        while (itemPosition >= 0) {
            if (dataList.get(itemPosition).isPinned()) {
                headerPosition = itemPosition;
                break;
            }
            itemPosition -= 1;
        }
        return headerPosition;
    }

    @Override
    public int getHeaderLayout(int headerPosition) {
        return R.layout.view_item_header;
    }

    @Override
    public int getItemCount() {
        return (dataList != null) ? dataList.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        ListDataModel data_model = dataList.get(position);
        if (888 == data_model.getType()) {
            return 100;
        }
        if (data_model.getIs_focus() == 1) {
            return 1;
        }
        if ("brands_jewel".equals(alias) && data_model.isPinned()) {
            return 2;
        }
        if ("cover_jewel".equals(alias) && data_model.getIs_banner() == 1) {
            return 1;
        }
        return 0;
    }

    public OnLoadMoreListener getOnLoadMoreListener() {
        return loadMoreListener;
    }

    @Override
    public boolean isHeader(int itemPosition) {
        return dataList != null && dataList.get(itemPosition) != null && dataList.get(itemPosition).isPinned();
    }

    public boolean isMiniStyle() {
        return miniStyle;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        ListViewHolder dataHolder = (ListViewHolder) holder;
        // A null alias leaves the row unbound; onCreateViewHolder also returns no holder for a
        // null alias.
        if (dataHolder == null || dataList == null || alias == null) {
            return;
        }
        final ListDataModel data = dataList.get(position);
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Disables the tapped view for 500 ms, which absorbs double taps that would
                // otherwise start the destination twice.
                v.setEnabled(false);

                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        v.setEnabled(true);
                    }
                }, 500);

                // 廣告
                if (data.getIs_banner() == 1) {
                    WebViewActivity.start(context, data.getLink_website());
                    return;
                }

                // Routing depends only on alias, so every non-banner row in a list opens the same
                // kind of screen.
                switch (alias) {
                    case "LOCAL_ALIAS_SHOPS":
                    case "LOCAL_ALIAS_SEARCH": {
                        // Shops and search pass the adapter's whole list and the holder's current
                        // adapter position, not the position captured at bind time.
                        WebViewActivity.startContentList(context, dataList, alias, holder.getAdapterPosition());
                        break;
                    }
                    // wiki
                    case "wiki_focus_jewel": {
                        DataListActivity.start(context, "wiki_jewel");
                        break;
                    }
                    // 品牌館
                    case "brands_jewel": {
                        // The selected entry is looked up again in the list returned by
                        // Presenter.removeDataPinned, and that list and index are passed on. The
                        // tap is ignored when the entry is absent from that list or has type 0.
                        ListDataModel selected_entry = dataList.get(position);
                        List<ListDataModel> current_list = Presenter.removeDataPinned(dataList);
                        int refined_pos = current_list.indexOf(selected_entry);
                        if (refined_pos < 0 || selected_entry.getType() == 0) {
                            return;
                        }

                        WebViewActivity.startContentList(context, current_list, alias, refined_pos);
                        break;
                    }
                    // 其他都是直接點開 WebView
                    default: {
                        // Here only the alias and position are passed, without the list.
                        WebViewActivity.startContentList(context, alias, holder.getAdapterPosition());
                        break;
                    }
                }
            }
        };

        // Set click listener
        dataHolder.itemView.setOnClickListener(clickListener);
        // Set data to view
        if (dataHolder.coverImage != null) {
            // Passes miniStyle along, so the same entry can yield a different cover URL in the
            // mini widget style.
            String image_path = Presenter.getListDataCoverUrl(context, data, alias, miniStyle);
            if (image_path != null) {
                // A ratio of 0 is the fallback for no ratio found, in which case the view's
                // existing aspect ratio is kept.
                float aspectRatio = Presenter.getImageAspecByUrl(image_path, 0.0f);
                if (aspectRatio != 0.0f) {
                    dataHolder.coverImage.setAspectRatio(aspectRatio);
                }
            } else {
                // With no URL the background turns white, and the controller below is still built
                // with a null URI, so no image from a previously bound item remains.
                dataHolder.coverImage.setBackgroundColor(Color.WHITE);
            }

            // 使用 Fresco 顯示圖片
            AbstractDraweeController image_controller = Fresco.newDraweeControllerBuilder()
                    .setUri(image_path)
                    .setTapToRetryEnabled(true)
                    .setOldController(dataHolder.coverImage.getController())
                    .build();
            dataHolder.coverImage.setController(image_controller);
        }
        if (dataHolder.titleText != null) {
            // Html.fromHtml turns markup and entities into plain text; a null title becomes an
            // empty string.
            String title = data.getTitle() == null ? "" : Html.fromHtml(data.getTitle()).toString();
            dataHolder.titleText.setText(title);

            // Visibility is set in both branches because holders are recycled, and a hidden title
            // would otherwise carry over to the next item.
            if (data.getUi_sets() != null && data.getUi_sets().getIs_focus_title_hidden() == 1) {
                dataHolder.titleText.setVisibility(View.GONE);
            } else {
                dataHolder.titleText.setVisibility(View.VISIBLE);
            }

            // Set click listener
            dataHolder.titleText.setOnClickListener(clickListener);

            // 計算廣告數據
            if (data.getTrack_urls() != null) {
                // Each tracking URL is requested on every bind, so a row scrolled back into view
                // sends its requests again; the literal word timestamp in each URL is replaced by
                // the current time in milliseconds.
                for (String track_url : data.getTrack_urls()) {
                    String timestamp_track_url = track_url.replace("timestamp", String.valueOf(System.currentTimeMillis()));
                    NetController.getInstance(context).requestTrackUrl(timestamp_track_url);
                }
            }
        }
        if (dataHolder.summaryText != null) {
            String summary = data.getSummary() == null ? "" : android.text.Html.fromHtml(data.getSummary()).toString();
            dataHolder.summaryText.setText(summary);
            // Set click listener
            dataHolder.summaryText.setOnClickListener(clickListener);
        }
        if (dataHolder.sourceText != null) {
            // The source line is hidden when the source is null or empty.
            if (data.getSource() == null || data.getSource().equals(""))
                dataHolder.sourceText.setVisibility(View.GONE);
            else
                dataHolder.sourceText.setVisibility(View.VISIBLE);
            dataHolder.sourceText.setText(data.getSource() == null ? "" : android.text.Html.fromHtml(data.getSource()).toString());
        }
        if (dataHolder.pubdateText != null) {
            dataHolder.pubdateText.setText(data.getPubdate());
        }

        if (dataHolder.likeButton != null) {
            // Reset to visible first because a recycled holder may have been hidden by the last
            // branch below.
            dataHolder.likeButton.setVisibility(View.VISIBLE);
            // Outside cover_jewel, or for cover_jewel rows that are not view type 1, the button
            // shows the liked or unliked icon. Type 1 cover_jewel rows instead open
            // RelatedActivity when news_count is above 0, and otherwise hide the button.
            if (!("cover_jewel".equals(alias)) || (getItemViewType(position) != 1)) {
                Drawable likeDrawable;
                if (data.isLiked()) {
                    likeDrawable = context.getResources().getDrawable(R.drawable.btn_like_pressed);
                } else {
                    likeDrawable = context.getResources().getDrawable(R.drawable.btn_like);
                }
                // setCompoundDrawables draws using the drawable's bounds, so they are set to its
                // intrinsic size; with empty bounds the icon would not show.
                likeDrawable.setBounds(0, 0, likeDrawable.getIntrinsicWidth(), likeDrawable.getIntrinsicHeight());
                dataHolder.likeButton.setCompoundDrawables(likeDrawable, null, null, null);
            } else if (data.getNews_count() > 0) {
                dataHolder.likeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        RelatedActivity.start(context, data);
                    }
                });
            } else {
                dataHolder.likeButton.setVisibility(View.GONE);
            }
        }
        if (dataHolder.favoriteContainer != null) {
            dataHolder.favoriteContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    v.setEnabled(false);

                    // Requests the opposite of the current liked state, with a token built from
                    // the entry's type and cloud_guid. The view is re-enabled after 500 ms whether
                    // or not the update has finished.
                    CloudPresenter.updateUserFavInfos(context, alias, CommonFieldBase.getCloudToken(data.getType(), data.getCloud_guid()), !data.isLiked());

                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            v.setEnabled(true);
                        }
                    }, 500);
                }
            });
        }
        if (dataHolder.favoriteCount != null) {
            if (data.getFavNum() != null) {
                dataHolder.favoriteCount.setText(data.getFavNum());
                dataHolder.favoriteCount.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the count's space in the layout when there is
                // no number.
                dataHolder.favoriteCount.setVisibility(View.INVISIBLE);
            }
        }

        if (dataHolder.shareButton != null) {
            dataHolder.shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Presenter.shareEntry(context, data, alias);
                }
            });
        }

        if (dataHolder.dayText != null) {
            // day
            Calendar calendar = Calendar.getInstance();
            // The timestamp is treated as seconds and converted to milliseconds; multiplying by
            // 1000L does the arithmetic in long.
            calendar.setTimeInMillis(data.getPubdate_timestamp() * 1000L);
            // The "dd" pattern gives a two-digit day of month, for example 05.
            dataHolder.dayText.setText(DateFormat.format("dd", calendar.getTime()).toString());
        }

        if (dataHolder.websiteButton != null) {
            // 廣告 url
            if (data.getIs_banner() == 1 && data.getLink_website() != null) {
                dataHolder.websiteButton.setVisibility(View.VISIBLE);
                dataHolder.websiteButton.setClickable(true);

                // The button text is replaced only when title_website is non-empty; otherwise the
                // layout's own text remains.
                if (data.getTitle_website() != null && data.getTitle_website().length() > 0) {
                    dataHolder.websiteButton.setText(data.getTitle_website());
                }

                dataHolder.websiteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        WebViewActivity.start(context, data.getLink_website());
                    }
                });
            } else {
                // Non-banner rows, and banners without a link, hide the website button.
                dataHolder.websiteButton.setVisibility(View.GONE);
            }
        }

        if (dataHolder.monthText != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(data.getPubdate_timestamp() * 1000L);
            dataHolder.monthText.setText(Presenter.getMonthString(calendar));
        }

        if (dataHolder.bannerContainer != null) {
            // 取得封面圖尺寸
            float image_ratio = Presenter.getImageAspecByUrl(Presenter.getListDataCoverUrl(context, data, alias), 0.55f);

            // 更新 ViewPager 的尺寸
            int bannerHeight = (int) (image_ratio * ViewHelper.getScreenWidth(context));
            if (bannerHeight <= 0) {
                bannerHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            // FrameLayout params are used for the container's height on every bind.
            FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bannerHeight);
            dataHolder.bannerContainer.setLayoutParams(frameLayoutParams);

            // The banner shows this entry first, followed by the entries in its focus_group, if
            // any.
            List<ListDataModel> bannerDataList = new ArrayList<>();
            bannerDataList.add(data);
            if (data.getFocus_group() != null) {
                bannerDataList.addAll(data.getFocus_group());
            }

            // findViewById also matches the view it is called on, so this finds the container
            // itself when it carries the banner_container id.
            BannerLayout bannerLayout = dataHolder.bannerContainer.findViewById(R.id.banner_container);
            bannerLayout.setAlias(alias);
            bannerLayout.setAllDataList(dataList);
            bannerLayout.setBannerDataList(bannerDataList);
            // The banner gets the full list and this row's adapter position along with its own
            // pages.
            bannerLayout.setPositionInAll(holder.getAdapterPosition());

            // One Handler serves every banner bound by this adapter.
            if (bannerHandler == null) {
                bannerHandler = new Handler();
            }
            bannerLayout.start(bannerHandler);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (alias == null) {
            return null;
        }

        View view;

        // View type 100 gets the loading layout under any alias; its holder finds none of the data
        // views, so binding only sets its click listener.
        if (viewType == 100) {
            view = LayoutInflater.from(context).inflate(R.layout.view_loading_more, parent, false);
        } else {
            switch (alias) {
                // In brands_jewel, pinned rows (type 2) use the sticky header layout and all
                // others use the non-focus header layout.
                case "brands_jewel": {
                    if (viewType == 2) {
                        view = LayoutInflater.from(context).inflate(R.layout.view_item_header, parent, false);
                    } else {
                        view = LayoutInflater.from(context).inflate(R.layout.view_item_nofocus_header, parent, false);
                    }
                    break;
                }
                case "cover_jewel": {
                    // 頁面
                    if (!miniStyle) {
                        if (viewType == 1) {
                            view = LayoutInflater.from(context).inflate(R.layout.widget_home_page, parent, false);
                        } else {
                            view = LayoutInflater.from(context).inflate(R.layout.widget_now_page, parent, false);
                        }
                        RecyclerView.LayoutParams frameLayoutParams = new RecyclerView.LayoutParams(
                                RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT);
                        // 把整個高度往上移動 8dp
                        frameLayoutParams.topMargin = -ViewHelper.dp2px(8.0f);
                        view.setLayoutParams(frameLayoutParams);
                    }
                    // Widget mini 版
                    else {
                        // The mini style uses the plain list row, and type 1 rows hide their
                        // favourite count from creation.
                        view = LayoutInflater.from(context).inflate(R.layout.view_item_list, parent, false);
                        if (viewType == 1) {
                            View listCount = view.findViewById(R.id.text_view_favorite_count);
                            if (listCount != null) {
                                listCount.setVisibility(View.GONE);
                            }
                        }

                        RecyclerView.LayoutParams layountParams = new RecyclerView.LayoutParams(
                                RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
                        view.setLayoutParams(layountParams);
                    }
                    break;
                }
                case "wiki_focus_jewel": {
                    view = LayoutInflater.from(context).inflate(R.layout.cell_wiki_focus, parent, false);
                    view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));

                    break;
                }
                case "wiki_jewel": {
                    view = LayoutInflater.from(context).inflate(R.layout.cell_wiki_list, parent, false);
                    view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                    break;
                }
                // These aliases keep the layout params produced by inflation.
                case "LOCAL_ALIAS_SEARCH":
                case "LOCAL_ALIAS_USER_FAV_ARTICLE":
                case "LOCAL_ALIAS_USER_FAV_WIKI": {
                    view = LayoutInflater.from(context).inflate(R.layout.view_item_data, parent, false);
                    break;
                }
                default: {
                    // Other aliases use the highlight layout for type 1 and the list row
                    // otherwise; video_jewel fixes the row cover at an aspect ratio of 1.5.
                    if (viewType == 1) {
                        view = LayoutInflater.from(context).inflate(R.layout.view_highlight, parent, false);
                        view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                    } else {
                        view = LayoutInflater.from(context).inflate(R.layout.view_item_list, parent, false);
                        view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));

                        DefaultImageView cover_view = view.findViewById(R.id.image_view_cover);

                        if (alias.equals("video_jewel")) {
                            cover_view.setAspectRatio(1.5f);
                        }
                    }
                    break;
                }
            }
        }

        // Create ViewHolder
        ListViewHolder view_holder = new ListViewHolder(view);

        // Fresco 圓角
        if (view_holder.coverImage != null) {
            // The existing hierarchy is replaced by a new one built from defaults plus the
            // settings below.
            if (view_holder.coverImage.getHierarchy() != null) {
                GenericDraweeHierarchyBuilder builder =
                        new GenericDraweeHierarchyBuilder(context.getResources());

                float corner_radius = context.getResources().getDimension(R.dimen.dimen_data_icon_corner_radius);
                // Search and favourite lists scale covers CENTER_INSIDE. The listed category
                // aliases round only the top corners, in the order top-left, top-right,
                // bottom-right, bottom-left with radii r, r, 0, 0. Other aliases get no special
                // scaling or rounding.
                switch (alias) {
                    case "LOCAL_ALIAS_SEARCH":
                    case "LOCAL_ALIAS_USER_FAV_ARTICLE":
                    case "LOCAL_ALIAS_USER_FAV_WIKI": {
                        builder.setActualImageScaleType(ScalingUtils.ScaleType.CENTER_INSIDE);
                        break;
                    }

                    case "cover_jewel":
                    case "news_jewel":
                    case "opinion_jewel":
                    case "events_jewel":
                    case "feature_jewel":
                    case "column_jewel":
                    case "magazine_jewel":
                    case "video_jewel": {
                        builder.setRoundingParams(RoundingParams.fromCornersRadii(corner_radius, corner_radius, 0f, 0f));

                        break;
                    }

                    default: {
                        break;
                    }
                }

                view_holder.coverImage.setHierarchy(builder.build());
            }

            // Caps the cover's height at the screen width in pixels.
            view_holder.coverImage.setMaxHeight(ViewHelper.getScreenWidth(context));
        }

        return view_holder;
    }

    public MainRecyclerAdapter setAlias(String alias) {
        this.alias = alias;
        return this;
    }

    public MainRecyclerAdapter setContext(Context context) {
        this.context = context;
        return this;
    }

    /**
     * Stores the caller's list reference; the caller must notify the adapter after changing it or
     * replacing it.
     */
    public MainRecyclerAdapter setDataList(List<ListDataModel> dataList) {
        this.dataList = dataList;
        return this;
    }

    /**
     * Re-arms load-more once the caller has finished appending the requested page.
     */
    public void setLoaded() {
        loadingMore = false;
    }

    public MainRecyclerAdapter setMiniStyle(boolean miniStyle) {
        this.miniStyle = miniStyle;
        return this;
    }

    public MainRecyclerAdapter setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.loadMoreListener = onLoadMoreListener;
        return this;
    }

    /**
     * Removes every pending callback and message on the shared handler; the handler itself is
     * kept, so later banner binds reuse it.
     */
    public void shutDownBannerHandler() {
        if (bannerHandler != null) {
            bannerHandler.removeCallbacksAndMessages(null);
        }
    }
}
