package com.calvotro.clover_app.helpers;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.calvotro.clover_app.R;

/**
 * The privacy notice: a window over the whole screen with links to the privacy policy and the user
 * agreement, and agree / disagree buttons. Whether it was agreed to is the caller's to keep.
 */
public class UserPrivacyDialogHelper {

    /**
     * Shows the notice, whatever was agreed before. Agree and disagree close it before the listener
     * hears of them; the links leave it open. Back is not taken by the window, so the caller can
     * dismiss it there. Returns null when the activity is finishing.
     */
    public static PopupWindow forceShowPrivacyDialog(final Activity activity, View anchorView, final OnPrivacyClickListener listener) {
        if (activity == null || activity.isFinishing() || anchorView == null) {
            return null;
        }
        View content = LayoutInflater.from(activity).inflate(R.layout.cs_dialog_privacy, null);
        final PopupWindow popupWindow = new PopupWindow(content, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
        popupWindow.setOutsideTouchable(false);
        content.findViewById(R.id.privacy_policy).setOnClickListener(v -> {
            if (listener != null) {
                listener.onPrivacyClick(v);
            }
        });
        content.findViewById(R.id.privacy_user_agreement).setOnClickListener(v -> {
            if (listener != null) {
                listener.onUserAgentClick(v);
            }
        });
        content.findViewById(R.id.privacy_confirm).setOnClickListener(v -> {
            popupWindow.dismiss();
            if (listener != null) {
                listener.onConfirmClick(v, activity);
            }
        });
        content.findViewById(R.id.privacy_cancel).setOnClickListener(v -> {
            popupWindow.dismiss();
            if (listener != null) {
                listener.onCancelClick(v, activity);
            }
        });
        popupWindow.showAtLocation(anchorView, Gravity.CENTER, 0, 0);
        return popupWindow;
    }

    public interface OnPrivacyClickListener {
        void onPrivacyClick(View v);

        void onUserAgentClick(View v);

        void onConfirmClick(View v, Activity activity);

        void onCancelClick(View v, Activity activity);
    }
}
