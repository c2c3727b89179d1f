/*
 * Shows a settings list for one user, in one of two page types: the full user settings page or a
 * shorter security page. The two factory methods differ only in the page type they put into the
 * arguments, next to the user and the view listener. onCreate reads those three values. initView
 * then builds a CSSettingListAdapter with the item types for the page, the user and the listener.
 * setUser can replace the user at any time and refreshes the adapter once the view exists.
 */
package com.calvotro.clover_cloud.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvotro.clover_cloud.R;
import com.calvotro.clover_cloud.models.user_entities.CSUserEntity;
import com.calvotro.clover_cloud.ui.adapter.CSSettingListAdapter;

public class CSUserSettingFragment extends CSBaseFragment {
    private static final String CS_ARG_USER = "CS_ARG_USER";
    private static final String CS_ARG_PAGE_TYPE = "CS_ARG_PAGE_TYPE";
    private static final String CS_ARG_CREATE_LISTENER = "CS_ARG_CREATE_LISTENER";
    /**
     * Page type values stored under CS_ARG_PAGE_TYPE. initView treats any value other than
     * PAGE_TYPE_USER_SETTING as the security page.
     */
    private static final int PAGE_TYPE_USER_SETTING = 0;
    private static final int PAGE_TYPE_SECURITY = 1;
    CSUserEntity mUser;
    ListView mListSetting;
    CSSettingListAdapter mSettingListAdapter;
    /**
     * Stays 0 (PAGE_TYPE_USER_SETTING) when the fragment has no arguments.
     */
    int mPageType;
    CSSettingListAdapter.OnCreateViewListener mOnCreateViewListener;

    /**
     * Instances are built through newInstance or newSecurityInstance. Both put the user, page type
     * and listener into the arguments. The constructor is public so that the system can recreate
     * the fragment from them.
     */
    public CSUserSettingFragment() {
        setLayoutId(R.layout.fragment_user_setting);
    }

    @NonNull
    public static CSUserSettingFragment newInstance(
            CSUserEntity user,
            CSSettingListAdapter.OnCreateViewListener listener
    ) {
        CSUserSettingFragment fragment = new CSUserSettingFragment();
        Bundle args = new Bundle();
        args.putSerializable(CS_ARG_USER, user);
        args.putInt(CS_ARG_PAGE_TYPE, PAGE_TYPE_USER_SETTING);
        args.putSerializable(CS_ARG_CREATE_LISTENER, listener);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    public static CSUserSettingFragment newSecurityInstance(
            CSUserEntity user,
            CSSettingListAdapter.OnCreateViewListener listener
    ) {
        CSUserSettingFragment fragment = new CSUserSettingFragment();
        Bundle args = new Bundle();
        args.putSerializable(CS_ARG_USER, user);
        args.putInt(CS_ARG_PAGE_TYPE, PAGE_TYPE_SECURITY);
        args.putSerializable(CS_ARG_CREATE_LISTENER, listener);
        fragment.setArguments(args);
        return fragment;
    }

    public CSUserEntity getUser() {
        return mUser;
    }

    @Override
    protected void initView(LayoutInflater inflater, final ViewGroup container, final ViewGroup root) {
        mListSetting = root.findViewById(R.id.list_setting);
        // The adapter is built from the activity as its context.
        mSettingListAdapter = new CSSettingListAdapter(getActivity());
        mListSetting.setAdapter(mSettingListAdapter);

        // setting item types shown in the list; CS_SETTING_TYPE_LINE is a separator
        int[] types;
        // The user page lists profile, security and log-out items. Every other page type gets the
        // shorter list, which ends in the delete item.
        if (mPageType == PAGE_TYPE_USER_SETTING) {
            types = new int[]{
                    CSSettingListAdapter.CS_SETTING_TYPE_USER_AVATAR,
                    CSSettingListAdapter.CS_SETTING_TYPE_USER_COVER,
                    CSSettingListAdapter.CS_SETTING_TYPE_LINE,
                    CSSettingListAdapter.CS_SETTING_TYPE_USER_NAME,
                    CSSettingListAdapter.CS_SETTING_TYPE_USER_ID,
                    CSSettingListAdapter.CS_SETTING_TYPE_USER_EMAIL,
                    CSSettingListAdapter.CS_SETTING_TYPE_USER_LOCATION,
                    CSSettingListAdapter.CS_SETTING_TYPE_USER_ABOUT,
                    CSSettingListAdapter.CS_SETTING_TYPE_LINE,
                    CSSettingListAdapter.CS_SETTING_TYPE_SECURITY_INFO,
                    CSSettingListAdapter.CS_SETTING_TYPE_USER_PASSWORD,
                    CSSettingListAdapter.CS_SETTING_TYPE_LINE,
                    CSSettingListAdapter.CS_SETTING_TYPE_USER_LOG_OUT};
        } else {
            types = new int[]{
                    CSSettingListAdapter.CS_SETTING_TYPE_USER_ID,
                    CSSettingListAdapter.CS_SETTING_TYPE_USER_EMAIL,
                    CSSettingListAdapter.CS_SETTING_TYPE_LINE,
                    CSSettingListAdapter.CS_SETTING_TYPE_USER_PASSWORD,
                    CSSettingListAdapter.CS_SETTING_TYPE_LINE,
                    CSSettingListAdapter.CS_SETTING_TYPE_USER_DELETE};
        }

        // The types, the user and the listener are all set after setAdapter. mUser may come from
        // the arguments or from an earlier setUser call.
        mSettingListAdapter.setSettingTypes(types);
        mSettingListAdapter.setUserEntity(mUser);
        mSettingListAdapter.setOnCreateViewListener(mOnCreateViewListener);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // A user given through setUser before this runs is newer than the one in the arguments.
            if (mUser == null) mUser = (CSUserEntity) getArguments().getSerializable(CS_ARG_USER);
            // getInt returns 0 for a missing key, which selects the user settings page.
            mPageType = getArguments().getInt(CS_ARG_PAGE_TYPE);
            // The cast yields null when no listener was stored.
            mOnCreateViewListener = (CSSettingListAdapter.OnCreateViewListener)
                    getArguments().getSerializable(CS_ARG_CREATE_LISTENER);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Returns this for chaining. Before the view exists, only mUser changes, and initView passes
     * it to the adapter.
     */
    public CSUserSettingFragment setUser(CSUserEntity user) {
        mUser = user;
        if (mSettingListAdapter != null) {
            mSettingListAdapter.setUserEntity(user);
            mSettingListAdapter.notifyDataSetChanged();
        }
        return this;
    }
}
