/*
 * Reads the opening form and the switch policy from the arguments in onCreate. initView then binds
 * the layout's views, applies the subclass styles and draws the chosen form through showForm.
 * showForm and submit share mIsSignUp, so the switch button and the submit checks always act on
 * the form on screen. The privacy flag and the logo offset can be set before the views exist:
 * initView draws the box from the flag, and the focus listener reads the offset only when a field
 * gains focus. setTitleMargin works only after initView has set mTextTitle.
 */
package com.calvotro.clover_cloud.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvotro.clover_cloud.R;
import com.calvotro.clover_cloud.ui.CSCloudHelper;

/**
 * Sign-in and sign-up form: name (or e-mail, to sign in), e-mail, password and the privacy box.
 * A submit checks the fields and the box, then hands them to the CSOnUserSignListener. The look
 * (colours, backgrounds, icons, the hint above the form) and the privacy pages come from the
 * subclass. Arguments: ARG_PARAM_INIT_TYPE 1 opens sign-up, 2 (or 0) sign-in; ARG_PARAM_PAGE_TYPE 0
 * lets the user switch forms, any other value keeps the opening one.
 */
public abstract class CSUserSignUpFragment extends CSBaseFragment {

    public static final String ARG_PARAM_INIT_TYPE = "ARG_PARAM_INIT_TYPE";
    public static final String ARG_PARAM_PAGE_TYPE = "ARG_PARAM_PAGE_TYPE";
    /**
     * The argument is compared with ==, so a missing argument (read as 0) or any other value opens
     * sign-in.
     */
    public static final int INIT_TYPE_SIGN_UP = 1;
    public static final int PAGE_TYPE_BOTH_FORMS = 0;

    /** Codes for setViewStyle: the three buttons, the field icons per form, the ticked box, the page. */
    public static final int STYLE_BUTTON_SUBMIT = 1;
    public static final int STYLE_BUTTON_SWITCH = 2;
    public static final int STYLE_BUTTON_FORGET_PASSWORD = 4;
    /**
     * The button codes 1, 2 and 4, the icon codes 101 to 106 and the page code 200 are all
     * distinct, so setViewStyle can tell them apart by the code alone.
     */
    public static final int STYLE_ICON_SIGN_UP_NAME = 101;
    public static final int STYLE_ICON_SIGN_UP_EMAIL = 102;
    public static final int STYLE_ICON_SIGN_UP_PASSWORD = 103;
    public static final int STYLE_ICON_SIGN_IN_ACCOUNT = 104;
    public static final int STYLE_ICON_SIGN_IN_PASSWORD = 105;
    public static final int STYLE_ICON_PRIVACY_CHECKED = 106;
    public static final int STYLE_PAGE_BACKGROUND = 200;

    /**
     * Checked on sign-up only; sign-in just needs a non-empty password. For example, "abcde" (5
     * characters) fails sign-up and "abcdef" passes.
     */
    private static final int MIN_PASSWORD_LENGTH = 6;

    /**
     * Called only after a submit passes the field checks and the privacy box. onSignUp takes the
     * e-mail before the name. onSignIn's name is whatever was typed into the account field.
     */
    public interface CSOnUserSignListener {
        void onSignIn(View v, String name, String password);

        void onSignUp(View v, String email, String name, String password);

        void onForgetPassword(View v);
    }

    /**
     * Which form is on screen: set from the arguments, changed only by showForm, and read by
     * submit and the switch button.
     */
    private boolean mIsSignUp;
    private int mPageType;
    /**
     * Kept apart from the image, so the box can be ticked before initView runs; initView then
     * draws it.
     */
    private boolean mIsPrivacyChecked;
    /**
     * Starts at 0, so the logo stays put until setMaxIconTransY is called.
     */
    private int mMaxIconTransY;
    private CSOnUserSignListener mOnUserSignListener;

