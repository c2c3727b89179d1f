/*
 * Builds the rows of a user settings list from an int array of setting type codes, one row per
 * code, using three row layouts: an editable text row for name, location and about, a divider for
 * the line code, and a base title/summary row for every other code. The caller configures the
 * adapter through chained setters for the code array, the user entity and a listener. getView
 * reads the entity to fill rows, and the edit rows write changes back into that same entity as the
 * user types. Image rows start a system picker whose result comes back to the activity by request
 * code, while password, deletion, security and log-out rows hand off to the listener or the
 * network controller it supplies.
 */
package com.calvotro.clover_cloud.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvotro.clover_cloud.R;
import com.calvotro.clover_cloud.models.user_entities.CSUserEntity;
import com.calvotro.clover_cloud.net.CSCloudNetController;
import com.calvotro.clover_cloud.ui.CSCloudHelper;

import java.io.Serializable;

public class CSSettingListAdapter extends BaseAdapter {


    /**
     * Row codes for the array passed to setSettingTypes; getItemViewType maps name, location and
     * about to the edit layout, the line code to the divider, and every other code to the base
     * layout.
     */
    public final static int CS_SETTING_TYPE_USER_AVATAR = 100;
    public final static int CS_SETTING_TYPE_USER_COVER = 101;
    public final static int CS_SETTING_TYPE_USER_NAME = 102;
    public final static int CS_SETTING_TYPE_USER_ID = 103;
    public final static int CS_SETTING_TYPE_USER_LOCATION = 104;
    public final static int CS_SETTING_TYPE_USER_ABOUT = 105;
    public final static int CS_SETTING_TYPE_USER_PHONE = 106;
    public final static int CS_SETTING_TYPE_USER_PASSWORD = 107;
    public final static int CS_SETTING_TYPE_SECURITY_INFO = 108;
    public final static int CS_SETTING_TYPE_USER_EMAIL = 109;
    public final static int CS_SETTING_TYPE_USER_DELETE = 110;
    public final static int CS_SETTING_TYPE_USER_LOG_OUT = 111;
    /**
     * Divider code, kept apart from the 1xx row codes; getView has no case for it, so a line row
     * is returned as inflated.
     */
    public final static int CS_SETTING_TYPE_LINE = 200;
    public final static int CS_IMAGE_TYPE_AVATAR = 0;
    public final static int CS_IMAGE_TYPE_COVER = 1;


    /**
     * Request codes passed to startActivityForResult by the two image pickers, so the activity's
     * result handler can tell whether the chosen image is meant for the avatar (11) or the cover
     * (12).
     */
    public final static int CS_REQUEST_CODE_SELECT_AVATAR_IMAGE = 11;
    public final static int CS_REQUEST_CODE_SELECT_COVER_IMAGE = 12;
    public final static int CS_REQUEST_CODE_EDIT_IMAGE = 13;


    /**
     * Held as an Activity rather than a plain Context because the image pickers call
     * startActivityForResult on it.
     */
    Activity mContext;
    private LayoutInflater mLayoutInflater;
    /**
     * Row codes in display order; null means an empty list, since getCount then returns 0.
     */
    int[] mSettingTypes;
    /**
     * Shared with the edit rows: their watchers write name, location and bio straight into this
     * object, so any other holder of the same reference sees the edits.
     */
    CSUserEntity mUserEntity;
    /**
     * Optional; when null, image rows stay empty and password, deletion, security and log-out taps
     * do nothing.
     */
    OnCreateViewListener mOnCreateViewListener;

    /**
     * Values returned by getItemViewType; they must stay within 0 to getViewTypeCount()-1 because
     * the list view uses them to index its pools of recycled rows.
     */
    private static final int VIEW_TYPE_NORMAL = 0;
    private static final int VIEW_TYPE_EDIT = 1;
    private static final int VIEW_TYPE_LINE = 2;

    public CSSettingListAdapter(Activity context) {
        this.mContext = context;
        this.mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return (mSettingTypes != null) ? mSettingTypes.length : 0;
    }

