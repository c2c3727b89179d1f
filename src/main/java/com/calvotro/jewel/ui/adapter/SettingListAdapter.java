/*
 * Backs a settings list in which the caller supplies an array of setting-type codes through
 * setSettingTypes, and each code becomes one row. getItemViewType maps each code to one of three
 * row layouts: a separator line, a signed-in user card, or a normal row. getView inflates or
 * recycles that layout, using a ViewHolder stored as the row's tag, then fills in the text and
 * attaches the click action for the code. Click actions open confirmation or single-choice
 * dialogs, start other screens, or call presenters. Dialogs that change a stored preference call
 * notifyDataSetChanged so the row re-reads the new value.
 */
package com.calvotro.jewel.ui.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvotro.jewel.R;

import com.calvotro.clover_cloud.models.user_entities.CSUserEntity;
import com.calvotro.clover_cloud.presenter.CSCloudPresenter;
import com.calvotro.jewel.net.NetController;
import com.calvotro.jewel.presenter.CloudPresenter;
import com.calvotro.jewel.presenter.Presenter;
import com.calvotro.jewel.ui.activity.BaseActivity;
import com.calvotro.jewel.ui.activity.SettingActivity;
import com.calvotro.jewel.ui.activity.WebViewActivity;
import com.calvotro.jewel.ui.utils.SharedPreferencesHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

public class SettingListAdapter extends BaseAdapter {

    /**
     * Codes the caller puts in the array; 200 selects the line layout, 21 the user-card layout,
     * and every other value falls back to the normal layout.
     */
    public static final int SETTING_TYPE_LINE = 200;
    public static final int SETTING_TYPE_CLEAR_IMAGE_CACHE = 3;
    public static final int SETTING_TYPE_CLEAR_LIST_CACHE = 4;
    public static final int SETTING_TYPE_VERSION = 5;
    public static final int SETTING_TYPE_NEWS_TEXT_SIZE = 7;
    public static final int SETTING_TYPE_TEXT_SWITCH = 8;
    public static final int SETTING_TYPE_USER_AGENT = 9;
    public static final int SETTING_TYPE_PRIVACY = 10;
    public static final int SETTING_TYPE_USER_SETTING_EDIT = 21;
    public static final int SETTING_TYPE_USER_SETTING_PWD = 22;
    public static final int SETTING_TYPE_USER_SETTING_EXIT = 23;
    /**
     * Ids returned by getItemViewType; Android requires them to lie in 0 to getViewTypeCount()
     * minus one, which 1 to 3 do with a count of 4.
     */
    private static final int VIEW_TYPE_NORMAL = 1;
    private static final int VIEW_TYPE_LINE = 2;
    private static final int VIEW_TYPE_USER_EDIT = 3;

    /**
     * Holds the child views found once per inflated row so that a recycled row skips findViewById;
     * a field is null when the inflated layout has no view with that id.
     */
    public static class ViewHolder {
        public TextView title;
        public TextView subTitle;
        public TextView value;

        public ImageView icon;

        public LinearLayout container;
    }

    /**
     * One code per row, in display order; while it is null, getCount reports zero and getView
     * returns null.
     */
    int[] mSettingTypes;

    Context mContext;
    /**
     * Text-size labels; the stored text-size preference is used directly as an index here, so it
     * has to stay below the array length.
     */
    String[] mTextSizes;
    /**
     * Language labels; the chosen index is translated to a local type inside the text-switch click
     * handler.
     */
    String[] mTextLanguages;

