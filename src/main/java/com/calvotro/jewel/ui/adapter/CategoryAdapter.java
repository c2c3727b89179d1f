/*
 * Binds a list of category records, handed in through setDataList, to row cells inflated from a
 * layout. The adapter keeps only the list reference it is given and never notifies itself, so the
 * caller must call a notify method after setting or changing the list. Each bind sets the cover
 * through a Fresco controller and sets a fresh click listener for that row's record.
 */
package com.calvotro.jewel.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calvotro.jewel.R;
import com.calvotro.jewel.models.RealmCateInfoItem;
import com.calvotro.jewel.ui.activity.DataListActivity;
import com.calvotro.jewel.ui.views.DefaultImageView;
import com.facebook.drawee.backends.pipeline.Fresco;

import java.util.List;

/**
 * Rows of the magazine categories: cover and title. A tap opens the category's list by its alias.
 */
public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder> {

    private final Context context;
    private List<RealmCateInfoItem> dataList;

    public CategoryAdapter(Context context) {
        this.context = context;
    }

    /**
     * Returns this so the call can be chained onto the constructor; a null list leaves the adapter
     * with no rows instead of failing.
     */
    public CategoryAdapter setDataList(List<RealmCateInfoItem> dataList) {
        this.dataList = dataList;
        return this;
    }

    @Override
    public int getItemCount() {
        // Zero rows until a list is set, so onBindViewHolder is never asked for a position of a
        // missing list.
        return dataList != null ? dataList.size() : 0;
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false so the cell gets layout params from parent while RecyclerView
        // attaches the view itself.
        View view = LayoutInflater.from(context).inflate(R.layout.jewel_ui_cell_category, parent, false);
        return new CategoryViewHolder(view);
    }

    /**
     * A category without an alias has no list to open, so its row does nothing.
     */
    @Override
    public void onBindViewHolder(CategoryViewHolder holder, int position) {
        final RealmCateInfoItem item = dataList.get(position);
        holder.nameText.setText(item.getTitle());
        // Passing the holder's old controller lets Fresco reuse it when a recycled row is bound to
        // another cover.
        holder.coverImage.setController(Fresco.newDraweeControllerBuilder()
                .setUri(item.getCover())
                .setOldController(holder.coverImage.getController())
                .build());
        // The record is captured at bind time and the listener is replaced on every bind, so a
        // recycled row opens the category it shows now.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (item.getAlias() != null) {
                    DataListActivity.start(context, item.getAlias());
                }
            }
        });
    }

    static class CategoryViewHolder extends RecyclerView.ViewHolder {
        final DefaultImageView coverImage;
        final TextView nameText;

        CategoryViewHolder(View itemView) {
            super(itemView);
            coverImage = itemView.findViewById(R.id.jewel_ui_category_cover);
            nameText = itemView.findViewById(R.id.jewel_ui_category_name);
        }
    }
}