    /**
     * Must equal the number of VIEW_TYPE constants, so a new layout kind needs this raised too.
     */
    @Override
    public int getViewTypeCount() {
        // Returns the number of types of Views that will be created by getView().
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        // Get the type of View that will be created by getView() for the specified item.

        int setting_type = mSettingTypes[position];
        // Example: for the array {100, 200, 102}, positions 0, 1 and 2 give VIEW_TYPE_NORMAL,
        // VIEW_TYPE_LINE and VIEW_TYPE_EDIT.
        switch (setting_type) {
            case CS_SETTING_TYPE_USER_NAME:
            case CS_SETTING_TYPE_USER_ABOUT:
            case CS_SETTING_TYPE_USER_LOCATION:
                return VIEW_TYPE_EDIT;
            case CS_SETTING_TYPE_LINE:
                return VIEW_TYPE_LINE;
            default:
                return VIEW_TYPE_NORMAL;
        }

    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Inflates a layout only when the list passes no recycled row, caches the looked-up children
     * in a ViewHolder tag, then resets the row and refills it for the code at this position.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Mirrors getCount, which reports zero rows when no array is set.
        if (mSettingTypes == null) {
            return null;
        }
        ViewHolder holder;
        int itemViewType = getItemViewType(position);
        // A recycled convertView always has this position's view type, because the list takes it
        // from the pool chosen by getItemViewType, so its tag holds a holder for the matching
        // layout.
        if (convertView == null) {
            holder = new ViewHolder();

            switch (itemViewType) {
                case VIEW_TYPE_EDIT:
                    convertView = mLayoutInflater.inflate(R.layout.cs_item_setting_edit, null);
                    break;
                case VIEW_TYPE_LINE:
                    convertView = mLayoutInflater.inflate(R.layout.cs_item_line, null);
                    break;
                default:
                    convertView = mLayoutInflater.inflate(R.layout.cs_item_setting_base, null);
                    break;
            }

            // Each lookup yields null when the inflated layout lacks that id; the null checks on
            // content and summary below cover that.
            holder.title = convertView.findViewById(R.id.title);
            holder.summary = convertView.findViewById(R.id.summary);
            holder.content = convertView.findViewById(R.id.widget_frame);
            holder.editInput = convertView.findViewById(R.id.edit_input);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        int setting_type = mSettingTypes[position];

        // Avatar and cover rows add a fresh ImageView on each bind, so the old one must be removed
        // first or a recycled row would show two images.
        if (holder.content != null) {
            holder.content.removeAllViews();
        }

        // default setting
        convertView.setOnClickListener(null);
        // A recycled row keeps the summary and the text watcher of the row it showed before. The
        // old watcher goes before any setText below, so it can't write into another field.
        if (holder.summary != null) {
            holder.summary.setText(null);
        }
        if (holder.watcher != null) {
            // editInput is non-null here, since a watcher is only stored on rows built from the
            // edit layout.
            holder.editInput.removeTextChangedListener(holder.watcher);
            holder.watcher = null;
        }

        switch (setting_type) {
            case CS_SETTING_TYPE_USER_AVATAR:
                holder.title.setText(R.string.cs_user_setting_avatar);
                // The tap goes through CSCloudHelper.setOnClickListenerWithoutDuplicate, unlike
                // the plain setOnClickListener used by the password and deletion rows.
                CSCloudHelper.setOnClickListenerWithoutDuplicate(convertView, this::pickAvatarImage);
                // getDimension returns pixels as a float, truncated here; the same value is used
                // for width and height, giving a square image.
                int size = (int) mContext.getResources().getDimension(R.dimen.user_icon_width);
                ImageView userAvatarImageView = new ImageView(mContext);
                // The ImageView is handed over empty with code 100 and is added to the row whether
                // or not a listener filled it.
                if (mOnCreateViewListener != null) {
                    mOnCreateViewListener.showUserImage(userAvatarImageView, setting_type);
                }
                LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(size, size);
                iconLp.rightMargin = CSCloudHelper.dp2px(8);
                holder.content.addView(userAvatarImageView, iconLp);
                break;
            // Same as the avatar row except for the title, the picker request code 12 and the code
            // 101 passed to showUserImage.
            case CS_SETTING_TYPE_USER_COVER:
                holder.title.setText(R.string.cs_user_setting_cover);
                CSCloudHelper.setOnClickListenerWithoutDuplicate(convertView, this::pickCoverImage);
                size = (int) mContext.getResources().getDimension(R.dimen.user_icon_width);
                ImageView userCoverImageView = new ImageView(mContext);
                if (mOnCreateViewListener != null) {
                    mOnCreateViewListener.showUserImage(userCoverImageView, setting_type);
                }
                LinearLayout.LayoutParams coverLp = new LinearLayout.LayoutParams(size, size);
                coverLp.rightMargin = CSCloudHelper.dp2px(8);
                holder.content.addView(userCoverImageView, coverLp);
                break;
            case CS_SETTING_TYPE_USER_NAME:
                holder.title.setText(R.string.cs_user_setting_name);
                holder.editInput.setHint(R.string.cs_user_setting_name_hint);
                if (mUserEntity != null) {
                    // A null nickname leaves the field showing only its hint.
                    holder.editInput.setText(mUserEntity.getNickname());
                }
                // The text is filled in before this watcher is attached, so this watcher does not
                // see the initial fill. Each later edit is written straight into mUserEntity, with
                // no separate save step; with no user there is nothing to write into.
                holder.editInput.addTextChangedListener(holder.watcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        if (mUserEntity != null) mUserEntity.setNickname(s.toString());
                    }
                });
                break;
            case CS_SETTING_TYPE_USER_ID:
                // The title is a literal string, not a resource, so it does not follow the app's
                // translations.
                holder.title.setText("iCity ID");
                // Read-only: the username goes into the summary, with no click action and no edit
                // field.
                if (mUserEntity != null) {
                    holder.summary.setText(mUserEntity.getUsername());
                }
                break;
            case CS_SETTING_TYPE_USER_LOCATION:
                holder.title.setText(R.string.cs_user_setting_location);
                holder.editInput.setHint(R.string.cs_user_setting_location_hint);
                // Both the user and its info object must exist; if either is null the field shows
                // only its hint and the watcher drops edits through the same check.
                if (mUserEntity != null && mUserEntity.getInfo() != null) {
                    holder.editInput.setText(mUserEntity.getInfo().getLocation());
                }
                holder.editInput.addTextChangedListener(holder.watcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        if (mUserEntity != null && mUserEntity.getInfo() != null) mUserEntity.getInfo().setLocation(s.toString());
                    }
                });
                break;
            case CS_SETTING_TYPE_USER_ABOUT:
                holder.title.setText(R.string.cs_user_setting_about);
                holder.editInput.setHint(R.string.cs_user_setting_about_hint);
                // Five lines caps the field's visible height; it does not limit the length of the
                // bio.
                holder.editInput.setMaxLines(5);
                if (mUserEntity != null && mUserEntity.getInfo() != null) {
                    holder.editInput.setText(mUserEntity.getInfo().getBio());
                }
                holder.editInput.addTextChangedListener(holder.watcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        if (mUserEntity != null && mUserEntity.getInfo() != null) mUserEntity.getInfo().setBio(s.toString());
                    }
                });
                break;
            case CS_SETTING_TYPE_USER_EMAIL:
                holder.title.setText("Email");
                if (mUserEntity != null) {
                    // Read-only like the ID row; the masked address is shown as returned.
                    holder.summary.setText(mUserEntity.getMasked_email());
                }
                break;
            case CS_SETTING_TYPE_USER_PASSWORD:
                holder.title.setText(R.string.cs_user_setting_password);
                // Tapping asks the listener's network controller to reset the password; with no
                // listener nothing happens.
                convertView.setOnClickListener(this::requestPasswordReset);
                break;
            case CS_SETTING_TYPE_SECURITY_INFO:
                holder.title.setText(R.string.cs_user_setting_security_info);
                // The lambda captures this row's code (108) so the listener learns which row was
                // tapped.
                convertView.setOnClickListener(view ->
                        notifySecurityInfoClicked(setting_type, view));
                break;
            case CS_SETTING_TYPE_USER_DELETE:
                holder.title.setText(R.string.cs_user_setting_delete);
                // Unlike the other base rows, the summary comes from a resource rather than the
                // user entity.
                holder.summary.setText(R.string.cs_user_setting_summary_delete);
                convertView.setOnClickListener(this::requestUserDeletion);
                break;
            case CS_SETTING_TYPE_USER_LOG_OUT:
                holder.title.setText(R.string.cs_user_setting_exit);
                // Reports code 111 through the same onViewClicked callback as security info; the
                // listener tells them apart by the type argument.
                convertView.setOnClickListener(view ->
                        notifyLogOutClicked(setting_type, view));
                break;
        }
        return convertView;
    }

    private void pickAvatarImage(View v) {
        Intent i = new Intent();
        i.setType("image/*");
        i.setAction(Intent.ACTION_GET_CONTENT);
        mContext.startActivityForResult(i, CS_REQUEST_CODE_SELECT_AVATAR_IMAGE);
    }

    /**
     * Same as pickAvatarImage, but the result arrives under request code 12.
     */
    private void pickCoverImage(View v) {
        Intent i = new Intent();
        i.setType("image/*");
        i.setAction(Intent.ACTION_GET_CONTENT);
        mContext.startActivityForResult(i, CS_REQUEST_CODE_SELECT_COVER_IMAGE);
    }

    /**
     * Passes the activity to the controller; does nothing when no listener is set.
     */
    private void requestPasswordReset(View v) {
        if (mOnCreateViewListener != null) {
            mOnCreateViewListener.getCloudNetController().resetPassword(mContext);
        }
    }

    /**
     * Passes the activity to the controller; does nothing when no listener is set.
     */
    private void requestUserDeletion(View v) {
        if (mOnCreateViewListener != null) {
            mOnCreateViewListener.getCloudNetController().deleteUser(mContext);
        }
    }


    /**
     * Builds a standalone edit field with text size 14 in scaled pixels, spanning the parent's
     * width; its layout params type expects a LinearLayout parent.
     */
    private EditText getInputEditText() {
        EditText e = new EditText(mContext);
        e.setTextSize(14);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        e.setLayoutParams(layoutParams);
        return e;
    }

    /**
     * Forwards the tap with the activity, the tapped row as anchor and the row code.
     */
    private void notifySecurityInfoClicked(int type, View view) {
        if (mOnCreateViewListener != null) {
            mOnCreateViewListener.onViewClicked(mContext, view, type);
        }
    }

    private void notifyLogOutClicked(int type, View view) {
        if (mOnCreateViewListener != null) {
            mOnCreateViewListener.onViewClicked(mContext, view, type);
        }
    }

    public int[] getSettingTypes() {
        return mSettingTypes;
    }

    public CSUserEntity getUserEntity() {
        return mUserEntity;
    }

    /**
     * Setters return this so calls chain, as in new
     * CSSettingListAdapter(a).setSettingTypes(t).setUserEntity(u); none calls
     * notifyDataSetChanged, so rows already on screen keep their contents until the list
     * refreshes.
     */
    public CSSettingListAdapter setUserEntity(CSUserEntity mUserEntity) {
        this.mUserEntity = mUserEntity;
        return this;
    }

    /**
     * The array is kept by reference; changing its elements later changes the rows on their next
     * bind.
     */
    public CSSettingListAdapter setSettingTypes(int[] mSettingTypes) {
        this.mSettingTypes = mSettingTypes;
        return this;
    }

    public OnCreateViewListener getOnCreateViewListener() {
        return mOnCreateViewListener;
    }

    public CSSettingListAdapter setOnCreateViewListener(OnCreateViewListener onCreateViewListener) {
        mOnCreateViewListener = onCreateViewListener;
        return this;
    }

    /**
     * Cached child views of one row plus the watcher attached to its edit field, kept so the next
     * bind can detach it; fields stay null where the layout lacks that view.
     */
    public static class ViewHolder {
        public TextView title;
        public TextView summary;
        public LinearLayout content;
        public EditText editInput;
        public TextWatcher watcher;
    }

    /**
     * Being Serializable, an implementation can be put into a Bundle or Intent extra, provided its
     * own fields are serializable too.
     */
    public interface OnCreateViewListener extends Serializable {
        void showUserImage(ImageView imageView, int type);

        void onViewClicked(Context context, View anchor, int type);

        CSCloudNetController getCloudNetController();
    }

}
