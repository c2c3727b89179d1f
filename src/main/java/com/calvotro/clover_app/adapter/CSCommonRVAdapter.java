package com.calvotro.clover_app.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * A list of CSListItemModel rows of any kinds. Each item's layout id is its view type: the adapter
 * inflates that layout and the factory makes the matching holder.
 */
public class CSCommonRVAdapter extends RecyclerView.Adapter<CSCommonRVAdapter.CSCommonViewHolder> {
    private final CSCommonRVFactory mFactory;
    private List<? extends CSListItemModel> mDataList;

    public CSCommonRVAdapter(CSCommonRVFactory factory) {
        mFactory = factory;
    }

    /**
     * Null until the first setDataList.
     */
    public List getDataList() {
        return mDataList;
    }

    /**
     * The first list is announced to the RecyclerView as a whole; a later one is announced by the
     * caller, e.g. by dispatching a DiffUtil result computed against getDataList().
     */
    public void setDataList(List dataList) {
        boolean first = mDataList == null;
        mDataList = dataList;
        if (first) {
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemViewType(int position) {
        return mDataList.get(position).getLayoutId();
    }

    @Override
    public CSCommonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mFactory.mContext).inflate(viewType, parent, false);
        CSCommonViewHolder holder = mFactory.createViewHolder(view, viewType);
        if (holder == null) {
            throw new IllegalStateException("No view holder for item type " + viewType);
        }
        return holder;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(CSCommonViewHolder holder, int position) {
        holder.bindTo(mDataList.get(position));
    }

    @Override
    public int getItemCount() {
        return mDataList != null ? mDataList.size() : 0;
    }

    public static abstract class CSListItemModel {
        /**
         * The row's layout, which is also its view type.
         */
        protected abstract int getLayoutId();
    }

    /**
     * Makes the holder for a view inflated from an item type's layout; null for a type it does not
     * know.
     */
    public static abstract class CSCommonRVFactory {
        private final Context mContext;

        public CSCommonRVFactory(Context context) {
            mContext = context;
        }

        protected abstract CSCommonViewHolder createViewHolder(View view, int itemType);
    }

    public static abstract class CSCommonViewHolder<T extends CSListItemModel> extends RecyclerView.ViewHolder {
        private final SparseArray<View> mViews = new SparseArray<>();

        public CSCommonViewHolder(View itemView) {
            super(itemView);
        }

        public abstract void bindTo(T item);

        /**
         * Sets the text of the TextView with the given id in this row.
         */
        protected void setText(int viewId, CharSequence text) {
            View view = mViews.get(viewId);
            if (view == null) {
                view = itemView.findViewById(viewId);
                mViews.put(viewId, view);
            }
            ((TextView) view).setText(text);
        }
    }
}
