/*
 * Shows one page of a sync setup flow, chosen by the page type passed to newInstance. The pages
 * are a welcome page (two variants sharing one layout), a choice among three sync sources, and a
 * choice between two sources for loading a backup. onCreateView inflates the outer layout once and
 * calls initView, which fills the content and button areas with page-specific layouts and wires
 * their clicks. Option clicks update mSelectedItem, and the buttons report positive or negative,
 * the page type and the current selection to the host activity, but only if it implements
 * OnFragmentInteractionListener. The close icon finishes the activity.
 */
package com.calvotro.clover_cloud.ui.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calvotro.clover_cloud.R;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link SyncInitFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SyncInitFragment extends Fragment {
    public static final int PAGE_TYPE_WELCOME = 0;
    public static final int PAGE_TYPE_START_SYNC = 1;
    public static final int PAGE_TYPE_LOAD_BACKUP = 2;
    /**
     * Uses the same layout as PAGE_TYPE_WELCOME. Only the page type reported to the listener tells
     * the two apart.
     */
    public static final int PAGE_TYPE_WELCOME_NO_COMMIT = 3;
    private static final String ARG_PAGE_TYPE = "ARG_PAGE_TYPE";

    private int mPageType;
    ImageView mImageClose;
    ImageView mImageCloud;
    FrameLayout mLayoutContent;
    FrameLayout mLayoutButtons;
    ViewGroup mRootView;
    /**
     * 1-based index of the chosen option. The two selection pages click their first option while
     * building, so it reads 1 until the user picks another.
     */
    int mSelectedItem = 1;

    /**
     * Set in onAttach only when the host implements the interface, and cleared in onDetach.
     */
    private OnFragmentInteractionListener mListener;

    public SyncInitFragment() {
        // Required empty public constructor
    }

    /**
     * Converts dp to pixels with the system display density and truncates the result. For example,
     * 80 dp at density 2.0 gives 160 px, and at density 1.5 gives 120 px.
     */
    public static int dp2px(float dipValue) {
        final float scale = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dipValue * scale);
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment SyncInitFragment.
     */
    public static SyncInitFragment newInstance(int pageType) {
        SyncInitFragment fragment = new SyncInitFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE_TYPE, pageType);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Runs once per instance, because onCreateView reuses mRootView. Content and buttons are
     * inflated without a parent and added to their frames after the switch.
     */
    protected void initView(LayoutInflater inflater,
                            final ViewGroup container,
                            final ViewGroup root) {
        mImageClose = root.findViewById(R.id.image_close);
        mImageCloud = root.findViewById(R.id.image_cloud);
        mLayoutContent = root.findViewById(R.id.layout_content);
        mLayoutButtons = root.findViewById(R.id.layout_buttons);

        mImageClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes the host activity without notifying mListener.
                getActivity().finish();
            }
        });

        View content = null;
        View buttons = null;

        switch (mPageType) {
            case PAGE_TYPE_WELCOME_NO_COMMIT:
            case PAGE_TYPE_WELCOME:
                // The view is inflated without a parent, so its layout params are set here by
                // hand.
                content = inflater.inflate(R.layout.cs_include_sync_content_welcome, null, false);
                buttons = inflater.inflate(R.layout.cs_include_sync_button_init, null, false);
                // Full width and wrapped height, centered inside the content frame.
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.gravity = Gravity.CENTER;
                content.setLayoutParams(lp);

                TextView confirm = buttons.findViewById(R.id.text_confirm);
                confirm.setText(R.string.cs_user_sync_confirm);

                confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Welcome pages have no options, so they report 0 as the selection.
                        onButtonPressed(true, 0);
                    }
                });
                break;
            case PAGE_TYPE_START_SYNC:
                ((LinearLayout.LayoutParams)mImageCloud.getLayoutParams()).topMargin = -1 * dp2px(80);
                content = inflater.inflate(R.layout.cs_include_sync_content_select, null, false);
                buttons = inflater.inflate(R.layout.cs_include_sync_button_init, null, false);
                // lp and confirm were declared in the welcome case. Java switch cases share one
                // scope, so this case assigns them again.
                lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.gravity = Gravity.CENTER;
                content.setLayoutParams(lp);
                // Each option box holds text_title, text_sub_title and image_icon children, which
                // are filled below.
                final ViewGroup box1 = content.findViewById(R.id.item_1);
                final ViewGroup box2 = content.findViewById(R.id.item_2);
                final ViewGroup box3 = content.findViewById(R.id.item_3);
                ((TextView) box1.findViewById(R.id.text_title)).setText(R.string.cs_sync_title_merge);
                ((TextView) box1.findViewById(R.id.text_sub_title)).setText(R.string.cs_sync_title_merge_hint);
                ((ImageView) box1.findViewById(R.id.image_icon)).setImageResource(R.drawable.cs_ic_sync_merge);

                ((TextView) box2.findViewById(R.id.text_title)).setText(R.string.cs_sync_title_cloud);
                ((TextView) box2.findViewById(R.id.text_sub_title)).setText(R.string.cs_sync_title_cloud_hint);
                ((ImageView) box2.findViewById(R.id.image_icon)).setImageResource(R.drawable.cs_ic_sync_server);

                ((TextView) box3.findViewById(R.id.text_title)).setText(R.string.cs_sync_title_local);
                ((TextView) box3.findViewById(R.id.text_sub_title)).setText(R.string.cs_sync_title_local_hint);
                ((ImageView) box3.findViewById(R.id.image_icon)).setImageResource(R.drawable.cs_ic_sync_local);

                // Shared by all three boxes. It clears every box, selects the clicked one and maps
                // its id to 1, 2 or 3. Any other id leaves mSelectedItem unchanged.
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        box1.setSelected(false);
                        box2.setSelected(false);
                        box3.setSelected(false);
                        v.setSelected(true);
                        if (v.getId() == R.id.item_1) {
                            mSelectedItem = 1;
                        } else if (v.getId() == R.id.item_2) {
                            mSelectedItem = 2;
                        } else if (v.getId() == R.id.item_3) {
                            mSelectedItem = 3;
                        }
                    }
                };

                box1.setOnClickListener(listener);
                box2.setOnClickListener(listener);
                box3.setOnClickListener(listener);
                // Selects the first option up front, so one box is highlighted and mSelectedItem
                // is 1 before any user click.
                box1.callOnClick();

                confirm = buttons.findViewById(R.id.text_confirm);
                confirm.setText(R.string.cs_user_sync_confirm);
                confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads mSelectedItem when clicked, so it reports the latest choice rather
                        // than the value at build time.
                        onButtonPressed(true, mSelectedItem);
                    }
                });
                break;
            case PAGE_TYPE_LOAD_BACKUP:
                ((LinearLayout.LayoutParams)mImageCloud.getLayoutParams()).topMargin = -1 * dp2px(50);
                content = inflater.inflate(R.layout.cs_include_sync_content_load_backup, null, false);
                buttons = inflater.inflate(R.layout.cs_include_sync_button_load, null, false);
                lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.gravity = Gravity.CENTER;
                content.setLayoutParams(lp);

                final View box1x = content.findViewById(R.id.item_1);
                final View box2x = content.findViewById(R.id.item_2);

                ((TextView) box1x.findViewById(R.id.text_title)).setText(R.string.cs_sync_title_merge);
                ((TextView) box1x.findViewById(R.id.text_sub_title)).setText(R.string.cs_sync_title_merge_hint);
                ((ImageView) box1x.findViewById(R.id.image_icon)).setImageResource(R.drawable.cs_ic_sync_merge);

                ((TextView) box2x.findViewById(R.id.text_title)).setText(R.string.cs_sync_title_local_backup);
                ((TextView) box2x.findViewById(R.id.text_sub_title)).setText(R.string.cs_sync_title_local_hint);
                ((ImageView) box2x.findViewById(R.id.image_icon)).setImageResource(R.drawable.cs_ic_sync_local);

                // Same selection logic as the start-sync page, for two boxes mapped to 1 and 2.
                View.OnClickListener listenerx = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        box1x.setSelected(false);
                        box2x.setSelected(false);
                        v.setSelected(true);
                        if (v.getId() == R.id.item_1) {
                            mSelectedItem = 1;
                        } else if (v.getId() == R.id.item_2) {
                            mSelectedItem = 2;
                        }
                    }
                };

                box1x.setOnClickListener(listenerx);
                box2x.setOnClickListener(listenerx);

                // Starts with the first option selected, which resets mSelectedItem to 1.
                box1x.callOnClick();

                confirm = buttons.findViewById(R.id.text_confirm);
                TextView cancel = buttons.findViewById(R.id.text_cancel);
                cancel.setText(R.string.cancel);
                confirm.setText(R.string.cs_user_load_backup);

                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancel still passes the current selection, with positive set to false.
                        onButtonPressed(false, mSelectedItem);
                    }
                });

                confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onButtonPressed(true, mSelectedItem);
                    }
                });
                break;
            default:
                break;
        }

        // Both stay null for unknown page types (the default branch), which leaves the two frames
        // empty.
        if (content != null) {
            mLayoutContent.addView(content);
        }
        if (buttons != null) {
            mLayoutButtons.addView(buttons);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface leaves mListener null, and button presses
        // are then dropped.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
    }

    public void onButtonPressed(boolean positive, int selectItem) {
        if (mListener != null) {
            // Passes mPageType, so the host can tell which page, including which welcome variant,
            // sent the press.
            mListener.onFragmentButtonClicked(positive, mPageType, selectItem);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // A missing key yields 0, which is PAGE_TYPE_WELCOME.
            mPageType = getArguments().getInt(ARG_PAGE_TYPE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (mRootView == null) {
            // No onDestroyView override clears mRootView, so a later onCreateView reuses this view
            // after detaching it below, and initView does not run again.
            mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_cssync_init, container, false);
            initView(inflater, container, mRootView);
        } else {
            ViewGroup parent = (ViewGroup) mRootView.getParent();
            if (parent != null) {
                parent.removeView(mRootView);
            }
        }
        return mRootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that presses after detach reach no listener.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * positive is true for confirm and false for cancel. selectedItem is 0 on welcome pages,
         * otherwise the 1-based option index.
         */
        void onFragmentButtonClicked(boolean positive, int pageType, int selectedItem);
    }
}
