/*
 * Builds each page view on demand in instantiateItem, adds it to the container and returns the
 * view itself as the page key, which isViewFromObject compares by identity and destroyItem
 * removes. The URL list and context are fixed at construction. Closing on tap needs the context to
 * be an Activity, and sharing on long press only posts a message for whichever EventBus subscriber
 * handles it.
 */
package com.calvotro.jewel.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.calvotro.jewel.models.MessageShareImage;
import com.calvotro.jewel.ui.views.DefaultImageView;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.ScalingUtils;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

/**
 * Full-screen pages of images: each image is fitted inside the screen on black. A tap closes the
 * pager; a long press asks to share the entry behind it with that image (MessageShareImage).
 */
public class ImageViewPagerAdapter extends PagerAdapter {

    private final List<String> imageUrls;
    private final Context context;

    public ImageViewPagerAdapter(List<String> imageUrls, Context context) {
        this.imageUrls = imageUrls;
        this.context = context;
    }

    @Override
    public int getCount() {
        // A null list gives a pager with no pages.
        return imageUrls != null ? imageUrls.size() : 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The URL is final so the long-press listener of this page shares exactly this page's
        // image.
        final String url = imageUrls.get(position);
        DefaultImageView imageView = new DefaultImageView(context);
        imageView.setBackgroundColor(Color.BLACK);
        imageView.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
        // Fresco's tap-to-retry is enabled for a failed load.
        imageView.setController(Fresco.newDraweeControllerBuilder()
                .setUri(url)
                .setTapToRetryEnabled(true)
                .setOldController(imageView.getController())
                .build());
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an Activity can be finished; with any other context a tap does nothing.
                if (context instanceof Activity) {
                    ((Activity) context).finish();
                }
            }
        });
        imageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                EventBus.getDefault().post(new MessageShareImage(url));
                // Returning true consumes the long press so it is not also handled as a tap.
                return true;
            }
        });
        // MATCH_PARENT makes the image view fill the whole page.
        container.addView(imageView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the same view that instantiateItem returned; no views are kept for reuse.
        container.removeView((View) object);
    }
}
