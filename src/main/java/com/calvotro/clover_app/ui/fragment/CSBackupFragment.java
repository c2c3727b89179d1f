/*
 * Lists backups in a RecyclerView and lets the user create or import one through the injected
 * CSBaseBackUpHelper. newInstance must supply the helper before the view is built, because
 * refreshBackupData does nothing while the helper or adapter is null. Each refresh reloads the
 * helper's list and, once the adapter already holds a list, animates the change with DiffUtil. Row
 * deletions call back into the same refresh.
 */
package com.calvotro.clover_app.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calvotro.clover_app.R;
import com.calvotro.clover_app.adapter.CSCommonRVAdapter;
import com.calvotro.clover_app.helpers.CSBaseBackUpHelper;
import com.calvotro.clover_app.models.CSBackupListItem;

import java.util.List;

public class CSBackupFragment extends Fragment {

    /**
     * Set only through setBackUpHelper, not through the arguments bundle.
     */
    CSBaseBackUpHelper mBackUpHelper;
    private CSCommonRVAdapter mRVAdapter;


    private void onImportClicked(View view) {
        // Import is handed entirely to the helper; the list is not refreshed here.
        mBackUpHelper.selectImportBackup(getActivity());
    }

    private void onBackupClicked(RecyclerView recyclerView, View view) {
        // The refresh runs right after doBackup returns, and then the list goes back to its first
        // row.
        mBackUpHelper.doBackup(getActivity());
        refreshBackupData();
        recyclerView.scrollToPosition(0);
    }

    private void initView(View view) {
        RecyclerView recyclerView = view.findViewById(R.id.list_backup);
        Button buttonBackup = view.findViewById(R.id.button_backup);
        Button buttonImport = view.findViewById(R.id.button_import);
        setButtonStyle(buttonBackup);
        setButtonStyle(buttonImport);
        // Passing this::refreshBackupData as the delete listener makes each successful row delete
        // reload the list.
        mRVAdapter = new CSCommonRVAdapter(new CSBackupRVFactory(getContext(), this::refreshBackupData, mBackUpHelper));

        refreshBackupData();
        recyclerView.setAdapter(mRVAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        buttonImport.setOnClickListener(this::onImportClicked);
        buttonBackup.setOnClickListener((v -> onBackupClicked(recyclerView, v)));
    }

    public static CSBackupFragment newInstance(CSBaseBackUpHelper backupHelper) {
        CSBackupFragment fragment = new CSBackupFragment();
        fragment.setBackUpHelper(backupHelper);
        return fragment;

    }

    public CSBaseBackUpHelper getBackUpHelper() {
        return mBackUpHelper;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_csbackup, container, false);
        initView(view);
        return view;
    }

    /**
     * 跟新数据
     */
    public void refreshBackupData() {
        if (mRVAdapter == null || mBackUpHelper == null) {
            return;
        }
        List<CSBackupListItem> data = mBackUpHelper.getBackupList();
        List oldData = mRVAdapter.getDataList();
        // With no previous list there is nothing to diff against, so the new data is set directly.
        if (oldData != null) {
            // The diff is computed against the old list before setDataList swaps in the new one,
            // then dispatched so the adapter animates only the affected rows. The true argument
            // turns on move detection.
            DiffUtil.DiffResult result = DiffUtil.calculateDiff(new DiffCallBack(oldData, data), true);
            mRVAdapter.setDataList(data);
            result.dispatchUpdatesTo(mRVAdapter);
        } else {
            mRVAdapter.setDataList(data);
        }

    }

    public CSBackupFragment setBackUpHelper(CSBaseBackUpHelper backUpHelper) {
        this.mBackUpHelper = backUpHelper;
        return this;
    }

    /**
     * Hook called on both buttons before their click listeners are set. A subclass can override it
     * to style them.
     */
    protected void setButtonStyle(Button button) {
        // 默认不做操作
    }

    private static class CSBackupRVFactory extends CSCommonRVAdapter.CSCommonRVFactory {

        CSBaseBackUpHelper.OnDeleteSuccessListener mOnDeleteSuccessListener;
        CSBaseBackUpHelper mBaseBackUpHelper;

        CSBackupRVFactory(Context context, CSBaseBackUpHelper.OnDeleteSuccessListener listener, CSBaseBackUpHelper backUpHelper) {
            super(context);
            this.mOnDeleteSuccessListener = listener;
            this.mBaseBackUpHelper = backUpHelper;
        }

        @Override
        protected CSCommonRVAdapter.CSCommonViewHolder createViewHolder(View view, int itemType) {
            // Only the backup row type gets a holder; any other type returns null.
            if (itemType == CSBackupListItem.VIEW_TYPE) {
                return new CSBackupListItem.BaseCategoryViewHolder(view, mOnDeleteSuccessListener, mBaseBackUpHelper);
            }
            return null;
        }

    }

    private static class DiffCallBack extends DiffUtil.Callback {

        private List<CSBackupListItem> mOldDatas;
        private List<CSBackupListItem> mNewDatas;

        public DiffCallBack(List<CSBackupListItem> oldData, List<CSBackupListItem> newData) {
            this.mOldDatas = oldData;
            this.mNewDatas = newData;
        }

        @Override
        public int getNewListSize() {
            // A null new list counts as empty, so diffing to null removes every row.
            return mNewDatas != null ? mNewDatas.size() : 0;
        }

        @Override
        public int getOldListSize() {
            return mOldDatas != null ? mOldDatas.size() : 0;
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            // Rows are matched by title alone, so two backups with the same title count as one
            // item for diffing.
            return mOldDatas.get(oldItemPosition).getTitle().equals(mNewDatas.get(newItemPosition).getTitle());
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            // Every matched pair is reported unchanged, so the diff dispatches only insertions,
            // removals and moves, never content changes.
            return true;
        }
    }

}
