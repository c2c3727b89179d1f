/*
 * Shows a list of image URLs in a ViewPager, opening at a chosen index. Both start overloads put
 * the list and the index into the intent. onCreate reads them back, binds the pager and builds the
 * adapter only when a list arrived.
 */
package com.calvotro.jewel.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.calvotro.clhaze.R;
import com.calvotro.jewel.ui.adapter.ImageViewPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class ImageListActivity extends BaseActivity {
    /**
     * Extra keys shared by both start methods and onCreate.
     */
    protected static String EXTRA_IMAGE_LIST = "PARAM_IMAGE_LIST";
    protected static String EXTRA_INDEX = "PARAM_INDEX";

    @BindView(R.id.viewPager)
    ViewPager mViewPager;
    ImageViewPagerAdapter adapter;
    List<String> imageList;
    int currentIndex;//当前显示的索引

    private void initView() {
        if (imageList != null) {
            adapter = new ImageViewPagerAdapter(imageList, this);
            mViewPager.setAdapter(adapter);
            // Set after the adapter is attached, since the pager can only move to a page its
            // adapter provides.
            mViewPager.setCurrentItem(currentIndex);
        }
    }

    public static void start(Context context, ArrayList<String> imageList, int currentIndex) {
        // A null or empty list starts nothing.
        if (imageList != null && imageList.size() != 0) {
            Intent intent = new Intent(context, ImageListActivity.class);
            intent.putStringArrayListExtra(EXTRA_IMAGE_LIST, imageList);
            intent.putExtra(EXTRA_INDEX, currentIndex);
            context.startActivity(intent);
        }
    }

    /**
     * Opens at the page for the given URL, and a null URL starts nothing. A URL missing from the
     * list is appended to the caller's list so that it can be shown. FLAG_ACTIVITY_NEW_TASK lets a
     * non-activity context start the screen.
     */
    public static void start(Context context, ArrayList<String> imageList, String currentImageUrl) {

        if (currentImageUrl == null) {
            return;
        }
        if (!imageList.contains(currentImageUrl)) {
            imageList.add(currentImageUrl);
        }

        Intent intent = new Intent(context, ImageListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putStringArrayListExtra(EXTRA_IMAGE_LIST, imageList);
        int currentIndex = 0;
        // With duplicates the last match wins: for [a, b, a] and URL a the index is 2.
        for (int i = 0; i < imageList.size(); i++) {
            if (imageList.get(i).equals(currentImageUrl)) {
                currentIndex = i;
            }
        }
        intent.putExtra(EXTRA_INDEX, currentIndex);
        context.startActivity(intent);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_list);
        ButterKnife.bind(this);
        Intent intent = getIntent();
        // Defaults to the first page when no index was passed.
        this.currentIndex = intent.getIntExtra(EXTRA_INDEX, 0);
        this.imageList = intent.getStringArrayListExtra(EXTRA_IMAGE_LIST);
        this.initView();
    }

}
