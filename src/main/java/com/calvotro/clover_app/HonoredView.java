package com.calvotro.clover_app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvotro.clover_app.helpers.CSAppImageLoader;
import com.calvotro.clover_app.models.HonoredModel;

/**
 * A block listing the maker's other apps; a tap opens the app's page. It stays hidden until setData
 * gets apps that may be shown in this view's channel.
 */
public class HonoredView extends LinearLayout {
    private final String mChannel;
    private final TextView mTitleView;
    private final LinearLayout mListView;

    public HonoredView(Context context, String channel) {
        super(context);
        mChannel = channel;
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.cs_view_honored, this, true);
        mTitleView = findViewById(R.id.honored_title);
        mListView = findViewById(R.id.honored_list);
        setVisibility(GONE);
    }

    public void setData(HonoredModel model) {
        releaseImage();
        mListView.removeAllViews();
        if (model == null || model.getApps() == null || model.getApps().isEmpty() || model.isHiddenInChannel(mChannel)) {
            setVisibility(GONE);
            return;
        }
        if (!TextUtils.isEmpty(model.getTitle())) {
            mTitleView.setText(model.getTitle());
        }
        LayoutInflater inflater = LayoutInflater.from(getContext());
        CSAppImageLoader imageLoader = CSAppImageLoader.getInstance();
        for (final HonoredModel.HonoredApp app : model.getApps()) {
            View row = inflater.inflate(R.layout.cs_item_honored, mListView, false);
            ((TextView) row.findViewById(R.id.honored_name)).setText(app.getName());
            ((TextView) row.findViewById(R.id.honored_summary)).setText(app.getSummary());
            if (imageLoader != null && !TextUtils.isEmpty(app.getIcon())) {
                imageLoader.displayImage(row.findViewById(R.id.honored_icon), app.getIcon());
            }
            row.setOnClickListener(v -> openUrl(getContext(), app.getUrl()));
            mListView.addView(row);
        }
        setVisibility(VISIBLE);
    }

    /**
     * Drops the icons' bitmaps; the rows stay until the next setData.
     */
    public void releaseImage() {
        for (int i = 0; i < mListView.getChildCount(); i++) {
            ImageView icon = mListView.getChildAt(i).findViewById(R.id.honored_icon);
            if (icon != null) {
                icon.setImageDrawable(null);
            }
        }
    }

    /**
     * Opens an app's or a recommendation's link with whatever app handles it.
     */
    static void openUrl(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No app can open the link; the tap does nothing.
        }
    }
}
