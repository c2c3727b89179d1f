/*
 * Runs the sign-in and sign-up screen on top of CSUserSignUpFragment, which calls the hooks
 * overridden here for styling, privacy links and submit actions. A submit disables the tapped
 * button, shows loading text and passes the credentials to CloudNetController. Nothing comes back
 * from that call; the button stays disabled until onEventMainThread receives a CSMessageUserState,
 * which restores it and then closes the activity or shows a toast. The back-press callback, the
 * privacy dialog and that event handler share two fields: loadingButton and privacyPopup.
 */
package com.calvotro.jewel.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;

import com.calvotro.clover_app.helpers.UserPrivacyDialogHelper;
import com.calvotro.clover_cloud.R;
import com.calvotro.clover_cloud.models.message.CSMessageUserState;
import com.calvotro.clover_cloud.ui.fragment.CSUserSignUpFragment;
import com.calvotro.clover_common.ViewHelper;
import com.calvotro.jewel.config.CommonApi;
import com.calvotro.jewel.net.CloudNetController;
import com.calvotro.jewel.net.NetController;
import com.calvotro.jewel.ui.activity.WebViewActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SignInFragment extends CSUserSignUpFragment {
    /**
     * The button of the latest submit. Its original label waits in its tag until onEventMainThread
     * puts it back. Stays null until a submit arrives from a TextView.
     */
    TextView loadingButton;
    /**
     * Non-null while the dialog from showPrivacyDialog counts as open. Confirm, cancel and the
     * first back press set it back to null.
     */
    PopupWindow privacyPopup = null;

    @Override
    protected int getClickableTextColor() {
        // The fragment must be attached when this is called, because getContext() is dereferenced
        // directly.
        return getContext().getResources().getColor(R.color.sign_clickable_text);
    }

    @Override
    protected void initView(LayoutInflater inflater, ViewGroup container, ViewGroup rootView) {
        super.initView(inflater,container,rootView);
        // Set after super.initView so that it is the listener in place once the base views exist.
        setOnUserSignListener(new CSOnUserSignListener(){
            @Override
            public void onSignIn(View v,String name, String password) {
                // Only a TextView source gets the loading state. Any other view still sends the
                // request, but no button is restored afterwards.
                if(v!=null&&v instanceof TextView){
                    loadingButton = (TextView)v;
                    loadingButton.setEnabled(false);
                    // The label is kept in the tag so that onEventMainThread can restore the exact
                    // text that was shown before loading.
                    loadingButton.setTag(loadingButton.getText());
                    loadingButton.setText(R.string.cs_loading);
                }
                // The result does not come back here; the button stays disabled until a
                // CSMessageUserState event arrives.
                CloudNetController.getInstance(getContext()).signInWithName(name, password);
            }

            @Override
            public void onSignUp(View v, String email, String name, String password) {
                if(v!=null&&v instanceof TextView){
                    loadingButton = (TextView)v;
                    loadingButton.setEnabled(false);
                    loadingButton.setTag(loadingButton.getText());
                    loadingButton.setText(R.string.cs_loading);
                }
                // The argument order here is name, password, email, which differs from the
                // callback's email, name, password order.
                CloudNetController.getInstance(getContext()).signUpWithName(name, password, email);
            }

            @Override
            public void onForgetPassword(View v) {
                // Opens a web page only; no button is put into the loading state.
                WebViewActivity.start(getContext(), CommonApi.getForgetPwdApi());
            }
        });
        
        // Created enabled, so it takes every back press while the fragment's lifecycle is active.
        // A first press closes an open privacy popup; a second press finishes the activity.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                  if(privacyPopup!=null){
                      privacyPopup.dismiss();
                      privacyPopup = null;
                  }else{
                      if (getActivity()!=null){
                          getActivity().finish();
                      }
                  }
            }
        };
        // Registering with this fragment as the lifecycle owner removes the callback automatically
        // when the fragment is destroyed.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, callback);
    }

    @Override
    protected void onPrivacyNotChecked(View v){
        // Posting to the decor view defers the dialog until the current UI work finishes, so the
        // click that triggered it completes first.
        requireActivity().getWindow().getDecorView().post(this::showPrivacyDialog);
    }

    private void showPrivacyDialog(){
        // The returned popup is kept so that a back press can dismiss it. getActivity() is
        // dereferenced, so the fragment must be attached.
        privacyPopup = UserPrivacyDialogHelper.forceShowPrivacyDialog(getActivity(), getActivity().getWindow().getDecorView(), new UserPrivacyDialogHelper.OnPrivacyClickListener() {
            @Override
            public void onPrivacyClick(View v) {
                WebViewActivity.start(getActivity(), NetController.getInstance(getActivity()).getPrivacyUrl());
            }

            @Override
            public void onUserAgentClick(View v) {
                WebViewActivity.start(getActivity(),NetController.getInstance(getActivity()).getUserAgentUrl());
            }

            @Override
            public void onConfirmClick(View v,Activity activity) {
                // Marks the box as checked in the base class. The sign-in or sign-up that
                // triggered the dialog is not resent here.
                setPrivacyChecked();
                privacyPopup = null;
            }

            @Override
            public void onCancelClick(View v,Activity activity) {
                privacyPopup = null;
            }
        });
    }

    public static SignInFragment newInstance() {
        // Uses 0 for both the init type and the page type.
        return newInstance(0, 0);
    }

    public static SignInFragment newInstance(int initType, int pageType){
        SignInFragment fragment = new SignInFragment();
        // Values travel in the arguments bundle, so they survive when the framework recreates the
        // fragment.
        Bundle args = new Bundle();
        args.putInt("ARG_PARAM_INIT_TYPE", initType);
        args.putInt("ARG_PARAM_PAGE_TYPE", pageType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy, so each instance is registered once. EventBus
        // throws if the same subscriber registers twice.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CSMessageUserState event) {
        if(loadingButton!=null){
            loadingButton.setEnabled(true);
            loadingButton.setText((CharSequence)loadingButton.getTag());
        }

        // Success closes the host activity. Failure shows a toast only when fail text is present;
        // null fail text shows nothing.
        if(event.isSuccess()){
            if(getActivity()!=null){
                getActivity().finish();
            }
        }else{
            if(event.getFailText()!=null){
                Toast.makeText(getContext(), event.getFailText(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void openPrivacyPage(View inputView) {
        // Opens the same privacy URL as the popup's privacy link.
        WebViewActivity.start(getContext(), NetController.getInstance(getContext()).getPrivacyUrl());
    }

    @Override
    protected void openUserAgentPage(View inputView) {
        // Opens the same user-agreement URL as the popup's link.
        WebViewActivity.start(getContext(),NetController.getInstance(getContext()).getUserAgentUrl());
    }

    @Override
    protected void setErrorBackground(View v) {
        // A null view is ignored here and in setNormalBackground.
        if(v==null){
            return;
        }
        v.setBackgroundResource(R.drawable.sign_input_error);
    }

    @Override
    protected void setNormalBackground(View v) {
        if(v==null){
            return;
        }
        v.setBackgroundResource(R.drawable.sign_input_normal);
    }

    @Override
    protected void setViewHint(FrameLayout container) {
        if(container==null){
            return;
        }

        TextView textView = new TextView(getContext());
        textView.setTextSize(16);
        textView.setText(R.string.sign_in_hint);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        textView.setTextColor(getResources().getColor(R.color.sign_hint_text));
        FrameLayout.LayoutParams textViewP = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        int margin = ViewHelper.dp2px(8);

        textViewP.topMargin = margin;
        textViewP.bottomMargin = margin;
        textViewP.leftMargin = margin;
        textViewP.rightMargin = margin;
        textViewP.gravity = Gravity.CENTER_HORIZONTAL;

        container.addView(textView, textViewP);

        // Runs after layout, since the measured height is 0 before the first measure. For example,
        // if dp2px(24) gives 72 and the container measures 100, the max icon translation is -72
        // and the title margin is 172.
        textView.post(new Runnable() {
            @Override
            public void run() {
                int iconMarginTop = ViewHelper.dp2px(24);
                setMaxIconTransY(iconMarginTop*-1);
                setTitleMargin(iconMarginTop + container.getMeasuredHeight());
            }
        });

    }

    @Override
    protected void setViewStyle(View v,int style){
        if(v==null){
            return;
        }
        // The button styles expect a TextView and the icon styles an ImageView; any other view
        // type throws ClassCastException. STYLE_PAGE_BACKGROUND changes only the background.
        // Unlisted styles leave the view unchanged.
        switch (style){
            case STYLE_BUTTON_SUBMIT:
                v.setBackgroundResource(R.drawable.sign_submit_bg);
                ((TextView)v).setTextColor(getResources().getColor(com.calvotro.clover_app.R.color.text_white));
                break;
            case STYLE_BUTTON_SWITCH:
                v.setBackgroundResource(R.drawable.sign_switch_bg);
                ((TextView)v).setTextColor(getResources().getColor(R.color.sign_switch_text));
                break;
            case STYLE_BUTTON_FORGET_PASSWORD:
                v.setBackgroundResource(R.drawable.sign_forget_password_bg);
                ((TextView)v).setTextColor(getResources().getColor(R.color.sign_forget_password_text));
                break;
            case STYLE_PAGE_BACKGROUND:
                v.setBackgroundResource(R.drawable.sign_page_bg);
                break;
            case STYLE_ICON_SIGN_UP_NAME:
                ((ImageView)v).setImageResource(R.drawable.sign_icon_name);
                break;
            // The email icon and the sign-in account icon share the same sign_icon_account
            // drawable; the two password styles share sign_icon_password.
            case STYLE_ICON_SIGN_UP_EMAIL:
                ((ImageView)v).setImageResource(R.drawable.sign_icon_account);
                break;
            case STYLE_ICON_SIGN_UP_PASSWORD:
                ((ImageView)v).setImageResource(R.drawable.sign_icon_password);
                break;
            case STYLE_ICON_SIGN_IN_ACCOUNT:
                ((ImageView)v).setImageResource(R.drawable.sign_icon_account);
                break;
            case STYLE_ICON_SIGN_IN_PASSWORD:
                ((ImageView)v).setImageResource(R.drawable.sign_icon_password);
                break;
            case STYLE_ICON_PRIVACY_CHECKED:
                ((ImageView)v).setImageResource(R.drawable.sign_icon_privacy_checked);
                break;
        }
    }
}
