package com.calvotro.jewel.ui.views;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.calvotro.jewel.R;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;

/**
 * The app's image view, loaded through Fresco. Until an image arrives it shows a plain placeholder
 * colour, and it keeps to the maximum height set on it even when its aspect ratio asks for more.
 */
public class DefaultImageView extends SimpleDraweeView {

    public DefaultImageView(Context context) {
        super(context);
        init(context);
    }

    public DefaultImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DefaultImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * A placeholder given in the layout is kept.
     */
    private void init(Context context) {
        GenericDraweeHierarchy hierarchy = getHierarchy();
        if (hierarchy != null && !hierarchy.hasPlaceholderImage()) {
            hierarchy.setPlaceholderImage(new ColorDrawable(
                    ContextCompat.getColor(context, R.color.jewel_ui_image_placeholder)));
        }
    }

    /**
     * The aspect ratio decides the height first; setMaxHeight then caps it.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int maxHeight = getMaxHeight();
        if (maxHeight > 0 && getMeasuredHeight() > maxHeight) {
            setMeasuredDimension(getMeasuredWidth(), maxHeight);
        }
    }
}
