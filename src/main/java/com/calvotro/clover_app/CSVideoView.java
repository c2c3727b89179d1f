package com.calvotro.clover_app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.calvotro.jewel.ui.utils.FullScreenMediaController;

/**
 * A video player with play/pause/seek controls and a full-screen toggle. The toggle only reports
 * to OnButtonClickListener (onFullScreen, then onCloseClick); the host resizes the view and calls
 * setLayoutType. The context must be an Activity, as the controls need one.
 */
public class CSVideoView extends FrameLayout {
    private VideoView mVideoView;
    private FullScreenMediaController mMediaController;
    private OnButtonClickListener mOnButtonClickListener;

    public CSVideoView(Context context) {
        super(context);
    }

    public void setOnButtonClickListener(OnButtonClickListener listener) {
        mOnButtonClickListener = listener;
    }

    /**
     * Full screen gets a black backdrop around the video. The controls are hidden so that they come
     * back placed for the new size on the next touch.
     */
    public void setLayoutType(CSLayoutType layoutType) {
        setBackgroundColor(layoutType == CSLayoutType.PART ? Color.TRANSPARENT : Color.BLACK);
        if (mMediaController != null) {
            mMediaController.hide();
        }
        requestLayout();
    }

    /**
     * Plays url from the start; isLooping repeats it when it ends.
     */
    public void showVideo(CSLayoutType layoutType, String url, final boolean isLooping) {
        if (mVideoView == null) {
            mVideoView = new VideoView(getContext());
            addView(mVideoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
            mMediaController = new FullScreenMediaController(getContext());
            mMediaController.setOnFullScrenListener(isFullScreen -> {
                if (mOnButtonClickListener == null) {
                    return;
                }
                if (isFullScreen) {
                    mOnButtonClickListener.onCloseClick();
                } else {
                    mOnButtonClickListener.onFullScreen();
                }
            });
            mVideoView.setMediaController(mMediaController);
        }
        setLayoutType(layoutType);
        mVideoView.setOnPreparedListener(player -> player.setLooping(isLooping));
        mVideoView.setVideoURI(Uri.parse(url));
        mVideoView.start();
    }

    /**
     * Stops playback and releases the player; showVideo may be called again afterwards.
     */
    public void destory() {
        if (mVideoView == null) {
            return;
        }
        mMediaController.hide();
        mVideoView.stopPlayback();
        removeView(mVideoView);
        mVideoView = null;
        mMediaController = null;
    }

    /**
     * Hides the status and navigation bars until the user swipes them back in.
     */
    public static void hideSystemUI(Activity activity) {
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public static void showSystemUI(Activity activity) {
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    public enum CSLayoutType {
        PART,
        FULL_VERTICAL
    }

    public interface OnButtonClickListener {
        void onFullScreen();

        void onCloseClick();
    }
}
