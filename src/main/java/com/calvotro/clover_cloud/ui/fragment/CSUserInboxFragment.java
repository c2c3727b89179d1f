/*
 * Shows inbox entries in a ListView through a CSInboxListAdapter, using the layout set in the
 * constructor. The item-view listener travels in the arguments Bundle from newInstance and is read
 * back in onCreate. onCreate runs before onCreateView calls initView, so the adapter receives the
 * listener there. setDataList may be called at any time; mDataList keeps the list so that a view
 * built later still shows it.
 */
package com.calvotro.clover_cloud.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvotro.clover_cloud.R;
import com.calvotro.clover_cloud.models.CSInboxEntity;
import com.calvotro.clover_cloud.ui.adapter.CSInboxListAdapter;

import java.util.List;

public class CSUserInboxFragment extends CSBaseFragment {

    private static final String CS_ARG_CREATE_LISTENER = "CS_ARG_CREATE_LISTENER";
    /**
     * Last list given to setDataList. It is null until then, and getDataList returns it as is.
     */
    List<CSInboxEntity.EntriesEntity> mDataList;
    ListView mListInbox;
    CSInboxListAdapter mAdapter;
    CSInboxListAdapter.OnInboxViewListener mInboxViewListener;

    public CSUserInboxFragment() {
        // Must run before onCreateView, which inflates this layout.
        setLayoutId(R.layout.fragment_csuser_inbox);
    }

    @NonNull
    public static CSUserInboxFragment newInstance(CSInboxListAdapter.OnInboxViewListener listener) {
        CSUserInboxFragment fragment = new CSUserInboxFragment();
        Bundle args = new Bundle();
        // The listener goes into the arguments rather than a field, so onCreate reads it the same
        // way whether this factory built the fragment or the system recreated it from its
        // arguments.
        args.putSerializable(CS_ARG_CREATE_LISTENER, listener);
        fragment.setArguments(args);
        return fragment;
    }

    public List<CSInboxEntity.EntriesEntity> getDataList() {
        return mDataList;
    }

    @Override
    protected void initView(LayoutInflater inflater, final ViewGroup container, final ViewGroup root) {
        // This layout reuses the list_setting id for its list.
        mListInbox = root.findViewById(R.id.list_setting);
        mAdapter = new CSInboxListAdapter(getContext());
        // mInboxViewListener is still null here if the fragment was created without arguments.
        mAdapter.setOnInboxViewListener(mInboxViewListener);
        // Entries given before the view existed (or before it was built again) are shown too.
        mAdapter.setDataList(mDataList);
        mListInbox.setAdapter(mAdapter);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The cast yields null when the key is absent.
            mInboxViewListener = (CSInboxListAdapter.OnInboxViewListener)
                    getArguments().getSerializable(CS_ARG_CREATE_LISTENER);
        }
    }

    /**
     * Returns this for chaining. The adapter is refreshed only once the view exists; before that,
     * only mDataList changes, and initView hands it to the adapter.
     */
    public CSUserInboxFragment setDataList(List<CSInboxEntity.EntriesEntity> dataList) {
        mDataList = dataList;
        if (mAdapter != null) {
            mAdapter.setDataList(dataList);
            mAdapter.notifyDataSetChanged();
        }
        return this;
    }
}
