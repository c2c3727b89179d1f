/*
 * Shows a vertical list of category entries taken from the magazine part of the category info.
 * onCreate registers the activity on the default EventBus, binds the RecyclerView and sets up the
 * toolbar. It then builds the adapter and asks Presenter for category info. The list fills only
 * when a MessageCategoryInfo event reaches onEventMainThread, which drops root entries and hands
 * the rest to the adapter. The bus registration made in onCreate is undone in onDestroy.
 */
package com.calvotro.jewel.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.calvotro.clhaze.R;
import com.calvotro.jewel.models.MessageCategoryInfo;
import com.calvotro.jewel.models.RealmCateInfoItem;
import com.calvotro.jewel.presenter.Presenter;
import com.calvotro.jewel.ui.adapter.CategoryAdapter;

import java.util.List;
import java.util.ListIterator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CategoryActivity extends BaseActivity {
    @BindView(R.id.recyclerView)
    RecyclerView mRecyclerView;
    /**
     * Created in initView and read by the event handler, so it exists only after onCreate has run
     * initView.
     */
    CategoryAdapter adapter;

    /**
     * 初始化Toolbar
     */
    private void initToolbar() {
        // Reads the toolbar field, which is why onCreate calls setupToolbar before initView
        // reaches this method.
        ImageView backImage = (ImageView) toolbar.findViewById(R.id.toolbar_back_image);
        FrameLayout titleLayout = (FrameLayout) toolbar.findViewById(R.id.toolbar_title_layout);

        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        backImage.setImageResource(R.drawable.toolbar_back);


        // The title is a logo image, added as a centered child of the title layout rather than
        // text.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        ImageView titleImage = new ImageView(this);
        titleImage.setBackgroundResource(R.drawable.logo_jewel);
        titleLayout.addView(titleImage, lp);

    }

    private void initView() {
        adapter = new CategoryAdapter(this);
        mRecyclerView.setAdapter(adapter);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        // The adapter stays empty until onEventMainThread receives a MessageCategoryInfo.
        Presenter.requestCateInfo(this);
        initToolbar();
    }

    /**
     * Takes no extras; the screen loads its content from the category request made in initView.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, CategoryActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category);
        EventBus.getDefault().register(this);
        // Binding must happen before initView, which sets the adapter and layout manager on
        // mRecyclerView.
        ButterKnife.bind(this);
        setupToolbar();
        initView();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }


    /**
     * This runs on the main thread, so the adapter can be updated directly. Root entries are
     * removed through the iterator, which avoids ConcurrentModificationException, and the list
     * held by the message is changed in place. A null model or list leaves the adapter as it is.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MessageCategoryInfo message) {
        if (message.getCateInfoModel() == null || message.getCateInfoModel().getCategories() == null) return;
        List<RealmCateInfoItem> list = message.getCateInfoModel().getCategories().getMagazine();
        if (list != null) {
            ListIterator<RealmCateInfoItem> iterator = list.listIterator();
            while (iterator.hasNext()) {
                RealmCateInfoItem item = iterator.next();
                // Example: entries A (root 1), B (root 0) and C (root 1) leave only B in the list
                // handed to the adapter.
                if (item.getIs_root() == 1) {
                    iterator.remove();
                }
            }
            adapter.setDataList(list);
            adapter.notifyDataSetChanged();

        }
    }
}
