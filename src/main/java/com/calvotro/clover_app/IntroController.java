package com.calvotro.clover_app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvotro.clover_app.helpers.CSAppSharedPreferencesHelper;
import com.calvotro.clover_app.helpers.CSBooleanSerializer;
import com.calvotro.clover_app.models.IntroModel;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;

/**
 * The splash screen. saveIntro keeps the server's intro list and asks for the media that is not
 * on the device yet; showIntro shows the first intro that is active now and whose media is stored,
 * else the app's own splash through OnIntroListener.showLocalIntro. Media is kept in the app's
 * files directory under IntroModel.IntroItem.getFileName().
 */
public class IntroController {
    private static final int DEFAULT_DURATION = 3000;
    private static final long FADE_DURATION = 300;

    private final Context mContext;
    private Activity mActivity;
    private OnIntroListener mIntroListener;
    private OnDownLoadFileListener mDownLoadFileListener;

    public IntroController(Context context) {
        mContext = context.getApplicationContext();
    }

    public IntroController(Activity activity, OnIntroListener listener) {
        this(activity);
        mActivity = activity;
        mIntroListener = listener;
    }

    public IntroController setOnDownLoadFileListener(OnDownLoadFileListener listener) {
        mDownLoadFileListener = listener;
        return this;
    }

    private static IntroModel parse(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        CSBooleanSerializer serializer = new CSBooleanSerializer();
        Gson gson = new GsonBuilder().registerTypeAdapter(boolean.class, serializer).registerTypeAdapter(Boolean.class, serializer).create();
        try {
            return gson.fromJson(json, IntroModel.class);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Stores the list for the next start, if it parses, and requests each missing image; an item
     * marked wifi_only is requested only on Wi-Fi.
     */
    public void saveIntro(String json, boolean isWifi) {
        IntroModel model = parse(json);
        if (model == null) {
            return;
        }
        CSAppSharedPreferencesHelper.setIntroJson(mContext, json);
        if (model.getIntros() == null || mDownLoadFileListener == null) {
            return;
        }
        for (IntroModel.IntroItem item : model.getIntros()) {
            if (TextUtils.isEmpty(item.getFile_url()) || (item.isWifi_only() && !isWifi)) {
                continue;
            }
            File file = new File(mContext.getFilesDir(), item.getFileName());
            if (!file.exists()) {
                mDownLoadFileListener.onDownLoadFile(item.getFile_url(), file, item.getFileName());
            }
        }
    }

    /**
     * showLocal: whether the app's own splash is shown when no stored intro can be.
     */
    public void showIntro(ViewGroup decorView, boolean showLocal, int backgroundColor) {
        IntroModel model = parse(CSAppSharedPreferencesHelper.getIntroJson(mContext));
        long now = System.currentTimeMillis() / 1000;
        if (model != null && model.getIntros() != null) {
            for (final IntroModel.IntroItem item : model.getIntros()) {
                if (TextUtils.isEmpty(item.getFile_url()) || !item.isActive(now)) {
                    continue;
                }
                Bitmap bitmap = BitmapFactory.decodeFile(new File(mContext.getFilesDir(), item.getFileName()).getPath());
                if (bitmap != null) {
                    showServerIntro(decorView, item, bitmap, backgroundColor);
                    return;
                }
            }
        }
        if (showLocal && mIntroListener != null) {
            mIntroListener.showLocalIntro();
        }
    }

    private void showServerIntro(ViewGroup decorView, final IntroModel.IntroItem item, Bitmap bitmap, int backgroundColor) {
        // A listener that also listens for the end hears it however the intro ends: timed out,
        // skipped or tapped.
        final OnIntroFinishListener finishListener = mIntroListener instanceof OnIntroFinishListener
                ? (OnIntroFinishListener) mIntroListener : null;
        final FrameLayout introView = new FrameLayout(mActivity);
        introView.setBackgroundColor(backgroundColor);
        introView.setClickable(true);
        ImageView imageView = new ImageView(mActivity);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setImageBitmap(bitmap);
        imageView.setOnClickListener(v -> {
            removeIntro(introView);
            if (mIntroListener != null) {
                mIntroListener.onIntroClick(item.getClick_url());
            }
            if (finishListener != null) {
                finishListener.onIntroFinish();
            }
        });
        introView.addView(imageView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        TextView skipView = new TextView(mActivity);
        skipView.setText(R.string.cs_skip);
        skipView.setTextColor(mActivity.getResources().getColor(R.color.text_white));
        skipView.setBackgroundColor(mActivity.getResources().getColor(R.color.cs_recommend_background));
        int padding = mActivity.getResources().getDimensionPixelSize(R.dimen.cs_intro_skip_padding);
        skipView.setPadding(padding, padding / 2, padding, padding / 2);
        skipView.setOnClickListener(v -> {
            removeIntro(introView);
            if (finishListener != null) {
                finishListener.onIntroFinish();
            }
        });
        FrameLayout.LayoutParams skipParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
        skipParams.setMargins(padding, padding * 3, padding, padding);
        introView.addView(skipView, skipParams);
        showLocalIntro(decorView, introView, item.getDuration() > 0 ? item.getDuration() * 1000 : DEFAULT_DURATION, finishListener);
    }

    /**
     * Covers parent with introView for duration ms, then fades it out, removes it and calls the
     * listener (which may be null). An intro removed earlier by the user does not call it.
     */
    public static void showLocalIntro(ViewGroup parent, final View introView, int duration, final OnIntroFinishListener listener) {
        parent.addView(introView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        introView.postDelayed(() -> {
            if (introView.getParent() == null) {
                return;
            }
            introView.animate().alpha(0f).setDuration(FADE_DURATION).withEndAction(() -> {
                removeIntro(introView);
                if (listener != null) {
                    listener.onIntroFinish();
                }
            }).start();
        }, duration);
    }

    private static void removeIntro(View introView) {
        if (introView.getParent() != null) {
            ((ViewGroup) introView.getParent()).removeView(introView);
        }
    }

    public interface OnIntroListener {
        /**
         * url is the tapped intro's link, possibly null.
         */
        void onIntroClick(String url);

        /**
         * Show the app's own splash, e.g. through showLocalIntro.
         */
        void showLocalIntro();
    }

    public interface OnIntroFinishListener {
        void onIntroFinish();
    }

    public interface OnDownLoadFileListener {
        void onDownLoadFile(String fileUrl, File file, String name);
    }
}
