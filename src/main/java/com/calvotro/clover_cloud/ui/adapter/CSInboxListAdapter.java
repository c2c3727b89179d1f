/*
 * BaseAdapter that fills list rows with inbox entries. The caller supplies the list through
 * setDataList, and getView binds each entry into recycled row views through a ViewHolder kept in
 * the view tag. Avatar loading and row clicks are handed to an optional OnInboxViewListener.
 * Setters return this so calls can be chained.
 */
package com.calvotro.clover_cloud.ui.adapter;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvotro.clover_cloud.R;
import com.calvotro.clover_cloud.models.CSInboxEntity;
import com.calvotro.clover_cloud.ui.CSCloudHelper;

import java.io.Serializable;
import java.util.Calendar;
import java.util.List;

public class CSInboxListAdapter extends BaseAdapter {

    private Context mContext;
    private List<CSInboxEntity.EntriesEntity> mDataList;
    /**
     * Optional. While it is null, avatars are not loaded and row clicks are dropped.
     */
    OnInboxViewListener mOnInboxViewListener;

    public CSInboxListAdapter(Context context) {
        mContext = context;
    }

    public CSInboxListAdapter setContext(Context context) {
        mContext = context;
        return this;
    }

    @Override
    public int getCount() {
        // With no list set, the adapter reports zero rows.
        if (mDataList != null) {
            return mDataList.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public interface OnInboxViewListener extends Serializable {
        void showRoundImage(ImageView imageView, String url);
        void onViewClicked(Context context, View view, CSInboxEntity.EntriesEntity entity);
    }

    /**
     * Passes the adapter's current context, which setContext may have replaced after construction.
     */
    private void notifyViewClicked(CSInboxEntity.EntriesEntity entity, View view) {
        if (mOnInboxViewListener != null) {
            mOnInboxViewListener.onViewClicked(mContext, view, entity);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (mDataList == null) {
            return convertView;
        }
        View v = convertView;
        ViewHolder viewHolder;
        // Inflates only when no recycled view is offered. The holder is stored in the tag so
        // reused rows skip the findViewById lookups.
        if (v == null) {
            v = LayoutInflater.from(mContext).inflate(R.layout.cs_item_inbox, null);
            viewHolder = new ViewHolder();
            viewHolder.textNcikName = v.findViewById(R.id.text_nickname);
            viewHolder.textUserName = v.findViewById(R.id.text_username);
            viewHolder.textTime = v.findViewById(R.id.text_time);
            viewHolder.textNew = v.findViewById(R.id.text_new);
            viewHolder.textTitle = v.findViewById(R.id.text_title);
            viewHolder.textSummary = v.findViewById(R.id.text_summary);
            viewHolder.imageAvatar = v.findViewById(R.id.image_avatar);
            v.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) v.getTag();
        }
        final CSInboxEntity.EntriesEntity entity = mDataList.get(position);
        viewHolder.textNcikName.setText(entity.getUser_nickname());
        viewHolder.textUserName.setText(entity.getUser_username());
        // Both branches set visibility because rows are recycled: a row that hid a null title must
        // show it again for the next entry that has one. The summary works the same way.
        if (entity.getTitle() != null) {
            viewHolder.textTitle.setVisibility(View.VISIBLE);
            viewHolder.textTitle.setText(entity.getTitle());
        } else {
            viewHolder.textTitle.setVisibility(View.GONE);
        }
        if (entity.getSummary() != null) {
            viewHolder.textSummary.setVisibility(View.VISIBLE);
            viewHolder.textSummary.setText(entity.getSummary());
        } else {
            viewHolder.textSummary.setVisibility(View.GONE);
        }
        Calendar calendar = Calendar.getInstance();
        // published_at holds seconds, so 86400 becomes 86400000 ms. The 1000L keeps the product in
        // long arithmetic, and the date is formatted in the device time zone.
        calendar.setTimeInMillis(entity.getPublished_at() * 1000L);
        viewHolder.textTime.setText(DateFormat.format("yyyy-MM-dd", calendar.getTime()).toString());
        // The "new" badge is shown only for unread entries, again set both ways because of
        // recycling.
        if (entity.isRead()) {
            viewHolder.textNew.setVisibility(View.GONE);
        } else {
            viewHolder.textNew.setVisibility(View.VISIBLE);
        }

        if (mOnInboxViewListener != null) {
            mOnInboxViewListener.showRoundImage(viewHolder.imageAvatar, entity.getUser_avatar_url());
        }
        // A new listener is set on each bind and captures this row's entity, so a recycled row
        // reports the entry it now shows. The helper receives 800 as its duplicate-click interval.
        CSCloudHelper.setOnClickListenerWithoutDuplicate(v, v1 -> notifyViewClicked(entity, v1), 800);
        return v;
    }

    /**
     * Only swaps the reference. The list is read live by getCount and getView, so the caller must
     * trigger a refresh itself.
     */
    public CSInboxListAdapter setDataList(List<CSInboxEntity.EntriesEntity> dataList) {
        mDataList = dataList;
        return this;
    }

    /**
     * Row view references cached per inflated row.
     */
    public static class ViewHolder {
        public TextView textNcikName;
        public TextView textUserName;
        public TextView textTime;
        public TextView textNew;
        public TextView textTitle;
        public TextView textSummary;
        public ImageView imageAvatar;
    }

    public List<CSInboxEntity.EntriesEntity> getDataList() {
        return mDataList;
    }

    public Context getContext() {
        return mContext;
    }

    public OnInboxViewListener getOnInboxViewListener() {
        return mOnInboxViewListener;
    }

    public CSInboxListAdapter setOnInboxViewListener(OnInboxViewListener onInboxViewListener) {
        mOnInboxViewListener = onInboxViewListener;
        return this;
    }
}
