/*
 * Builds a tab with three areas: a profile header, favourite thumbnail rows and a banner fed by
 * MessageHonored. The header shows either the signed-in user's profile or sign-in and sign-up
 * entries, and it has a popup that starts, stops or clears an offline image download. The user
 * comes from the arguments in onCreate, is replaced by the stored user in initView, and later by
 * refresh and sign-out events; updateSignSection redraws the header each time. Favourites load
 * through ListDataRepository into showUserFavs, gated by favsLoaded and firstResume. The fragment
 * registers with EventBus in onCreate and unregisters in onDestroy, and all its subscribers run on
 * the main thread.
 */
package com.calvotro.jewel.ui.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;

import com.calvotro.clover_app.HonoredView;
import com.calvotro.clover_app.models.HonoredModel;
import com.calvotro.clover_app.models.MessageHonored;
import com.calvotro.clover_cloud.models.message.CSMessageUserRefresh;
import com.calvotro.clover_cloud.models.message.CSMessageUserSignOut;
import com.calvotro.clover_cloud.models.user_entities.CSUserEntity;
import com.calvotro.clover_cloud.presenter.CSCloudPresenter;
import com.calvotro.clover_common.ViewHelper;
import com.calvotro.jewel.R;
import com.calvotro.jewel.config.CommonApi;
import com.calvotro.jewel.data.ListDataRepository;
import com.calvotro.jewel.models.ListDataModel;
import com.calvotro.jewel.models.MessageClearRefreshState;
import com.calvotro.jewel.models.MessageFavData;
import com.calvotro.jewel.presenter.CloudPresenter;
import com.calvotro.jewel.presenter.Presenter;
import com.calvotro.jewel.ui.activity.DataListActivity;
import com.calvotro.jewel.ui.activity.SettingActivity;
import com.calvotro.jewel.ui.activity.SignUpActivity;
import com.calvotro.jewel.ui.utils.AnalyticsHelper;
import com.calvotro.jewel.ui.utils.DownloadOfflineImagesTask;
import com.calvotro.jewel.ui.views.BasePopupWindow;
import com.calvotro.jewel.ui.views.DefaultImageView;
import com.facebook.drawee.backends.pipeline.Fresco;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The four bound layouts are null until binding, so every event handler that touches them must
 * cope with running before initView.
 */
public class MoreFragment extends BaseFragment {

    HonoredView honoredView;
    HonoredModel honoredModel;
    /**
     * Profile drawn in the header; set from the arguments, then from the stored signed-in user,
     * then from each refresh event that carries a user.
     */
    CSUserEntity userEntity;

    /**
     * Inflated on the first popup and reused by every later BasePopupWindow, so the running or
     * idle look of the download controls survives closing and reopening the popup.
     */
    View popupView;
    /**
     * Held in a field so that both the stop branch of the popup and onDestroy can cancel the
     * running download.
     */
    DownloadOfflineImagesTask offlineImagesTask;

    @BindView(R.id.scroll_view)
    ScrollView mScrollView;
    @BindView(R.id.wrapper)
    LinearLayout mWarpper;
    @BindView(R.id.user_favs_warpper)
    LinearLayout mUserFavWarpper;
    @BindView(R.id.user_sign_warpper)
    LinearLayout mUserSignWarpper;

    /**
     * True once an updating favourites load was requested; MessageFavData with a user update and
     * MessageClearRefreshState reset it, so the next visible resume or visibility change loads
     * again.
     */
    boolean favsLoaded = false;
    /**
     * Makes the first onResume of a signed-in user also request a load with update false, before
     * any updating load.
     */
    boolean firstResume = true;

    public MoreFragment() {
        setLayoutId(R.layout.fragment_more);
    }

