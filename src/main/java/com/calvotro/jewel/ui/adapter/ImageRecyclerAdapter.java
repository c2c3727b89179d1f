/*
 * Shows the covers of a list of entries, given through setDataList, in image views built in code
 * instead of inflated. Each view is a square whose width and height both come from ITEM_HEIGHT_DP.
 * On a tap the listener collects every non-null cover of the current list into a new list of URLs
 * and opens ImageListActivity with it and the tapped cover.
 */
package com.calvotro.jewel.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.calvotro.clover_common.ViewHelper;
import com.calvotro.jewel.models.ListDataModel;
import com.calvotro.jewel.ui.activity.ImageListActivity;
import com.calvotro.jewel.ui.views.DefaultImageView;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.ScalingUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A strip of an entry's album covers as square thumbnails, one row high. A tap opens the image pager over the album at
 * the tapped image.
 */
public class ImageRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Height of the strip in dp; the entry page leaves this much room above its text.
     */
    private static final int ITEM_HEIGHT_DP = 92;

    private final Context context;
    private List<ListDataModel> dataList;

    public ImageRecyclerAdapter(Context context) {
        this.context = context;
    }

    /**
     * Keeps the reference only; the caller must notify the adapter after a change.
     */
    public ImageRecyclerAdapter setDataList(List<ListDataModel> dataList) {
        this.dataList = dataList;
        return this;
    }

    @Override
    public int getItemCount() {
        // Zero items while no list is set.
        return dataList != null ? dataList.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        DefaultImageView imageView = new DefaultImageView(context);
        imageView.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
        int height = ViewHelper.dp2px(ITEM_HEIGHT_DP);
        // Width equals height, so each thumbnail is square.
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(height, height);
        // The 2 dp right margin keeps neighbouring thumbnails apart.
        params.rightMargin = ViewHelper.dp2px(2);
        imageView.setLayoutParams(params);
        // An empty anonymous subclass, because ViewHolder is abstract; it needs no fields since
        // itemView is the image view itself.
        return new RecyclerView.ViewHolder(imageView) {
        };
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        DefaultImageView imageView = (DefaultImageView) holder.itemView;
        String url = dataList.get(position).getCover();
        imageView.setController(Fresco.newDraweeControllerBuilder()
                .setUri(url)
                .setOldController(imageView.getController())
                .build());
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the position at tap time, not the bound one, so a list shifted since
                // binding still picks the right entry; NO_POSITION means the item is being
                // removed.
                int index = holder.getAdapterPosition();
                if (index == RecyclerView.NO_POSITION) {
                    return;
                }
                // Entries without a cover are skipped, so an index into urls can differ from the
                // adapter position; for covers [a, null, c] a tap on the third gives urls [a, c]
                // and start image c, which is why the cover is passed instead of the index.
                ArrayList<String> urls = new ArrayList<>();
                for (ListDataModel model : dataList) {
                    if (model.getCover() != null) {
                        urls.add(model.getCover());
                    }
                }
                ImageListActivity.start(context, urls, dataList.get(index).getCover());
            }
        });
    }
}
