/*
 * Shows a list of related entries as rows with title, distance, publication date and source.
 * Tapping a row opens WebViewActivity with the whole list under the alias LOCAL_ALIAS_SHOPS,
 * starting at that row.
 */
package com.calvotro.jewel.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calvotro.jewel.R;
import com.calvotro.jewel.models.ListDataModel;
import com.calvotro.jewel.ui.activity.WebViewActivity;

import java.text.DecimalFormat;
import java.util.List;

public class RelatedListAdapter extends RecyclerView.Adapter {

    private Context context;
    List<ListDataModel> dataList;

    public RelatedListAdapter(Context context) {
        this.context = context;
    }

    public List<ListDataModel> getDataList() {
        return dataList;
    }

    @Override
    public int getItemCount() {
        return (dataList != null) ? dataList.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Each entry's type is its view type, but onCreateViewHolder inflates the same layout for
        // every type.
        return dataList.get(position).getType();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        ListViewHolder data_holder = (ListViewHolder) holder;
        if (data_holder == null || dataList == null) {
            return;
        }

        ListDataModel data = dataList.get(position);
        if (data_holder.titleText != null) {
            data_holder.titleText.setText(data.getTitle());
        }
        if (data_holder.distanceText != null) {
            // Formats the distance to two decimal places and appends " KM"; for example, 3.14159
            // becomes "3.14 KM".
            data_holder.distanceText.setText(new DecimalFormat("0.00").format(data.getDistance()) + " KM");
        }
        if (data_holder.pubdateText != null) {
            data_holder.pubdateText.setText(data.getPubdate());
        }
        if (data_holder.sourceText != null) {
            data_holder.sourceText.setText(data.getSource());
        }
        data_holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the position captured at bind time, along with the whole list.
                WebViewActivity.startContentList(context, dataList, "LOCAL_ALIAS_SHOPS", position);
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Returns no holder until setDataList has supplied a list.
        if (dataList == null) {
            return null;
        }

        // Inflate View
        View view = LayoutInflater.from(context).inflate(R.layout.view_item_related, parent, false);

        // Create ViewHolder
        return new ListViewHolder(view);
    }

    /**
     * Stores the caller's list reference; the caller must notify the adapter after changing it.
     */
    public RelatedListAdapter setDataList(List<ListDataModel> dataList) {
        this.dataList = dataList;
        return this;
    }

    /**
     * As a non-static inner class, each holder keeps a reference to its adapter.
     */
    class ListViewHolder extends RecyclerView.ViewHolder {

        public TextView titleText;
        public TextView distanceText;
        public TextView pubdateText;
        public TextView sourceText;

        public ListViewHolder(View itemView) {
            super(itemView);

            if (itemView == null) {
                return;
            }

            titleText = itemView.findViewById(R.id.text_view_title);
            distanceText = itemView.findViewById(R.id.text_view_distance);
            sourceText = itemView.findViewById(R.id.text_view_source);
            pubdateText = itemView.findViewById(R.id.text_view_pubdate);
            ImageView mapButton = itemView.findViewById(R.id.imageview_map);
        }
    }
}