    /**
     * Draws or removes the favourite rows. With data, the alias picks the article or wiki row;
     * each row is looked up by its tag and inflated only once. An unknown alias returns without
     * change. Null data removes both rows whatever the alias, which is how sign-out clears them,
     * while an empty list keeps the row and blanks all four thumbnails.
     */
    private void showUserFavs(final String alias, List<ListDataModel> data) {
        if (data != null) {
            View mUserFavItemWarpper;
            if ("LOCAL_ALIAS_USER_FAV_ARTICLE".equals(alias)) {
                mUserFavItemWarpper = mUserFavWarpper.findViewWithTag("article");
                if (mUserFavItemWarpper == null) {
                    mUserFavItemWarpper = LayoutInflater.from(getContext()).inflate(R.layout.item_user_favs, null);
                    mUserFavItemWarpper.setTag("article");
                    // Inserted at index 0 so the article row stays above the wiki row whichever
                    // load answers first.
                    mUserFavWarpper.addView(mUserFavItemWarpper, 0);
                }
                TextView tvTitle = mUserFavItemWarpper.findViewById(R.id.tv_title);
                tvTitle.setText(R.string.favorite_articles);

                mUserFavItemWarpper.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DataListActivity.start(getContext(), "LOCAL_ALIAS_USER_FAV_ARTICLE");
                    }
                });
            } else if ("LOCAL_ALIAS_USER_FAV_WIKI".equals(alias)) {
                mUserFavItemWarpper = mUserFavWarpper.findViewWithTag("wiki");
                if (mUserFavItemWarpper == null) {
                    mUserFavItemWarpper = LayoutInflater.from(getContext()).inflate(R.layout.item_user_favs, null);
                    mUserFavItemWarpper.setTag("wiki");
                    // Appended last, below the article row if that one exists.
                    mUserFavWarpper.addView(mUserFavItemWarpper);
                }
                TextView tvTitle = mUserFavItemWarpper.findViewById(R.id.tv_title);
                tvTitle.setText(R.string.favorite_wiki);

                mUserFavItemWarpper.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DataListActivity.start(getContext(), "LOCAL_ALIAS_USER_FAV_WIKI");
                    }
                });
            } else {
                mUserFavItemWarpper = null;
            }
            // Nothing to fill for an alias other than the two handled above.
            if (mUserFavItemWarpper == null) return;

            // The row layout's container holds the thumbnails as children 0 to 3; both loops cast
            // them to DefaultImageView.
            ViewGroup mUserFavItemThumbnailsWarpper = mUserFavItemWarpper.findViewById(R.id.item_warpper);

            int size = data.size();
            int i;
            // Fills at most four slots: with seven items only items 0 to 3 are shown.
            // setOldController hands Fresco the current controller so the view is updated in
            // place.
            for (i = 0; i < size && i < 4; i++) {
                DefaultImageView iv = (DefaultImageView) mUserFavItemThumbnailsWarpper.getChildAt(i);
                iv.setController(Fresco.newDraweeControllerBuilder()
                        .setUri(data.get(i).getCover_thumb())
                        .setTapToRetryEnabled(true)
                        .setOldController(iv.getController())
                        .build());
            }
            // Blanks the slots a shorter list leaves over, so images from an earlier, longer list
            // do not remain: with two items, slots 2 and 3 are cleared.
            if (size < 4) {
                for (i = size; i < 4; i++) {
                    DefaultImageView iv = (DefaultImageView) mUserFavItemThumbnailsWarpper.getChildAt(i);
                    iv.setImageBitmap(null);
                }
            }
        } else {
            View itemView = mUserFavWarpper.findViewWithTag("article");
            if (itemView != null) {
                mUserFavWarpper.removeView(itemView);
            }
            itemView = mUserFavWarpper.findViewWithTag("wiki");
            if (itemView != null) {
                mUserFavWarpper.removeView(itemView);
            }
        }
    }

    /**
     * Asks the repository for page 1 of the alias, passing update through unchanged. The callback
     * hands the same alias to showUserFavs so the right row is filled; isRealData is ignored, and
     * when no data is available the rows stay as they are.
     */
    private void loadFavData(final String alias, final boolean update) {
        ListDataRepository.getInstance(getContext()).getDataByPage(
                alias, 1, update, new ListDataRepository.LoadDatasCallback() {
            @Override
            public void onDatasLoaded(List<ListDataModel> data, boolean isRealData) {
                showUserFavs(alias, data);
            }

            @Override
            public void onDataNotAvailable() {
            }
        });
    }

    /**
     * Switches the header between the signed-in profile and the signed-out entries, returning
     * early while the view is not bound. Each layout carries a tag, so it is inflated and wired
     * only when the other state or nothing is shown, after the old content is removed. On every
     * signed-in call the images and texts are refreshed from the entity, even when the layout
     * already existed.
     */
    private void updateSignSection(boolean isUserSigned, CSUserEntity userEntity) {
        if (mUserSignWarpper == null) return;

        if (isUserSigned && userEntity != null) {
            ViewGroup signedWarpper = mUserSignWarpper.findViewWithTag("signed");
            if (signedWarpper == null) {
                // Drops the signed-out layout so only one state is ever shown.
                mUserSignWarpper.removeAllViews();
                signedWarpper = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.item_signed_user_profile, null);

                TextView editProfileTextView = signedWarpper.findViewById(R.id.tv_edit_profile);
                TextView offlineDocsTextView = signedWarpper.findViewById(R.id.tv_offline_docs);
                TextView feedbackTextView = signedWarpper.findViewById(R.id.tv_feedback);
                ImageView settingsImageView = signedWarpper.findViewById(R.id.iv_setting);
                ImageView shareImageView = signedWarpper.findViewById(R.id.iv_share);
                DefaultImageView avatarImageView = signedWarpper.findViewById(R.id.iv_avatar);

                // One listener serves all six controls and dispatches on the clicked view's id.
                View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.iv_avatar:
                                // The avatar opens a menu with edit profile, cancel and sign out;
                                // sign out opens a second dialog that asks for confirmation before
                                // the stored user info is cleared.
                                AlertDialog.Builder avatarMenuDialogBuilder = new AlertDialog.Builder(getContext())
                                        .setNeutralButton(R.string.edit_profile, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Same settings page as the edit-profile entry
                                                // below, which also passes 1.
                                                SettingActivity.start(getContext(), 1);
                                            }
                                        })
                                        .setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .setNegativeButton(R.string.sign_out, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                AlertDialog.Builder logoutDialogBuilder = new AlertDialog.Builder(getContext())
                                                        .setTitle(R.string.are_you_sure_to_sign_out)
                                                        .setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                dialog.dismiss();
                                                            }
                                                        })
                                                        .setNegativeButton(R.string.sign_out, new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                // The header is not redrawn here; it changes when a
                                                                // CSMessageUserSignOut event arrives.
                                                                CloudPresenter.clearUserInfoStatic(getContext());
                                                                dialog.dismiss();
                                                            }
                                                        });
                                                logoutDialogBuilder.show();
                                            }
                                        });
                                avatarMenuDialogBuilder.show();
                                break;

                            case R.id.iv_share:
                                Presenter.shareApp(getContext());
                                break;

                            case R.id.iv_setting:
                                SettingActivity.start(getContext(), 0);
                                break;

                            case R.id.tv_edit_profile:
                                SettingActivity.start(getContext(), 1);
                                break;

                            case R.id.tv_feedback:
                                SettingActivity.start(getContext(), 2);
                                break;

                            case R.id.tv_offline_docs:
                                showOfflineMenu(v);
                                break;
                        }
                    }
                };
                offlineDocsTextView.setOnClickListener(onClickListener);
                feedbackTextView.setOnClickListener(onClickListener);
                editProfileTextView.setOnClickListener(onClickListener);
                settingsImageView.setOnClickListener(onClickListener);
                shareImageView.setOnClickListener(onClickListener);
                avatarImageView.setOnClickListener(onClickListener);
                // Tagged after wiring, so the next call finds this layout and skips inflation.
                signedWarpper.setTag("signed");
                mUserSignWarpper.addView(signedWarpper);
            }

            DefaultImageView userBgIv = signedWarpper.findViewById(R.id.iv_user_bg);
            DefaultImageView userAvatarIv = signedWarpper.findViewById(R.id.iv_avatar);
            TextView nickNameTv = signedWarpper.findViewById(R.id.tv_title);
            TextView userNameTv = signedWarpper.findViewById(R.id.tv_username);
            TextView bioTv = signedWarpper.findViewById(R.id.tv_bio);
            View line = signedWarpper.findViewById(R.id.iv_line);

            userBgIv.setController(Fresco.newDraweeControllerBuilder()
                    .setUri(userEntity.getCover())
                    .setTapToRetryEnabled(true)
                    .setOldController(userBgIv.getController())
                    .build());
            userAvatarIv.setController(Fresco.newDraweeControllerBuilder()
                    .setUri(userEntity.getAvatar())
                    .setTapToRetryEnabled(true)
                    .setOldController(userAvatarIv.getController())
                    .build());
            nickNameTv.setText(userEntity.getNickname());
            // Prefixes the username with "@", e.g. "ann" shows as "@ann".
            userNameTv.setText("@" + userEntity.getUsername());
            // Caps the bio width at the screen width less 23 dp on each side.
            bioTv.setMaxWidth(ViewHelper.getScreenWidth(getContext()) - ViewHelper.dp2px(23 * 2));

            if (this.userEntity.getInfo() == null || this.userEntity.getInfo().getBio() == null || this.userEntity.getInfo().getBio().equals("")) {
                // The divider is hidden and the text cleared when there is no bio or it is empty.
                line.setVisibility(View.GONE);
                bioTv.setText(null);
            } else {
                line.setVisibility(View.VISIBLE);
                bioTv.setText(this.userEntity.getInfo().getBio());
            }
        } else {
            // Signed out, or signed in without an entity: the sign-in and sign-up entries are
            // built once under the "unsign" tag.
            ViewGroup unsignedWarpper = mUserSignWarpper.findViewWithTag("unsign");
            if (unsignedWarpper == null) {
                mUserSignWarpper.removeAllViews();
                unsignedWarpper = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.item_unsigned_user_profile, null);

                TextView signInTextView = unsignedWarpper.findViewById(R.id.tv_sign_in);
                TextView signUpTextView = unsignedWarpper.findViewById(R.id.tv_sign_up);
                TextView offlineDocsTextView = unsignedWarpper.findViewById(R.id.tv_offline_docs);
                TextView feedbackTextView = unsignedWarpper.findViewById(R.id.tv_feedback);
                TextView settingsTextView = unsignedWarpper.findViewById(R.id.tv_settings);
                TextView shareTextView = unsignedWarpper.findViewById(R.id.tv_share);

                View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.tv_share:
                                Presenter.shareApp(getContext());
                                break;

                            case R.id.tv_sign_in:
                                // Sign in and sign up open the same activity, with 2 and 1
                                // respectively.
                                SignUpActivity.start(getContext(), 2);
                                break;

                            case R.id.tv_sign_up:
                                SignUpActivity.start(getContext(), 1);
                                break;

                            case R.id.tv_settings:
                                SettingActivity.start(getContext(), 0);
                                break;

                            case R.id.tv_feedback:
                                SettingActivity.start(getContext(), 2);
                                break;

                            case R.id.tv_offline_docs:
                                showOfflineMenu(v);
                                break;
                        }
                    }
                };
                signInTextView.setOnClickListener(onClickListener);
                signUpTextView.setOnClickListener(onClickListener);
                offlineDocsTextView.setOnClickListener(onClickListener);
                feedbackTextView.setOnClickListener(onClickListener);
                settingsTextView.setOnClickListener(onClickListener);
                shareTextView.setOnClickListener(onClickListener);
                unsignedWarpper.setTag("unsign");
                mUserSignWarpper.addView(unsignedWarpper);
            }
        }
    }

    /**
     * Shows the offline-download popup below the tapped entry. A new window is made on each call
     * but the content view is shared, so the listeners are attached again to the same views every
     * time. The cancel button's visibility is the only record of whether a download is running.
     */
    private void showOfflineMenu(View parent) {
        BasePopupWindow popupWindow = new BasePopupWindow(getContext());
        if (popupView == null) {
            popupView = LayoutInflater.from(getContext()).inflate(R.layout.menu_download_docs, null);
        }

        final TextView startTv = popupView.findViewById(R.id.tv_offline_docs);
        final TextView progressTv = popupView.findViewById(R.id.tv_title);
        final ProgressBar progressBar = popupView.findViewById(R.id.pb_load_progress);
        final TextView cancelTv = popupView.findViewById(R.id.tv_cancel);
        final View progressContainer = popupView.findViewById(R.id.ll_progress_container);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.tv_offline_docs:
                        // the cancel button is only visible while no download is running
                        if (cancelTv.getVisibility() == View.VISIBLE) {
                            // Starting needs a network; without one a toast is shown and the popup
                            // stays idle.
                            if (!Presenter.isNetworkAvailable(getContext())) {
                                Toast.makeText(getContext(), R.string.error_network, Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // The task gets the progress views; its finish listener restores the
                            // idle look: progress hidden, cancel shown, start label back.
                            offlineImagesTask = new DownloadOfflineImagesTask(progressBar, progressTv,
                                    new DownloadOfflineImagesTask.OnLoadFinishedListener() {
                                        @Override
                                        public void onLoadFinished() {
                                            progressContainer.setVisibility(View.GONE);
                                            cancelTv.setVisibility(View.VISIBLE);
                                            startTv.setText(R.string.start_offline);
                                        }
                                    });
                            offlineImagesTask.execute(getContext());

                            // Hiding cancel marks the running state, so the next tap on the start
                            // entry takes the stop branch.
                            cancelTv.setVisibility(View.GONE);
                            progressContainer.setVisibility(View.VISIBLE);
                            startTv.setText(R.string.offline_starting);
                            AnalyticsHelper.sendEvent(getClass().getName(), "Sections", "StratOffline");
                        } else {
                            // Stopping cancels the task and restores the idle look at once instead
                            // of waiting for onLoadFinished.
                            if (offlineImagesTask != null)
                                offlineImagesTask.cancel(true);
                            cancelTv.setVisibility(View.VISIBLE);
                            progressContainer.setVisibility(View.GONE);
                            startTv.setText(R.string.start_offline);
                        }
                        break;
                    case R.id.tv_cancel:
                        // The cancel entry, reachable only while idle, asks before clearing the
                        // Fresco cache.
                        AlertDialog.Builder deleteOfflineDialogBuilder = new AlertDialog.Builder(getContext())
                                .setTitle(R.string.delete_all_offline_docs)
                                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Presenter.clearFrescoCache();
                                        dialog.dismiss();
                                    }
                                })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        deleteOfflineDialogBuilder.show();
                        break;
                }
            }
        };
        startTv.setOnClickListener(onClickListener);
        cancelTv.setOnClickListener(onClickListener);
        popupWindow.setContentView(popupView);
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // Height works out to 72 - 8 = 64 dp.
        popupWindow.setHeight(ViewHelper.dp2px(72 - 8));
        popupWindow.showAsDropDown(parent);
    }

    /**
     * Creates the fragment without arguments, so userEntity stays null until initView finds a
     * stored user.
     */
    public static MoreFragment newInstance() {
        return new MoreFragment();
    }

    /**
     * Does nothing when signed out; otherwise starts two independent loads whose callbacks may
     * fill the article and wiki rows in either order.
     */
    protected void loadUserFavs(final boolean update) {
        if (CloudPresenter.isUserSigned(getContext())) {
            loadFavData("LOCAL_ALIAS_USER_FAV_ARTICLE", update);
            loadFavData("LOCAL_ALIAS_USER_FAV_WIKI", update);
        }
    }

    @Override
    protected void initView(LayoutInflater inflater, ViewGroup container, ViewGroup rootView) {
        honoredView = new HonoredView(getContext(), CommonApi.getChannel(getContext()));
        honoredView.setLayoutParams(new AbsListView.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        // The banner is added to the wrapper once per view build; its data arrives later through
        // onMessageHonored.
        mWarpper.addView(honoredView);
        Presenter.requestHonoredInfos(getContext());

        // The stored user is the latest (a refresh may have answered before this tab was built);
        // the entity passed in the arguments is only the fallback.
        CSUserEntity storedUser = CSCloudPresenter.getSignedInUser(getContext());
        if (storedUser != null) userEntity = storedUser;
        // The signed state comes from CloudPresenter, so with no entity at all the signed-out
        // entries are shown even for a signed-in user.
        updateSignSection(CloudPresenter.isUserSigned(getContext()), userEntity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered with the fragment rather than its view, so events can arrive before initView
        // or after the view is gone; handlers check for null views.
        EventBus.getDefault().register(this);
        if (getArguments() != null) {
            // "ARG_USER" is the key newInstance(CSUserEntity) writes.
            userEntity = (CSUserEntity) getArguments().getSerializable("ARG_USER");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistered here to match the registration in onCreate, so no event reaches a destroyed
        // fragment.
        EventBus.getDefault().unregister(this);
        // A running offline download holds this screen's views; it ends with the screen.
        if (offlineImagesTask != null) offlineImagesTask.cancel(true);
    }

    /**
     * A favourites change involving the user only clears favsLoaded; the reload happens on the
     * next visible resume or visibility change.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MessageFavData messageFavData) {
        if (messageFavData.isUpdateUser()) {
            favsLoaded = false;
        }
    }

    /**
     * Sticky, so a result posted before registration is still delivered. A null model releases the
     * banner's image; otherwise the banner is shown and filled in a Runnable posted to the view,
     * which runs later on the UI thread.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageHonored(MessageHonored messageHonoredLoaded) {
        honoredModel = messageHonoredLoaded.getHonoredModel();
        if (honoredModel == null) {
            if (honoredView != null) {
                honoredView.releaseImage();
            }
        } else {
            if (honoredView != null) {
                honoredView.post(new Runnable() {
                    @Override
                    public void run() {
                        honoredView.setVisibility(View.VISIBLE);
                        honoredView.setData(honoredModel);
                    }
                });
            }
        }
        // handle sticky message
        MessageHonored msgRemoved = EventBus.getDefault().getStickyEvent(MessageHonored.class);
        // Removes the sticky copy once handled, so it is not delivered again to a later
        // registration.
        if (msgRemoved != null) {
            EventBus.getDefault().removeStickyEvent(messageHonoredLoaded);
        }
    }

    /**
     * Only a signed-in user loads favourites. The first resume makes a load with update false;
     * then, if the tab is visible and not yet loaded, an updating load follows. A first resume
     * while visible therefore issues both, four repository calls in all.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!CloudPresenter.isUserSigned(getContext())) return;

        if (firstResume) {
            firstResume = false;
            loadUserFavs(false);
        }
        if (getUserVisibleHint() && !favsLoaded) {
            favsLoaded = true;
            loadUserFavs(true);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Covers a tab that becomes visible after it resumed; isAdded keeps it from loading before
        // attachment, and favsLoaded prevents a second load when onResume already made one.
        if (!favsLoaded && isVisibleToUser && isAdded()) {
            favsLoaded = true;
            loadUserFavs(true);
        }
    }

    /**
     * The user travels in the arguments as a Serializable, so it is still there when the fragment
     * is recreated from saved state.
     */
    public static MoreFragment newInstance(CSUserEntity user) {
        MoreFragment fragment = new MoreFragment();
        Bundle args = new Bundle();
        args.putSerializable("ARG_USER", user);
        fragment.setArguments(args);
        return fragment;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CSMessageUserRefresh msgRefresh) {
        // A refresh with a user switches the header to the signed-in layout, even if the
        // signed-out entries were showing.
        if (msgRefresh.getUserEntity() == null) return; // a failed refresh keeps the header as it is
        this.userEntity = msgRefresh.getUserEntity();
        updateSignSection(true, userEntity);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CSMessageUserSignOut msgSignOut) {
        // Without a view yet, initView shows the signed-out state when it builds one.
        if (mUserSignWarpper == null || mUserFavWarpper == null) return;
        // The header goes to the signed-out entries, and null data removes both favourite rows.
        updateSignSection(false, null);
        showUserFavs(null, null);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MessageClearRefreshState msgClearRefreshState) {
        // Only drops the flag, so the next visible resume or visibility change reloads with update
        // true.
        favsLoaded = false;
    }
}