    private ImageView mImageLogo;
    private TextView mTextTitle;
    private View mRowName;
    private View mRowEmail;
    private View mRowPassword;
    private ImageView mIconName;
    private ImageView mIconEmail;
    private ImageView mIconPassword;
    private EditText mEditName;
    private EditText mEditEmail;
    private EditText mEditPassword;
    private ImageView mImagePrivacy;
    private TextView mTextSubmit;
    private TextView mTextSwitch;
    private TextView mTextForget;

    public CSUserSignUpFragment() {
        setLayoutId(R.layout.cs_fragment_user_sign_up);
    }

    /**
     * Colour of both links in the privacy text, read once per link when initPrivacyText builds it.
     */
    protected abstract int getClickableTextColor();

    /** Called on a submit while the privacy box is not ticked; setPrivacyChecked() ticks it. */
    protected abstract void onPrivacyNotChecked(View v);

    protected abstract void openPrivacyPage(View v);

    protected abstract void openUserAgentPage(View v);

    /** pView is the row of a field that failed the check. */
    protected abstract void setErrorBackground(View pView);

    protected abstract void setNormalBackground(View pView);

    /** Fills the hint area above the form. */
    protected abstract void setViewHint(FrameLayout pContainer);

    /** Styles a view by one of the STYLE_ codes. */
    protected abstract void setViewStyle(View pView, int pStyle);

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, both fields keep their defaults: false and 0. That means the sign-in
        // form, with the switch button shown.
        if (getArguments() != null) {
            mIsSignUp = getArguments().getInt(ARG_PARAM_INIT_TYPE) == INIT_TYPE_SIGN_UP;
            mPageType = getArguments().getInt(ARG_PARAM_PAGE_TYPE);
        }
    }

    @Override
    protected void initView(LayoutInflater inflater, ViewGroup container, ViewGroup root) {
        mImageLogo = root.findViewById(R.id.cs_sign_image_logo);
        mTextTitle = root.findViewById(R.id.cs_sign_text_title);
        mRowName = root.findViewById(R.id.cs_sign_row_name);
        mRowEmail = root.findViewById(R.id.cs_sign_row_email);
        mRowPassword = root.findViewById(R.id.cs_sign_row_password);
        mIconName = root.findViewById(R.id.cs_sign_icon_name);
        mIconEmail = root.findViewById(R.id.cs_sign_icon_email);
        mIconPassword = root.findViewById(R.id.cs_sign_icon_password);
        mEditName = root.findViewById(R.id.cs_sign_edit_name);
        mEditEmail = root.findViewById(R.id.cs_sign_edit_email);
        mEditPassword = root.findViewById(R.id.cs_sign_edit_password);
        mImagePrivacy = root.findViewById(R.id.cs_sign_image_privacy);
        mTextSubmit = root.findViewById(R.id.cs_sign_text_submit);
        mTextSwitch = root.findViewById(R.id.cs_sign_text_switch);
        mTextForget = root.findViewById(R.id.cs_sign_text_forget);

        // These styles do not depend on the form, so they are applied once here. The field icons
        // are restyled in showForm on every switch.
        setViewStyle(root, STYLE_PAGE_BACKGROUND);
        setViewStyle(mTextSubmit, STYLE_BUTTON_SUBMIT);
        setViewStyle(mTextSwitch, STYLE_BUTTON_SWITCH);
        setViewStyle(mTextForget, STYLE_BUTTON_FORGET_PASSWORD);
        setViewHint(root.findViewById(R.id.cs_sign_layout_hint));

        // The logo moves up while a field is being typed into.
        View.OnFocusChangeListener lFocusListener = (v, hasFocus) -> {
            // Focusing a field clears the error background of the field's parent view, so a marked
            // row looks normal again once the user edits it.
            if (hasFocus) {
                setNormalBackground((View) v.getParent());
            }
            // Moving focus from one field to another fires this twice: once with false, once with
            // true. With an offset of -120, the logo ends at -120 after a 200 ms animation.
            mImageLogo.animate().translationY(hasFocus ? mMaxIconTransY : 0).setDuration(200);
        };
        mEditName.setOnFocusChangeListener(lFocusListener);
        mEditEmail.setOnFocusChangeListener(lFocusListener);
        mEditPassword.setOnFocusChangeListener(lFocusListener);

        initPrivacyText(root.findViewById(R.id.cs_sign_text_privacy));
        mImagePrivacy.setOnClickListener(v -> setPrivacyChecked(!mIsPrivacyChecked));

        // Submit and forget-password drop taps that come within 500 ms of the last one. The switch
        // button is not debounced.
        CSCloudHelper.setOnClickListenerWithoutDuplicate(mTextSubmit, this::submit);
        mTextSwitch.setOnClickListener(v -> showForm(!mIsSignUp));
        CSCloudHelper.setOnClickListenerWithoutDuplicate(mTextForget, v -> {
            if (mOnUserSignListener != null) {
                mOnUserSignListener.onForgetPassword(v);
            }
        });
        // setPrivacyChecked draws any tick made before the views existed. showForm runs last, so
        // the title, hints, icons and visibility match mIsSignUp.
        setPrivacyChecked(mIsPrivacyChecked);
        showForm(mIsSignUp);
    }

    /**
     * "I agree to the <privacy policy> and the <user agreement>", each link opening its page.
     */
    private void initPrivacyText(TextView pTextView) {
        String lPolicy = getString(R.string.cs_privacy_policy);
        String lAgreement = getString(R.string.cs_user_agreement);
        String lText = getString(R.string.cs_sign_privacy_agreement, lPolicy, lAgreement);
        SpannableString lSpannable = new SpannableString(lText);
        // The policy link uses the first match and the agreement link the last. So if the policy
        // string also contains the agreement string, the agreement link still lands on its own
        // later occurrence.
        setLink(lSpannable, lText.indexOf(lPolicy), lPolicy.length(), this::openPrivacyPage);
        setLink(lSpannable, lText.lastIndexOf(lAgreement), lAgreement.length(), this::openUserAgentPage);
        pTextView.setText(lSpannable);
        // Without LinkMovementMethod, taps would not reach the ClickableSpans.
        pTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void setLink(SpannableString pText, int pStart, int pLength, final View.OnClickListener pListener) {
        // A string missing from the sentence (-1) leaves that part as plain text instead of an
        // invalid span range.
        if (pStart < 0) {
            return;
        }
        final int lColor = getClickableTextColor();
        pText.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                pListener.onClick(widget);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setColor(lColor);
                // The links differ from the rest of the sentence by colour only.
                ds.setUnderlineText(false);
            }
        }, pStart, pStart + pLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private void showForm(boolean pIsSignUp) {
        mIsSignUp = pIsSignUp;
        mTextTitle.setText(pIsSignUp ? R.string.cs_sign_up_title : R.string.cs_sign_in_title);
        mEditName.setHint(pIsSignUp ? R.string.cs_sign_hint_name : R.string.cs_sign_hint_account);
        // The e-mail row is hidden on sign-in, and submit ignores the e-mail field there.
        mRowEmail.setVisibility(pIsSignUp ? View.VISIBLE : View.GONE);
        mTextForget.setVisibility(pIsSignUp ? View.GONE : View.VISIBLE);
        mTextSubmit.setText(pIsSignUp ? R.string.cs_sign_up : R.string.cs_sign_in);
        mTextSwitch.setText(pIsSignUp ? R.string.cs_sign_switch_to_sign_in : R.string.cs_sign_switch_to_sign_up);
        // Depends only on mPageType, so a locked page never shows the switch.
        mTextSwitch.setVisibility(mPageType == PAGE_TYPE_BOTH_FORMS ? View.VISIBLE : View.GONE);
        setViewStyle(mIconName, pIsSignUp ? STYLE_ICON_SIGN_UP_NAME : STYLE_ICON_SIGN_IN_ACCOUNT);
        setViewStyle(mIconEmail, STYLE_ICON_SIGN_UP_EMAIL);
        setViewStyle(mIconPassword, pIsSignUp ? STYLE_ICON_SIGN_UP_PASSWORD : STYLE_ICON_SIGN_IN_PASSWORD);
        // Clears error marks left from checks on the other form.
        setNormalBackground(mRowName);
        setNormalBackground(mRowEmail);
        setNormalBackground(mRowPassword);
    }

    private static String textOf(EditText pEditText) {
        // The name and e-mail are trimmed; the password is read untrimmed, so its spaces count
        // toward the length.
        return pEditText.getText().toString().trim();
    }

    /**
     * Marks the row as a side effect and returns the same result, so several checks can be
     * combined with &=.
     */
    private boolean check(View pRow, boolean pIsValid) {
        if (pIsValid) {
            setNormalBackground(pRow);
        } else {
            setErrorBackground(pRow);
        }
        return pIsValid;
    }

    /**
     * Marks every failing field; a sign-up needs a valid e-mail and a password of 6 or more.
     */
    private void submit(View v) {
        String lName = textOf(mEditName);
        String lEmail = textOf(mEditEmail);
        String lPassword = mEditPassword.getText().toString();
        // The non-short-circuit &= runs every check. For example, an empty name and a bad e-mail
        // both get marked, not just the first.
        boolean lIsValid = check(mRowName, !lName.isEmpty());
        if (mIsSignUp) {
            lIsValid &= check(mRowEmail, Patterns.EMAIL_ADDRESS.matcher(lEmail).matches());
        }
        lIsValid &= check(mRowPassword, mIsSignUp ? lPassword.length() >= MIN_PASSWORD_LENGTH : !lPassword.isEmpty());
        if (!lIsValid) {
            return;
        }
        // The privacy box is checked only after all fields pass, so onPrivacyNotChecked never
        // fires on an invalid form.
        if (!mIsPrivacyChecked) {
            onPrivacyNotChecked(v);
            return;
        }
        InputMethodManager lImm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (lImm != null) {
            lImm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
        // With no listener set, a valid submit only hides the keyboard.
        if (mOnUserSignListener == null) {
            return;
        }
        if (mIsSignUp) {
            mOnUserSignListener.onSignUp(v, lEmail, lName, lPassword);
        } else {
            mOnUserSignListener.onSignIn(v, lName, lPassword);
        }
    }

    public void setOnUserSignListener(CSOnUserSignListener pListener) {
        mOnUserSignListener = pListener;
    }

    /**
     * Ticks the privacy box, e.g. after the user accepted the privacy dialog.
     */
    public void setPrivacyChecked() {
        setPrivacyChecked(true);
    }

    private void setPrivacyChecked(boolean pIsChecked) {
        mIsPrivacyChecked = pIsChecked;
        // The flag is stored first. Before initView there is no image yet, and initView redraws
        // the box from the flag.
        if (mImagePrivacy == null) {
            return;
        }
        if (pIsChecked) {
            setViewStyle(mImagePrivacy, STYLE_ICON_PRIVACY_CHECKED);
        } else {
            // A checked box is styled by the subclass; an unchecked one always uses this library
            // drawable.
            mImagePrivacy.setImageResource(R.drawable.cs_ic_privacy_unchecked);
        }
    }

    /**
     * How far up (negative px) the logo moves while a field has focus.
     */
    public void setMaxIconTransY(int pMaxIconTransY) {
        mMaxIconTransY = pMaxIconTransY;
    }

    /**
     * Top margin (px) of the form title, so it clears the hint area.
     */
    public void setTitleMargin(int pTopMargin) {
        // Assumes the title sits in a parent whose layout params support margins.
        ViewGroup.MarginLayoutParams lParams = (ViewGroup.MarginLayoutParams) mTextTitle.getLayoutParams();
        lParams.topMargin = pTopMargin;
        mTextTitle.setLayoutParams(lParams);
    }
}
