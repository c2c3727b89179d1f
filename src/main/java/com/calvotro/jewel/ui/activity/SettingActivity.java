/*
 * One activity serves four settings screens, chosen by the int extra PARAM_SETTING_TYPE: 0 is the
 * settings list, 1 profile editing, 2 the inbox and 3 security. Any other value gets a default
 * title and no content. setupHeader builds the toolbar title, and a save action for type 1, while
 * initView fills the content container with a ListView or a fragment. EventBus handlers close the
 * screen on sign-out, push refreshed user data into the profile fragment and feed inbox entries to
 * the inbox fragment. onResume starts a user refresh whenever a user is signed in.
 */
package com.calvotro.jewel.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvotro.clover_app.R;
import com.calvotro.clover_cloud.models.CSInboxEntity;
import com.calvotro.clover_cloud.models.message.CSMessageInbox;
import com.calvotro.clover_cloud.models.message.CSMessageUserRefresh;
import com.calvotro.clover_cloud.models.message.CSMessageUserSignOut;
import com.calvotro.clover_cloud.models.user_entities.CSUserEntity;
import com.calvotro.clover_cloud.net.CSCloudNetController;
import com.calvotro.clover_cloud.presenter.CSCloudPresenter;
import com.calvotro.clover_cloud.ui.adapter.CSInboxListAdapter;
import com.calvotro.clover_cloud.ui.adapter.CSSettingListAdapter;
import com.calvotro.clover_cloud.ui.fragment.CSUserInboxFragment;
import com.calvotro.clover_cloud.ui.fragment.CSUserSettingFragment;
import com.calvotro.jewel.net.CloudNetController;
import com.calvotro.jewel.presenter.CloudPresenter;
import com.calvotro.jewel.presenter.Presenter;
import com.calvotro.jewel.ui.adapter.SettingListAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SettingActivity extends CustomSwipeBackActivity {
    /**
     * Read once in onCreate, defaulting to 0, and used by setupHeader, initView, the save click
     * and the user-refresh handler.
     */
    int settingType;

    /**
     * Set only for types 1 and 3. The refresh handler writes to it only for type 1.
     */
    CSUserSettingFragment settingFragment;

    /**
     * Set only for type 2; the inbox handler skips delivery while it is null.
     */
    CSUserInboxFragment inboxFragment;

    /**
     * The signed-in user taken in initView for types 1 and 3, replaced by refresh events for type
     * 1.
     */
    CSUserEntity user;

    private void setupHeader(){
        // The toolbar must be set up before the lookups below.
        setupToolbar();
        ImageView closeTagImage = (ImageView) toolbar.findViewById(
                com.calvotro.jewel.R.id.swipe_close_tag_image);
        TextView tagRightText = (TextView) toolbar.findViewById(
                com.calvotro.jewel.R.id.swipe_tag_right_text);
        FrameLayout menuLayout = (FrameLayout) toolbar.findViewById(
                com.calvotro.jewel.R.id.swipe_menu_layout);

        closeTagImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Drawables, strings and the layout come from the imported R, while the toolbar and
        // container ids come from com.calvotro.jewel.R.
        closeTagImage.setImageResource(R.drawable.toolbar_back);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        TextView textView = new TextView(this);
        textView.setTextSize(18);
        textView.setTextColor(Color.BLACK);
        textView.setMaxLines(1);
        // Type 1 also gets a save action in the right-hand text. Type 0 falls to the default
        // title.
        switch (settingType){
            case 1:
                textView.setText(R.string.setting_title_edit_profile);
                tagRightText.setText(R.string.setting_action_save);
                tagRightText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Repeats the type check inside the click handler.
                        if (settingType != 1)
                            return;
                        // Sends the user as currently edited in the fragment, and finish follows
                        // the update call directly.
                        CloudNetController
                                .getInstance(SettingActivity.this)
                                .updateUser(settingFragment.getUser());
                        finish();
                    }
                });
            break;
            case 2:
                textView.setText(R.string.setting_title_inbox);
            break;
            case 3:
                textView.setText(R.string.setting_title_security);
            break;
            default:
                textView.setText(R.string.setting);
                break;
        }

        menuLayout.addView(textView, layoutParams);
    }

    private void initView(){
        switch (settingType){
            case 0:
                int[] settingTypes;
                // A signed-in user gets ten rows: three account rows and a separator before the
                // six general rows. A signed-out user gets only the six general rows.
                if (CSCloudPresenter.getSignedInUser(SettingActivity.this) != null){
                    settingTypes = new int[]{SettingListAdapter.SETTING_TYPE_USER_SETTING_EDIT,
                            SettingListAdapter.SETTING_TYPE_USER_SETTING_PWD,
                            SettingListAdapter.SETTING_TYPE_USER_SETTING_EXIT,
                            SettingListAdapter.SETTING_TYPE_LINE,
                            SettingListAdapter.SETTING_TYPE_TEXT_SWITCH,
                            SettingListAdapter.SETTING_TYPE_NEWS_TEXT_SIZE,
                            SettingListAdapter.SETTING_TYPE_CLEAR_IMAGE_CACHE,
                            SettingListAdapter.SETTING_TYPE_USER_AGENT,
                            SettingListAdapter.SETTING_TYPE_PRIVACY,
                            SettingListAdapter.SETTING_TYPE_VERSION};
                } else {
                    settingTypes = new int[]{SettingListAdapter.SETTING_TYPE_TEXT_SWITCH,
                            SettingListAdapter.SETTING_TYPE_NEWS_TEXT_SIZE,
                            SettingListAdapter.SETTING_TYPE_CLEAR_IMAGE_CACHE,
                            SettingListAdapter.SETTING_TYPE_USER_AGENT,
                            SettingListAdapter.SETTING_TYPE_PRIVACY,
                            SettingListAdapter.SETTING_TYPE_VERSION};
                }
                FrameLayout frameLayout = (FrameLayout) findViewById(com.calvotro.jewel.R.id.activity_content_container);
                ListView listView = new ListView(this);
                SettingListAdapter listAdapter = new SettingListAdapter(this);
                listAdapter.setSettingTypes(settingTypes);
                listView.setAdapter(listAdapter);
                // The list is built in code and fills the content container.
                frameLayout.addView(listView, FrameLayout.LayoutParams.MATCH_PARENT
                        , FrameLayout.LayoutParams.MATCH_PARENT);
                break;
            case 1:
                // The listener reads the user field when it is called, so after a refresh the
                // images come from the newer user.
                user = CSCloudPresenter.getSignedInUser(SettingActivity.this);
                settingFragment = CSUserSettingFragment
                        .newInstance(user, new CSSettingListAdapter.OnCreateViewListener() {
                    @Override
                    public void showUserImage(ImageView imageView, int type) {
                        switch (type){
                            case 100:
                                Presenter.showRoundImage(imageView
                                        , user.getAvatar()
                                        , ImageLoader.getInstance());
                                break;
                            case 101:
                                Presenter.showRoundImage(imageView
                                        , user.getCover()
                                        , ImageLoader.getInstance());
                                break;
                        }
                    }

                    @Override
                    public CSCloudNetController getCloudNetController() {
                        // Each fragment listener here returns the app's CloudNetController
                        // instance.
                        return CloudNetController.getInstance(SettingActivity.this);
                    }

                    @Override
                    public void onViewClicked(Context context, View view, int itemType) {
                        switch (itemType){
                            case 111:
                                CloudPresenter.tryLogOutUser(SettingActivity.this
                                        , null);
                                break;
                            case 108:
                                // This item type opens the same activity again as type 3.
                                SettingActivity.start(SettingActivity.this, 3);
                                break;
                        }
                    }
                });
                // replace swaps out anything already in the container for the fragment.
                getSupportFragmentManager().beginTransaction()
                        .replace(com.calvotro.jewel.R.id.activity_content_container, settingFragment).commit();
                break;
            case 2:
                inboxFragment = CSUserInboxFragment.newInstance(
                        new CSInboxListAdapter.OnInboxViewListener() {
                    @Override
                    public void showRoundImage(ImageView imageView, String url) {
                        Presenter.showRoundImage(imageView, url, ImageLoader.getInstance());
                    }

                    @Override
                    public void onViewClicked(Context context, View view
                            , CSInboxEntity.EntriesEntity entity) {
                        // Only unread entries are marked read and cause the inbox to be requested
                        // again. Every click then requests a session cookie for the entry's URL,
                        // with the context cast to Activity.
                        if (!entity.isRead()){
                            CloudPresenter.setInboxReaded(SettingActivity.this, entity.getToken());
                            CloudPresenter.requestInbox(SettingActivity.this);
                        }
                        CloudNetController.getInstance(context)
                                .requestSessionCookie((Activity) context, entity.getUrl());
                    }
                });
                getSupportFragmentManager().beginTransaction()
                        .replace(com.calvotro.jewel.R.id.activity_content_container, inboxFragment).commit();
                // Requested after the fragment transaction is committed; the entries come back
                // through the CSMessageInbox handler.
                CloudPresenter.requestInbox(this);
                break;
            case 3:
                user = CSCloudPresenter.getSignedInUser(SettingActivity.this);
                // Security screen with empty image and click callbacks; only the net controller is
                // supplied.
                settingFragment = CSUserSettingFragment.newSecurityInstance(user, new CSSettingListAdapter.OnCreateViewListener() {
                    @Override
                    public void showUserImage(ImageView imageView, int type) {

                    }

                    @Override
                    public CSCloudNetController getCloudNetController() {
                        return CloudNetController.getInstance(SettingActivity.this);
                    }

                    @Override
                    public void onViewClicked(Context context, View view, int itemType) {

                    }
                });
                getSupportFragmentManager().beginTransaction()
                        .replace(com.calvotro.jewel.R.id.activity_content_container, settingFragment).commit();
                break;
            default:
                break;
        }
    }

    public static void start(Context context, int settingType){
        Intent intent = new Intent(context, SettingActivity.class);
        intent.putExtra("PARAM_SETTING_TYPE", settingType);
        context.startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is forwarded to the presenter together with the file provider
        // authority.
        CloudPresenter
                .getInstance()
                .dealWithAvatarActivityResult(this
                        , requestCode
                        , resultCode
                        , data
                        , "com.calvotro.jewel.fileProvider");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before the views exist; the handlers guard with the type and null checks.
        EventBus.getDefault().register(this);
        setContentView(R.layout.activity_setting);
        settingType = getIntent().getIntExtra("PARAM_SETTING_TYPE", 0);
        // The header is built before the content, and both read settingType.
        setupHeader();
        initView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CSMessageUserSignOut csMessageUserSignOut){
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The refresh is skipped when nobody is signed in.
        if (CloudPresenter.isUserSigned(this))
            CloudPresenter.refreshUser(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CSMessageUserRefresh csMessageUserRefresh){
        // Type 3 also holds a settingFragment but does not receive refreshed users.
        if (settingType != 1)
            return;
        if (csMessageUserRefresh.getUserEntity() != null) {
            user = csMessageUserRefresh.getUserEntity();
            if (user != null)
                settingFragment.setUser(user);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CSMessageInbox csMessageInbox){
        CSInboxEntity inboxEntity = csMessageInbox.getInboxEntity();
        // The entries are handed over only while the inbox fragment exists, so for types other
        // than 2 they are dropped.
        if (inboxEntity != null && inboxFragment != null){
            inboxFragment.setDataList(inboxEntity.getEntries());
        }
    }

    /**
     * Because super is not called, no view or fragment state from this screen is written to
     * outState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

    }
}
