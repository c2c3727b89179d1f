/*
 * Adds a full-screen toggle icon at the top right of a MediaController when its anchor view is
 * set. The starting state comes from the host activity's intent extra. Each click passes the
 * current state to the listener, then flips the state and swaps the icon. Clicks do nothing while
 * no listener is set.
 */
package com.calvotro.jewel.ui.utils;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;

import com.calvotro.clover_common.ViewHelper;
import com.calvotro.jewel.R;

public class FullScreenMediaController extends MediaController {
	private ImageView fullScreenButton;
	private OnFullScrenListener fullScreenListener;
	private boolean fullScreen;

	public FullScreenMediaController(Context context) {
		super(context);
	}

	public OnFullScrenListener getOnFullScrenListener() {
		return fullScreenListener;
	}

	/**
	 * Returns this so that the listener can be set in a chain with other calls.
	 */
	public FullScreenMediaController setOnFullScrenListener(OnFullScrenListener listener) {
		this.fullScreenListener = listener;
		return this;
	}

	@Override
	public void setAnchorView(View view) {
		super.setAnchorView(view);

		// Each setAnchorView call creates and adds a new button.
		fullScreenButton = new ImageView(super.getContext());
		fullScreenButton.setBackground(null);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewHelper.dp2px(24), ViewHelper.dp2px(24));
		params.gravity = Gravity.RIGHT;
		params.rightMargin = ViewHelper.dp2px(18);
		params.topMargin = ViewHelper.dp2px(18);
		addView(fullScreenButton, params);

		// The context passed to the constructor must be an Activity, or this cast throws.
		Activity activity = (Activity)getContext();
		fullScreen = "y".equals(activity.getIntent().getStringExtra("fullScreenInd"));

		// The activity's "fullScreenInd" extra ("y") says whether it starts full screen.
		if (fullScreen) {
			fullScreenButton.setImageResource(R.drawable.ic_fullscreen_shrink);
		} else {
			fullScreenButton.setImageResource(R.drawable.ic_fullscreen_stretch);
		}
		fullScreenButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if(fullScreenListener!=null) {
					// The listener gets the state before the toggle: while full screen it receives
					// true, then the flag becomes false and the stretch icon is shown.
					fullScreenListener.onFullScreen(fullScreen);
					fullScreen = !fullScreen;

					if (fullScreen) {
						fullScreenButton.setImageResource(R.drawable.ic_fullscreen_shrink);
					} else {
						fullScreenButton.setImageResource(R.drawable.ic_fullscreen_stretch);
					}
				}
			}
		});
	}

	public interface OnFullScrenListener{
		void onFullScreen(boolean isFullScreen);
	}
}