    /**
     * The Context is used for dialogs and is cast to Activity or BaseActivity for the password and
     * logout rows, so it must be an activity whenever those rows can be clicked.
     */
    public SettingListAdapter(Context context) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        mTextSizes = context.getResources().getStringArray(R.array.news_text_size_array);
        mTextLanguages = context.getResources().getStringArray(R.array.text_switch_content);
    }

    /**
     * Builds a full-width, wrap-height EditText with 14sp text, created fresh on each call.
     */
    private EditText getInputEditText() {
        EditText text = new EditText(mContext);
        text.setTextSize(14.0F);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );

        text.setLayoutParams(lp);
        return text;
    }

    private LayoutInflater mLayoutInflater;
    @Override
    public int getCount() {
        // A null array counts as an empty list rather than failing.
        return mSettingTypes != null ? mSettingTypes.length : 0;
    }

    @Override
    public Object getItem(int position) {
        // Rows have no item objects; callers read the codes through getSettingTypes instead.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // Declares four types although only ids 1 to 3 are returned; the count must stay greater
        // than the largest id.
        return 4;
    }

    @Override
    public int getItemViewType(int position) {
        // For example, codes {21, 200, 7} give view types 3, 2 and 1.
        int viewType = mSettingTypes[position];
        if (viewType == SETTING_TYPE_LINE) {
            return VIEW_TYPE_LINE;
        } else if (viewType == SETTING_TYPE_USER_SETTING_EDIT) {
            return VIEW_TYPE_USER_EDIT;
        }
        return VIEW_TYPE_NORMAL;
    }

    /**
     * Returns the same array reference that setSettingTypes stored.
     */
    public int[] getSettingTypes() {
        return mSettingTypes;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (mSettingTypes == null) return null;
        View resultView = null;
        ViewHolder viewHolder = null;
        // The list recycles views per view type, so a non-null convertView already has the layout
        // and tag that match this position's type.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            switch (getItemViewType(position)) {
                case VIEW_TYPE_LINE:
                    resultView = mLayoutInflater.inflate(R.layout.setting_item_line, null);
                    break;
                case VIEW_TYPE_USER_EDIT:
                    resultView = mLayoutInflater.inflate(R.layout.setting_item_user_info, null);
                    break;
                case VIEW_TYPE_NORMAL:
                default:
                    resultView = mLayoutInflater.inflate(R.layout.setting_item_normal, null);
                    break;
            }
            // Every layout is searched for the same ids; ids a layout lacks leave the holder field
            // null.
            viewHolder.title = resultView.findViewById(R.id.title);
            viewHolder.subTitle = resultView.findViewById(R.id.sub_title);
            viewHolder.value = resultView.findViewById(R.id.value);
            viewHolder.container = resultView.findViewById(R.id.container);
            EditText editText = resultView.findViewById(R.id.edit_message);
            viewHolder.icon = resultView.findViewById(R.id.icon);

            // Stores the holder so that later recycles of this view can fetch it with getTag.
            resultView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) convertView.getTag();
            resultView = convertView;
        }

        // 设置数据显示
        int type = mSettingTypes[position];
        // Emptied on every bind so a recycled row starts without leftover children.
        LinearLayout container = viewHolder.container;

        if (container != null)
            container.removeAllViews();

        // Clears the previous row's listener first; codes with no listener of their own, such as
        // the list-cache code, then stay non-clickable.
        resultView.setOnClickListener(null);

        switch (type) {
            case SETTING_TYPE_CLEAR_IMAGE_CACHE:
                viewHolder.title.setText(R.string.setting_type_image_cache);
                viewHolder.value.setText("");
                // Asks for confirmation before clearing the image cache; cancel only dismisses the
                // dialog.
                resultView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 询问用户是否清除应用缓存的图片
                        new AlertDialog.Builder(mContext).setTitle(R.string.clear_image_cache_confirm)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Presenter.clearFrescoCache();
                                        dialog.dismiss();
                                    }
                                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
                    }
                });
                break;
            case SETTING_TYPE_VERSION:
                viewHolder.title.setText(R.string.version_info);
                // The version text is a fixed string, and a tap asks NetController for update
                // info.
                viewHolder.value.setText("0.1.5");
                resultView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NetController.getInstance(mContext).requestUpdateInfo(true);
                    }
                });
                break;
            case SETTING_TYPE_NEWS_TEXT_SIZE:
                viewHolder.title.setText(R.string.news_text_size);
                // The stored index selects the label, so a stored 1 shows mTextSizes[1].
                viewHolder.value.setText(mTextSizes[SharedPreferencesHelper.getNewsTextSize(mContext)]);
                resultView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Preselects the stored index; a pick saves it, dismisses the dialog and
                        // rebinds, so the row shows the new label.
                        new AlertDialog.Builder(mContext).setTitle(R.string.news_text_size).setSingleChoiceItems(mTextSizes, SharedPreferencesHelper.getNewsTextSize(mContext), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SharedPreferencesHelper.setNewsTextSize(mContext, which);
                                dialog.dismiss();
                                notifyDataSetChanged(); // the row shows the new size
                            }
                        }).create().show();
                    }
                });
                break;
            case SETTING_TYPE_TEXT_SWITCH:
                viewHolder.title.setText(R.string.setting_word_switching);
                viewHolder.value.setText(Presenter.getLocalStringName(mContext));
                resultView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new AlertDialog.Builder(mContext).setTitle(R.string.setting_word_switching).setSingleChoiceItems(mTextLanguages, SharedPreferencesHelper.getTextLanguage(mContext), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, int which) {
                                // Maps the list index to a local type: 0 to origin, 1 to
                                // traditional and 2 to simple; any other index keeps the
                                // traditional default.
                                int localType = SharedPreferencesHelper.LOCAL_TYPE_TRADITION_CHINESE;
                                switch (which) {
                                    case 0:
                                        localType = SharedPreferencesHelper.LOCAL_TYPE_ORIGIN;
                                        break;
                                    case 2:
                                        localType = SharedPreferencesHelper.LOCAL_TYPE_SIMPLE_CHINESE;
                                        break;
                                    case 1:
                                        localType = SharedPreferencesHelper.LOCAL_TYPE_TRADITION_CHINESE;
                                        break;
                                }

                                dialog.dismiss();
                                // The row's value comes from Presenter.getLocalStringName, so the
                                // notify after saving refreshes it to the new language.
                                Presenter.setLocalType(mContext, localType);
                                notifyDataSetChanged(); // the row shows the new language
                            }
                        }).create().show();
                    }
                });
                break;
            case SETTING_TYPE_USER_AGENT:
                viewHolder.title.setText(R.string.help_title);
                viewHolder.value.setText(null);
                resultView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens a web view on the URL supplied by NetController; the privacy row
                        // below works the same way.
                        WebViewActivity.start(mContext, NetController.getInstance(mContext).getUserAgentUrl());
                    }
                });
                break;
            case SETTING_TYPE_PRIVACY:
                viewHolder.title.setText(R.string.privacy_title_setting);
                viewHolder.value.setText(null);
                resultView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        WebViewActivity.start(mContext, NetController.getInstance(mContext).getPrivacyUrl());
                    }
                });
                break;
            case SETTING_TYPE_CLEAR_LIST_CACHE:
                break;
            case SETTING_TYPE_USER_SETTING_EDIT:
            {
                // With no signed-in user, the title, subtitle and icon are not set here and keep
                // whatever the layout or a previous bind gave them.
                CSUserEntity entity = CSCloudPresenter.getSignedInUser(mContext);
                if (entity != null) {
                    viewHolder.title.setText(entity.getNickname());
                    viewHolder.subTitle.setVisibility(View.VISIBLE);
                    viewHolder.subTitle.setText(entity.getUsername());
                    if (viewHolder.icon != null) {
                        // The avatar is only loaded when the layout has an icon view.
                        Presenter.showRoundImage(viewHolder.icon, entity.getAvatar(), ImageLoader.getInstance());
                    }
                }
                viewHolder.value.setText(R.string.login_name);
                resultView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Disables the row for 500 ms after starting the screen so a quick second
                        // tap cannot launch it twice.
                        SettingActivity.start(mContext, 1);
                        final View view = v;
                        v.setEnabled(false);
                        view.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                view.setEnabled(true);
                            }
                        }, 500);
                    }
                });
            }
            break;
            case SETTING_TYPE_USER_SETTING_PWD:
            {
                viewHolder.title.setText(R.string.change_password);
                viewHolder.value.setText("");
                resultView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Casts the context to Activity and then applies the same 500 ms tap
                        // lockout as the user-card row.
                        CloudPresenter.resetPassword((Activity) mContext);
                        final View view = v;
                        v.setEnabled(false);
                        view.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                view.setEnabled(true);
                            }
                        }, 500);
                    }
                });
            }
            break;
            case SETTING_TYPE_USER_SETTING_EXIT:
            {
                viewHolder.title.setText(R.string.log_out);
                viewHolder.value.setText("");
                resultView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The lambda is handed to tryLogOutUser as a callback that finishes the
                        // host screen, which requires the context to be a BaseActivity.
                        CloudPresenter.tryLogOutUser(mContext, () -> closeActivity());
                    }

                    private void closeActivity() {
                        ((BaseActivity) mContext).finish();
                    }
                });
            }
            break;
            default:
                break;
        }
        return resultView;
    }



    /**
     * Replaces the codes and returns this for chaining; it does not call notifyDataSetChanged, so
     * a list that is already showing needs a notify from the caller.
     */
    public SettingListAdapter setSettingTypes(int[] data) {
        mSettingTypes = data;
        return this;
    }
}
