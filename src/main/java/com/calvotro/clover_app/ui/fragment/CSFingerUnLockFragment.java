/*
 * Shows a logo, a fingerprint image and a password link as an unlock screen. When the view is
 * built, initBioUnLock creates the authentication callback and opens the biometric prompt straight
 * away if the device and the saved preference allow it. Tapping the fingerprint image opens the
 * prompt again. A successful authentication reports through the OnSetLockListener given to
 * newInstance, while the password link hands off through OnFragmentClickListener. Only the logo id
 * travels in the arguments bundle; both listeners are plain fields.
 */
package com.calvotro.clover_app.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.Fragment;

import com.calvotro.clover_app.R;
import com.calvotro.clover_app.helpers.CSAppSharedPreferencesHelper;
import com.calvotro.clover_app.helpers.CSThreadpoolHelper;

public class CSFingerUnLockFragment extends Fragment {

    private static final String ARG_LOGO_ID = "ARG_LOGO_ID";
    private OnFragmentClickListener mClickListener;
    private LockFragment.OnSetLockListener mOnSetLockListener;

    ImageView mImageFinger;
    TextView mTextPassWord;
    ImageView mImageLogo;
    int mLogoId;
    BiometricPrompt mBiometricPrompt;
    BiometricPrompt.AuthenticationCallback mAuthenticationCallback;
    BiometricPrompt.PromptInfo mPromptInfo;

    private void onUsePassWordClicked(View view) {
        if (mClickListener != null) {
            mClickListener.onUsePassWord(view);
        }
    }

    /**
     * mAuthenticationCallback is set only when initBioUnLock passed its checks, so without usable
     * biometrics the tap does nothing.
     */
    private void onFingerClicked(View view) {
        if (mAuthenticationCallback != null) showBioDialog();
    }

    /**
     * 初始化生物锁解锁回调
     */
    private void initBioUnLock() {
        // These are the same two checks the host activity makes before choosing this screen. They
        // are repeated here so the prompt never opens without them.
        if (isBiometricSuccess(getContext()) && CSAppSharedPreferencesHelper.isUseFinger(getContext())) {
            mAuthenticationCallback = new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationError(int errorCode, CharSequence errString) {
                    // Errors and failed matches are not reported to any listener. The user retries
                    // from the fingerprint image or switches to the pattern.
                    super.onAuthenticationError(errorCode, errString);
                }

                @Override
                public void onAuthenticationFailed() {
                    super.onAuthenticationFailed();
                }

                @Override
                public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                    super.onAuthenticationSucceeded(result);
                    // Passes true to the same callback type LockFragment uses, so the host can
                    // treat fingerprint and pattern success alike.
                    if (mOnSetLockListener != null) {
                        mOnSetLockListener.onLockSetted(true);
                    }
                }
            };
            showBioDialog();
        }
    }

    private void initView() {
        mImageLogo.setImageResource(mLogoId);
        initBioUnLock();
        mTextPassWord.setOnClickListener(this::onUsePassWordClicked);
        mImageFinger.setOnClickListener(this::onFingerClicked);
    }

    public static boolean isBiometricSuccess(Context context) {
        // Compares canAuthenticate() with BIOMETRIC_SUCCESS, so any other status, such as no
        // enrolled fingerprint or no hardware, returns false.
        return BiometricManager.from(context.getApplicationContext()).canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
    }

    public static CSFingerUnLockFragment newInstance(int id, OnFragmentClickListener listener, LockFragment.OnSetLockListener onSetLockListener) {
        CSFingerUnLockFragment fragment = new CSFingerUnLockFragment();
        fragment.setClickListener(listener);
        fragment.setOnSetLockListener(onSetLockListener);
        Bundle args = new Bundle();
        args.putInt(ARG_LOGO_ID, id);
        fragment.setArguments(args);
        return fragment;
    }

    private void showBioDialog() {
        // A new prompt and prompt info are built on every call. Callbacks run on the executor
        // returned by CSThreadpoolHelper.getMainThreadInstance().
        mBiometricPrompt = new BiometricPrompt(this, CSThreadpoolHelper.getMainThreadInstance(), mAuthenticationCallback);
        mPromptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(R.string.cs_unlock_by_finger_title))
                .setNegativeButtonText(getString(R.string.cancel))
                .build();
        // authenticate is skipped when the fragment is not added to its activity.
        if (mBiometricPrompt != null && mPromptInfo != null && isAdded()) {
            mBiometricPrompt.authenticate(mPromptInfo);
        }
    }

    public OnFragmentClickListener getClickListener() {
        return mClickListener;
    }

    public LockFragment.OnSetLockListener getOnSetLockListener() {
        return mOnSetLockListener;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.mLogoId = getArguments().getInt(ARG_LOGO_ID);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.cs_fragment_finger_un_lock, container, false);
        mTextPassWord = view.findViewById(R.id.text_password);
        mImageFinger = view.findViewById(R.id.image_finger);
        mImageLogo = view.findViewById(R.id.image_logo);
        initView();
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Only the click listener is cleared; mOnSetLockListener stays set after detach.
        this.mClickListener = null;
    }

    public CSFingerUnLockFragment setClickListener(OnFragmentClickListener clickListener) {
        this.mClickListener = clickListener;
        return this;
    }

    public CSFingerUnLockFragment setOnSetLockListener(LockFragment.OnSetLockListener onSetLockListener) {
        this.mOnSetLockListener = onSetLockListener;
        return this;
    }

    /**
     * Empty public constructor, which the framework needs to recreate the fragment.
     */
    public CSFingerUnLockFragment() {

    }

    /**
     * 界面事件回调
     */
    public interface OnFragmentClickListener {

        /**
         * 用密码解锁
         */
        void onUsePassWord(View view);
    }
}
