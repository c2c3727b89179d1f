/*
 * Search screen backed by MainRecyclerAdapter. Submitting a query in the toolbar SearchView
 * requests page 1, and the adapter's load-more callback requests later pages using the current
 * query text. Results arrive as MessageSearchData events on the main thread. Page 1 replaces the
 * adapter's list, while later pages drop the list's last item and append the new results. A null
 * result, or an empty first page, hides the list and shows the empty text.
 */
package com.calvotro.jewel.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.calvotro.jewel.R;
import com.calvotro.jewel.models.ListDataModel;
import com.calvotro.jewel.models.MessageSearchData;
import com.calvotro.jewel.presenter.Presenter;
import com.calvotro.jewel.ui.adapter.MainRecyclerAdapter;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SearchActivity extends CustomSwipeBackActivity {
    @BindView(R.id.list)
    RecyclerView mRecyclerView;
    @BindView(R.id.text_empty)
    TextView mTextEmpty;

    /**
     * Created in onCreateOptionsMenu, so it is null until the menu has been built; the load-more
     * callback reads it.
     */
    SearchView searchView;


    MainRecyclerAdapter adapter;

    private void setupCloseButton(){
        ImageView closeTagImage = (ImageView) toolbar.findViewById(
                R.id.swipe_close_tag_image);
        closeTagImage.setImageResource(R.drawable.toolbar_back);
        closeTagImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void initView(){
        toolbar.setTitle("");
        setupCloseButton();
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new MainRecyclerAdapter(this, "LOCAL_ALIAS_SEARCH", mRecyclerView);
        adapter.setOnLoadMoreListener(new MainRecyclerAdapter.OnLoadMoreListener() {
            @Override
            public void onLoadMore(int page) {
                // Reads the box's current text, so text edited but not submitted is used for the
                // next page.
                requestSearch(searchView.getQuery().toString(), page);
            }
        });
        mRecyclerView.setAdapter(adapter);
    }

    public static void start(Context context){
        Intent intent = new Intent(context, SearchActivity.class);
        context.startActivity(intent);
    }

    protected void requestSearch(String query, int page){
        // Results do not come back from this call; they arrive through the MessageSearchData
        // handler.
        Presenter.requestSearchData(this, query, page);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        // Registration happens before initView creates the adapter, which is why the event handler
        // checks the adapter for null.
        EventBus.getDefault().register(this);
        ButterKnife.bind(this);

        setupToolbar();

        initView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        MenuItem item = menu.findItem(R.id.action_search);
        searchView = (SearchView)item.getActionView();
        // Both calls keep the search field expanded instead of collapsing it to an icon.
        searchView.setIconified(false);
        searchView.setIconifiedByDefault(false);
        searchView.setQueryHint(getString(R.string.search_hint));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                requestSearch(query, 1);
                // Returning false leaves the SearchView free to run its default submit action
                // after the request starts.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing alone never triggers a search.
                return false;
            }
        });
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MessageSearchData messageSearchData){
        // Events that arrive before initView are dropped.
        if (adapter != null){
            // A null list, or an empty first page (no match), shows the empty text in place of the results.
            if (messageSearchData.getListDataModel() == null
                    || (messageSearchData.getPage() <= 1 && messageSearchData.getListDataModel().isEmpty())) {
                mRecyclerView.setVisibility(View.GONE);
                mTextEmpty.setVisibility(View.VISIBLE);
            }else {
                mRecyclerView.setVisibility(View.VISIBLE);
                mTextEmpty.setVisibility(View.GONE);
                if (messageSearchData.getPage() > 1) {
                    List<ListDataModel> listDataModels = adapter.getDataList();
                    // Drop the trailing loading item before appending the next page
                    if (listDataModels == null)
                        adapter.setDataList(listDataModels = new ArrayList<>());
                    else if (listDataModels.size() > 0){
                        // Example: 20 results plus one trailing item give size 21. Index 20 is
                        // removed, originalSize becomes 20, and 20 new items are reported as
                        // inserted from position 20.
                        listDataModels.remove(listDataModels.size() - 1);
                        adapter.notifyItemRemoved(listDataModels.size());
                    }
                    int originalSize = listDataModels.size();
                    listDataModels.addAll(messageSearchData.getListDataModel());
                    // Called only on the append path, before the range insert is reported.
                    adapter.setLoaded();
                    adapter.notifyItemRangeInserted(originalSize, messageSearchData.getListDataModel().size());
                } else {
                    // Page 1 or lower replaces the whole list.
                    adapter.setDataList(messageSearchData.getListDataModel());
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


}
