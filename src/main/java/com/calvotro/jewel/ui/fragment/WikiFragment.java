/*
 * Shows brand items in a two-column grid, with a header holding a four-column preview of up to
 * eight items from the "wiki_focus_jewel" category. Each loadPage loads the base page and also
 * reloads preview page 1. Favourite events for that category update the preview. Tapping the
 * header opens the "wiki_jewel" list. The toolbar's left button opens categories, the centre shows
 * "BRANDS", and the right button does nothing.
 */
package com.calvotro.jewel.ui.fragment;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.calvotro.clover_common.ViewHelper;
import com.calvotro.jewel.R;
import com.calvotro.jewel.data.ListDataRepository;
import com.calvotro.jewel.models.ListDataModel;
import com.calvotro.jewel.models.MessageFavData;
import com.calvotro.jewel.presenter.CloudPresenter;
import com.calvotro.jewel.presenter.Presenter;
import com.calvotro.jewel.ui.activity.CategoryActivity;
import com.calvotro.jewel.ui.activity.DataListActivity;
import com.calvotro.jewel.ui.adapter.MainRecyclerAdapter;
import com.calvotro.jewel.ui.views.HeaderAndFooterWrapper;
import com.calvotro.jewel.ui.views.HeaderItemDecoration;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WikiFragment extends BaseDataListFragment {
    @BindView(R.id.toolbar)
    Toolbar mToolBar;

    View headerView;
    RecyclerView previewRecyclerView;
    /**
     * Created in initView; the loadPage callbacks use it, so loading must not start before
     * initView.
     */
    MainRecyclerAdapter  previewAdapter;

    public WikiFragment() {
        // Required empty public constructor
        setLayoutId(R.layout.fragment_wiki);
        setAlais("brands_jewel");
    }


    public static WikiFragment newInstance() {
        return new WikiFragment();
    }

    @Override
    protected void loadPage(int page, boolean fromNet) {
        super.loadPage(page, fromNet);
        // Always requests page 1 whatever page is given, so each later page refetches the preview
        // with the same fromNet flag.
        ListDataRepository.getInstance(getContext()).getDataByPage("wiki_focus_jewel",1, fromNet, new ListDataRepository.LoadDatasCallback() {
            @Override
            public void onDatasLoaded(final List<ListDataModel> dataList, boolean isFresh) {
                showTopItems(dataList);
            }

            // With no data, the preview keeps whatever it showed before.
            @Override
            public void onDataNotAvailable() {

            }
        });
    }

    private void showTopItems(List<ListDataModel>dataList){
        // Copies up to 8 items into a separate list, so the adapter does not hold a view of the
        // caller's list. With 12 items it shows 0 to 7; with 3 it shows all 3; an empty list
        // clears the preview.
        List<ListDataModel> showList = new ArrayList<>(8);
        // show at most the first 8 items
        showList.addAll(dataList.subList(0,Math.min(8, dataList.size())));
        previewAdapter.setDataList(showList);
        previewAdapter.notifyDataSetChanged();
        // The favourite data is requested for the shown items only. The answer is handled in
        // onEventMainThread under the same category.
        CloudPresenter.requestFavInfos(getContext(),showList, "wiki_focus_jewel",1);
    }

    protected void setupToolbar(){
        final ImageView backButton = mToolBar.findViewById(R.id.btn_left);
        final ImageView modeButton = mToolBar.findViewById(R.id.btn_right);
        FrameLayout middleView = mToolBar.findViewById(R.id.center_container);


        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CategoryActivity.start(getContext());
            }
        });

        // The centre title is added to middleView centered both ways.
        FrameLayout.LayoutParams vp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        vp.gravity = Gravity.CENTER;
        middleView.addView(Presenter.getToolbarTextView(getContext(), "BRANDS"),vp);

        modeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // nothing todo;
            }
        });
    }

    @Override
    protected void initView(LayoutInflater inflater, ViewGroup container, ViewGroup rootView) {
        super.initView(inflater, container, rootView);

        // Inflated without a parent, so its layout params are set by hand. They are
        // RecyclerView.LayoutParams because the header becomes an item of mRecyclerView. The
        // negative margins pull it up and out to the sides, past the list's horizontal padding set
        // below.
        headerView = inflater.inflate(R.layout.header_wiki_preview,null);
        ViewGroup.MarginLayoutParams headerParams = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        headerParams.topMargin = ViewHelper.dp2px(8)*-1;
        headerParams.leftMargin = ViewHelper.dp2px(9)*-1;
        headerParams.rightMargin =ViewHelper.dp2px(9)*-1;
        headerView.setLayoutParams(headerParams);


        previewRecyclerView = headerView.findViewById(R.id.list_preview);
        previewAdapter = new MainRecyclerAdapter(getContext(), "wiki_focus_jewel", null);
        GridLayoutManager gridlayoutManager = new GridLayoutManager(getContext(), 4);
        previewRecyclerView.setAdapter(previewAdapter);
        previewRecyclerView.setLayoutManager(gridlayoutManager);
        previewRecyclerView.setEnabled(false);

        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DataListActivity.start(getContext(), "wiki_jewel");
            }
        });

        // The wrapper puts the header ahead of the adapter's items, so list positions are offset
        // from adapter indices by the header count.
        final HeaderAndFooterWrapper wrapper = new HeaderAndFooterWrapper(adapter);
        wrapper.addHeaderView(headerView);
        mRecyclerView.setAdapter(wrapper);

        final GridLayoutManager listLayoutManager = new GridLayoutManager(getContext(), 2);
        // Header rows and focused, pinned or load-more items fill both columns; other items take
        // one. Positions are shifted past the headers to index the data: with 1 header, position
        // 3 reads data index 2.
        listLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if(wrapper.getHeadersCount()>0){
                    if(position<wrapper.getHeadersCount()){
                        return 2;
                    }else{
                        position = position - wrapper.getHeadersCount();
                    }
                }

                List<ListDataModel> dataList = adapter.getDataList();
                // A null list or a null item at that index takes one column.
                if(dataList!=null&&((dataList.get(position))!=null&&(dataList.get(position).getIs_focus()==1 || dataList.get(position).isPinned() || dataList.get(position).getType()==888))){
                    return 2;
                }else{
                    return 1;
                }
            }
        });

        mRecyclerView.setLayoutManager(listLayoutManager);

        int padding = ViewHelper.dp2px(8);
        // Horizontal padding only; the header's negative side margins extend past it.
        mRecyclerView.setPadding(padding,0,padding,0);

        // The header count is read after addHeaderView, so the decoration receives 1.
        mRecyclerView.addItemDecoration(new HeaderItemDecoration(mRecyclerView, wrapper.getHeadersCount(),adapter));

        setupToolbar();

    }
     @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MessageFavData event) {
        // super handles the main list; this branch touches only the preview, and only for its own
        // category.
        super.onEventMainThread(event);
        if("wiki_focus_jewel".equals(event.getCategory())){
            if(previewAdapter.getDataList()!=null)
                Presenter.addFavInfos(getContext(), previewAdapter.getDataList(), event.getFavModel());
            previewAdapter.notifyDataSetChanged();
        }
    }
}
