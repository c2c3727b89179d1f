/*
 * Models one row of a backup list for the shared recycler adapter, holding a title and the
 * backup's file path. On tap, the nested view holder opens a dialog with four actions. It passes
 * the chosen file to the backup helper it was given at construction, and passes the delete
 * listener along when deleting.
 */
package com.calvotro.clover_app.models;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.calvotro.clover_app.R;
import com.calvotro.clover_app.adapter.CSCommonRVAdapter;
import com.calvotro.clover_app.helpers.CSBaseBackUpHelper;

import java.io.File;

public class CSBackupListItem extends CSCommonRVAdapter.CSListItemModel {

    public static final int VIEW_TYPE = R.layout.cs_item_backup_text;

    private String mTitle;
    private String mPath;

    @Override
    protected int getLayoutId() {
        return VIEW_TYPE;
    }

    public CSBackupListItem() {
    }

    public CSBackupListItem(String title, String path) {
        this();
        mTitle = title;
        mPath = path;
    }

    public String getPath() {
        return mPath;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * Setters return this so they chain, e.g. new CSBackupListItem().setTitle(t).setPath(p).
     */
    public CSBackupListItem setPath(String path) {
        this.mPath = path;
        return this;
    }

    public CSBackupListItem setTitle(String title) {
        this.mTitle = title;
        return this;
    }

    public static class BaseCategoryViewHolder extends CSCommonRVAdapter.CSCommonViewHolder<CSBackupListItem> {
        CSBaseBackUpHelper.OnDeleteSuccessListener mOnDeleteSuccessListener;
        CSBaseBackUpHelper mBackUpHelper;
        public BaseCategoryViewHolder(View view, CSBaseBackUpHelper.OnDeleteSuccessListener onDeleteSuccessListener, CSBaseBackUpHelper backUpHelper) {
            super(view);
            mOnDeleteSuccessListener = onDeleteSuccessListener;
            mBackUpHelper = backUpHelper;
        }


        private void showOptionsDialog(CSBackupListItem item, Context context, View v) {
            // An item without a path gets no dialog at all, since every action needs the File
            // built from it.
            if (item.getPath() != null) {
                final File file = new File(item.getPath());
                // The order of this array fixes the index handled in handleOptionSelected: 0
                // share, 1 export, 2 delete, 3 use backup.
                final String[] options = new String[]{
                        context.getString(R.string.cs_share),
                        context.getString(R.string.export_file),
                        context.getString(R.string.delete),
                        context.getString(R.string.use_backup)
                };
                new AlertDialog.Builder(context).setTitle(file.getName()).setItems(options, (dialog, which) -> {
                    handleOptionSelected(file, context, dialog, which);
                }).show();
            }
        }

        private void handleOptionSelected(File file, Context context, DialogInterface dialog, int which) {
            // Export, delete and load cast the context to Activity, so the item view must carry an
            // Activity context or these throw ClassCastException; sharing needs no cast.
            switch (which) {
                case 0:
                    mBackUpHelper.shareBackup(file);
                    break;
                case 1:
                    mBackUpHelper.exportFile((Activity) context, file);
                    break;
                case 2:
                    mBackUpHelper.deleteBackup((Activity) context, file, mOnDeleteSuccessListener);
                    break;
                case 3:
                    // Falling into default after this call does nothing more, so the dialog is
                    // still dismissed once below.
                    mBackUpHelper.loadBackupDataASync((Activity) context, file);
                default:
                    break;
            }
            dialog.dismiss();
        }

        @Override
        public void bindTo(CSBackupListItem item) {
            Context context = itemView.getContext();
            setText(R.id.title, item.getTitle());
            // The listener captures this item, so rebinding the holder replaces it and taps act on
            // the newly bound item's path.
            itemView.setOnClickListener((v) -> {
                showOptionsDialog(item, context, v);
            });
        }
    }
}
