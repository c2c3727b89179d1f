/*
 * Shows one content section, chosen by its alias string, as a paged list in a RecyclerView with
 * pull-to-refresh and load-more. On first start it asks ListDataRepository for page 1 without the
 * network flag. Once the fragment is both visible and added, it asks again with the flag, and
 * initialLoadDone stops that from repeating until a MessageClearRefreshState arrives. Results go
 * through displayData: page 1 replaces the adapter's list, and later pages are appended. Network
 * results then trigger favourite lookups, and MessageFavData events merge favourites back in and
 * redraw. Most aliases use a two-column grid in which focus and type-888 items span the full
 * width.
 */
package com.calvotro.jewel.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.calvotro.jewel.R;
import com.calvotro.jewel.data.ListDataRepository;
import com.calvotro.jewel.models.ListDataModel;
import com.calvotro.jewel.models.MessageClearRefreshState;
import com.calvotro.jewel.models.MessageFavData;
import com.calvotro.jewel.presenter.CloudPresenter;
import com.calvotro.jewel.presenter.Presenter;
import com.calvotro.jewel.ui.adapter.MainRecyclerAdapter;
import com.calvotro.jewel.ui.utils.AnalyticsHelper;
import com.calvotro.jewel.ui.utils.LogHelper;
import com.calvotro.jewel.ui.views.PtrCustomFrameLayout;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BaseDataListFragment extends BaseFragment {

    @BindView(R.id.list)
    RecyclerView mRecyclerView;
    @BindView(R.id.store_house_ptr_frame)
    PtrCustomFrameLayout mPtrClassicFrameLayout;
    Toolbar toolbar;

    String alias;
    MainRecyclerAdapter adapter;
    GridLayoutManager gridLayoutManager;
    /**
     * initialLoadDone records that a network load of page 1 has been started. firstStart records
     * that the local load has not been made yet.
     */
    boolean initialLoadDone = false, firstStart = true;

    protected void displayData(List<ListDataModel> lstData, int page, boolean isNetData) {
        // A finished pull-to-refresh is closed and the list jumps back to the top before the new
        // rows are applied.
        if (mPtrClassicFrameLayout.isRefreshing()) {
            mPtrClassicFrameLayout.refreshComplete();
            mRecyclerView.scrollToPosition(0);
        }

        if (adapter != null) {
            //判断首页置顶栏后是否个数为单数，如果是单数就添加一个空数据补满
            if (alias.equals("brands_jewel")) {
                // A focus, pinned or load-more (888) item spans both columns, so it must start a
                // new row. An odd run of single-column items before it gets an empty placeholder:
                // [A,B,C,P] becomes [A,B,C,_,P], [P,A,B,C] [P,A,B,C,_] and [A,888] [A,_,888].
                int continueAreaPinned = 0;
                // The list passed in is changed in place. After a placeholder is inserted at i,
                // the full-width item moves to i+1 and is visited again with the count already
                // reset to 0, so it gets no second placeholder.
                for (int i = 0; i < lstData.size(); i++) {
                    ListDataModel listModel = lstData.get(i);
                    if (listModel.getIs_focus() == 1 || listModel.isPinned() || listModel.getType() == 888) {
                        if (continueAreaPinned % 2 != 0) {
                            lstData.add(i, new ListDataModel());
                        }
                        continueAreaPinned = 0;
                    } else {
                        continueAreaPinned++;
                    }

                    //如果continueAreaPinned为奇数，那么代表整个列表最后一个item位于左列。在最后插入一个空内容数据
                    if (i == lstData.size() - 1 && continueAreaPinned % 2 != 0) {
                        lstData.add(i + 1, new ListDataModel());
                        break;
                    }
                }
            }
            // Load-more: the adapter's current last item is removed and its removal notified. New
            // items are then inserted after the remaining ones. With 20 items shown and 10
            // arriving, one is removed, dataStart is 19, and rows 19 to 28 are reported as
            // inserted.
            if (page > 1) {
                List<ListDataModel> dataList = adapter.getDataList();
                if (dataList == null) {
                    dataList = new ArrayList<>();
                } else if (dataList.size() > 0) {
                    dataList.remove(dataList.size() - 1);
                    adapter.notifyItemRemoved(dataList.size());
                }
                int dataStart = dataList.size();
                dataList.addAll(lstData);
                adapter.setLoaded();
                adapter.notifyItemRangeInserted(dataStart, lstData.size());
            } else {
                // Page 1, or any page below 2, replaces the whole list and redraws everything.
                adapter.setDataList(lstData);
                adapter.notifyDataSetChanged();
            }
            if (isNetData) {
                // Favourites are requested only for network results, and for the adapter's full
                // list across all pages, not just the new page.
                requestFavInfos(adapter.getDataList(), page);
            }
        }
    }

    /**
     * The alias goes into the arguments so onCreate can restore it when the system recreates the
     * fragment.
     */
    public static BaseDataListFragment newInstance(String alias) {
        BaseDataListFragment fragment = new BaseDataListFragment();
        Bundle args = new Bundle();
        args.putString("ARG_PARAM_ALIAS", alias);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * isNetData is passed to the repository. displayData receives the callback's own isNetData,
     * not this one. onDataNotAvailable leaves the list as it is and ends the refresh or load-more.
     */
    protected void loadPage(final int page, boolean isNetData) {
        LogHelper.d("refreshData", "alias: " + alias + " NeedNet: " + isNetData);
        ListDataRepository.getInstance(getContext()).getDataByPage(alias, page, isNetData, new ListDataRepository.LoadDatasCallback() {
            @Override
            public void onDatasLoaded(List<ListDataModel> list, boolean isNetData) {
                displayData(list, page, isNetData);
            }

            @Override
            public void onDataNotAvailable() {
                // The list stays as it is, but a pull-to-refresh ends and scrolling may load again.
                if (mPtrClassicFrameLayout != null && mPtrClassicFrameLayout.isRefreshing()) {
                    mPtrClassicFrameLayout.refreshComplete();
                }
                if (adapter != null) {
                    adapter.setLoaded();
                }
            }
        });
    }

    protected void requestFavInfos(List<ListDataModel> lstModel, int page) {
        // Skipped when there is no list or the fragment is no longer attached to a context.
        if (lstModel != null && getContext() != null) {
            CloudPresenter.requestFavInfos(getContext(), lstModel, alias, page);
        }
    }

    @Override
    protected void firstVisible() {
        super.firstVisible();
    }

    public String getAlais() {
        return alias;
    }

    @Override
    protected void initView(LayoutInflater inflater, ViewGroup container, ViewGroup rootView) {
        AnalyticsHelper.sendEvent(getClass().getName(), "Sections", "OpenPage", alias);
        // && binds tighter than ||, so the Presenter.isJewelApp check applies only to
        // "wiki_jewel". The two local favourite aliases always get a single-column list.
        if ("LOCAL_ALIAS_USER_FAV_WIKI".equals(alias) ||
                "LOCAL_ALIAS_USER_FAV_ARTICLE".equals(alias) ||
                "wiki_jewel".equals(alias) && !Presenter.isJewelApp()) {
            mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        } else {
            gridLayoutManager = new GridLayoutManager(getContext(), 2);
            // getSpanSize reads the adapter's current list, so it must stay in step with what the
            // adapter reports. Focus and type-888 rows take both of the two spans, and everything
            // else takes one.
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    List<ListDataModel> lstData = adapter.getDataList();
                    if (lstData != null && lstData.get(position) != null &&
                            (lstData.get(position).getIs_focus() == 1 || lstData.get(position).getType() == 888)) {
                        return 2;
                    }
                    return 1;
                }
            });
            mRecyclerView.setLayoutManager(gridLayoutManager);
        }

        adapter = new MainRecyclerAdapter(getContext(), alias, mRecyclerView);


        // Load-more always asks for network data, passing the page number the adapter supplies.
        adapter.setOnLoadMoreListener(new MainRecyclerAdapter.OnLoadMoreListener() {
            @Override
            public void onLoadMore(int page) {
                loadPage(page, true);
            }
        });

        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setAdapter(adapter);

        // A gesture that is mostly horizontal does not start a pull-to-refresh.
        mPtrClassicFrameLayout.disableWhenHorizontalMove(true);
        mPtrClassicFrameLayout.setLastUpdateTimeKey("key");
        // Pull-to-refresh always reloads page 1 from the network. displayData then replaces the
        // list and closes the refresh indicator.
        mPtrClassicFrameLayout.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                loadPage(1, true);
            }
        });

        toolbar = rootView.findViewById(R.id.toolbar);
        // Posted so it runs after the current layout work. By then the fragment may have lost its
        // activity, hence the null checks.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                if (toolbar != null && getActivity() != null) {
                    Presenter.setToolbarHeight(getActivity(), toolbar);
                }
            }
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate and unregistered in onDetach, so both event handlers are live for
        // that whole span, even while no view exists.
        EventBus.getDefault().register(this);
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            // The alias comes only from the arguments bundle. If there are no arguments, the value
            // set through setAlais is kept.
            alias = getArguments().getString("ARG_PARAM_ALIAS");
        }
    }

    public BaseDataListFragment() {
        // Subclasses call setLayoutId again after this constructor to swap in their own layout.
        setLayoutId(R.layout.fragment_list_data);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        EventBus.getDefault().unregister(this);
        if (adapter != null) {
            // Also stops the adapter's banner handler so it does not keep running after the
            // fragment leaves its activity.
            adapter.shutDownBannerHandler();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MessageFavData msg) {
        // Only events whose category equals this fragment's alias are applied. The whole list is
        // then redrawn, because any row may have changed.
        if (alias.equals(msg.getCategory()) && adapter.getDataList() != null) {
            Presenter.addFavInfos(getContext(), adapter.getDataList(), msg.getFavModel());
            adapter.notifyDataSetChanged();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MessageClearRefreshState msg) {
        // Clears the flag only. The next onStart while visible, or the next visible hint while
        // added, starts a fresh network load of page 1.
        initialLoadDone = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The local load runs once per fragment instance. A later network load in the same call
        // can follow it straight away.
        if (firstStart) {
            firstStart = false;
            loadPage(1, false);
        }
        // Covers a fragment that became visible before it was added: setUserVisibleHint skipped
        // the load then, and it runs here instead.
        if (getUserVisibleHint() && !initialLoadDone) {
            initialLoadDone = true;
            loadPage(1, true);
        }
    }

    public void scrollToTop() {
        if (mRecyclerView != null) {
            mRecyclerView.scrollToPosition(0);
        }
    }

    public BaseDataListFragment setAlais(String alais) {
        this.alias = alais;
        return this;
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // isAdded is required because loading needs a context and views. The case that is not yet
        // added is left to onStart.
        if (!initialLoadDone && isVisibleToUser && isAdded()) {
            initialLoadDone = true;
            loadPage(1, true);
        }
    }
}
