package com.calvotro.clover_app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvotro.clover_app.helpers.CSAppImageLoader;
import com.calvotro.clover_app.models.HonoredModel;

/**
 * Full-window overlay showing the honored recommendation's image. A tap on the image opens its
 * link; the close button or a tap beside the image removes the overlay.
 */
public class RecommendView extends FrameLayout {

    private RecommendView(Context context, Bitmap image, final String url) {
        super(context);
        setBackgroundColor(getResources().getColor(R.color.cs_recommend_background));
        setClickable(true);
        setOnClickListener(v -> dismiss());

        ImageView imageView = new ImageView(context);
        imageView.setAdjustViewBounds(true);
        imageView.setImageBitmap(image);
        imageView.setOnClickListener(v -> {
            dismiss();
            HonoredView.openUrl(getContext(), url);
        });
        int margin = getResources().getDimensionPixelSize(R.dimen.cs_recommend_margin);
        LayoutParams imageParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        imageParams.setMargins(margin, margin, margin, margin);
        addView(imageView, imageParams);

        TextView closeView = new TextView(context);
        closeView.setText(R.string.cs_close);
        closeView.setTextColor(getResources().getColor(R.color.text_white));
        closeView.setPadding(margin / 2, margin / 2, margin / 2, margin / 2);
        closeView.setOnClickListener(v -> dismiss());
        addView(closeView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
    }

    private void dismiss() {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    /**
     * Shows the recommendation over decorView when the model has an enabled one with an image and
     * the channel may show it. The image comes from the memory cache, else it is loaded first; the
     * overlay is skipped when the activity is gone by then.
     */
    public static void tryToShow(final Activity activity, HonoredModel model, final ViewGroup decorView, String channel) {
        CSAppImageLoader imageLoader = CSAppImageLoader.getInstance();
        if (activity == null || decorView == null || model == null || imageLoader == null || model.isHiddenInChannel(channel)) {
            return;
        }
        final HonoredModel.Recommend recommend = model.getRecommend();
        if (recommend == null || !recommend.isEnabled() || TextUtils.isEmpty(recommend.getImage())) {
            return;
        }
        Bitmap cached = imageLoader.loadImageFromMemoryCache(recommend.getImage());
        if (cached != null) {
            show(activity, decorView, cached, recommend.getUrl());
            return;
        }
        imageLoader.loadImageAsync(recommend.getImage(), new CSAppImageLoader.ImageLoadingListener() {
            @Override
            public void onLoadingFailed(String imageUri, Throwable reason) {
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (loadedImage == null) {
                    return;
                }
                CSAppImageLoader.getInstance().putImageToMemoryCache(imageUri, loadedImage);
                decorView.post(() -> show(activity, decorView, loadedImage, recommend.getUrl()));
            }
        });
    }

    private static void show(Activity activity, ViewGroup decorView, Bitmap image, String url) {
        if (activity.isFinishing()) {
            return;
        }
        decorView.addView(new RecommendView(activity, image, url),
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
}
