/*
 * Draws and checks pattern locks on a CSLocusPassWordView in one of four modes chosen through
 * newInstance. initView reads the existing pattern from lockView and installs one of two
 * completion handlers. confirmPassword compares each drawn pattern with mPassword, while
 * setPassWord records a first drawing and then switches to confirmPassword for the repeat. mState
 * changes as the flow advances, and success is reported through OnSetLockListener.
 */
package com.calvotro.clover_app.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.IntDef;
import androidx.fragment.app.Fragment;

import com.calvotro.clover_app.R;
import com.calvotro.clover_app.helpers.CSAppSharedPreferencesHelper;
import com.calvotro.clover_app.views.CSLocusPassWordView;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class LockFragment extends Fragment {

    public static final int STATE_CONFIRM = 0x00;
    public static final int STATE_NEW = 0x01;
    public static final int STATE_CHANGE = 0x02;
    public static final int STATE_CLOSE_CONFIRM = 0x03;
    private static final String ARG_STATE = "state";
    /**
     * The pattern the next drawing must match: the existing one when confirming, or the first
     * drawing while a new pattern is being set.
     */
    private String mPassword;
    /**
     * Stays 0, which is STATE_CONFIRM, when no arguments are set.
     */
    private int mState;
    TextView lockTitle;
    CSLocusPassWordView lockView;
    OnSetLockListener mListener;

    private void confirmPassword() {
        lockView.setOnCompleteListener(new CSLocusPassWordView.OnCompleteListener() {
            @Override
            public void onComplete(String password) {
                // On a match the pattern goes to lockView.resetPassWord, and then the mode decides
                // what follows. Confirm and close-confirm only clear the view and report success.
                // STATE_NEW also turns on the fingerprint preference and pops the back stack.
                if (password.equals(mPassword)) {
                    lockView.resetPassWord(password);
                    switch (mState) {
                        case STATE_CONFIRM:
                            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.lock_confirm_ok), Toast.LENGTH_SHORT).show();
                            break;
                        case STATE_NEW:
                            CSAppSharedPreferencesHelper.setUseFinger(getContext(), true);
                            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.lock_set_ok), Toast.LENGTH_SHORT).show();
                            getFragmentManager().popBackStack();
                            break;
                        // Example: in change mode the old pattern matches, the state becomes
                        // STATE_NEW, and setPassWord waits for the new pattern. The return skips
                        // the success callback, which fires only after the new pattern has been
                        // drawn twice.
                        case STATE_CHANGE://更改密码
                            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.lock_confirm_ok), Toast.LENGTH_SHORT).show();
                            mState = STATE_NEW;
                            lockTitle.setText(getString(R.string.lock_draw_new));
                            setPassWord();
                            lockView.clearPassword(0L);
                            return;
                    }
                    lockView.clearPassword(0L);
                    if (mListener != null) {
                        mListener.onLockSetted(true);
                    }
                } else {
                    // A mismatched repeat in STATE_NEW goes back to setPassWord, so the whole new
                    // pattern must be drawn again. In other modes the same check is reinstalled
                    // for another attempt.
                    if (mState == STATE_NEW) {
                        Toast.makeText(getActivity().getApplicationContext(), getString(R.string.lock_set_failed), Toast.LENGTH_SHORT).show();
                        setPassWord();
                    } else {
                        Toast.makeText(getActivity().getApplicationContext(), getString(R.string.lock_confirm_failed), Toast.LENGTH_SHORT).show();
                        confirmPassword();
                    }
                    lockView.markError();
                    lockView.clearPassword();
                }
            }
        });
    }

    private void initView() {
        mPassword = lockView.getPassword();
        // With no existing pattern there is nothing to confirm, so the state becomes
        // STATE_CLOSE_CONFIRM and success is reported at once, before the view is even returned.
        // The listener must therefore be set before this fragment's view is created.
        if ((mState == STATE_CONFIRM || mState == STATE_CLOSE_CONFIRM) && TextUtils.isEmpty(mPassword)) {
            this.mState = STATE_CLOSE_CONFIRM;
            if (mListener != null) {
                mListener.onLockSetted(true);
            }
            return;
        }
        // Changing a pattern that does not exist becomes setting a new one.
        if (mState == STATE_CHANGE && TextUtils.isEmpty(mPassword)) mState = STATE_NEW;
        switch (mState) {
            case STATE_CONFIRM:
            case STATE_CLOSE_CONFIRM:
                lockTitle.setText(getString(R.string.lock_draw_to_unlock));
                confirmPassword();
                break;
            case STATE_NEW:
                lockTitle.setText(getString(R.string.lock_draw_map));
                setPassWord();
                break;
            case STATE_CHANGE:
                lockTitle.setText(getString(R.string.lock_draw_old));
                confirmPassword();
                break;
        }
    }

    public static LockFragment newInstance(@LockState int state) {
        LockFragment fragment = new LockFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_STATE, state);
        fragment.setArguments(args);
        return fragment;
    }

    private void setPassWord() {
        lockView.setOnCompleteListener(new CSLocusPassWordView.OnCompleteListener() {
            @Override
            public void onComplete(String password) {
                mPassword = password;
                // The first drawing becomes mPassword, and the next drawing is checked against it
                // by confirmPassword.
                lockTitle.setText(getString(R.string.lock_draw_again));
                lockView.clearPassword(0L);
                confirmPassword();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.mState = getArguments().getInt(ARG_STATE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.cs_fragment_lock, container, false);
        lockTitle = view.findViewById(R.id.lock_title);
        lockView = view.findViewById(R.id.lock_view);
        initView();
        return view;
    }

    public void setOnsetLockLintener(OnSetLockListener listener) {
        this.mListener = listener;
    }

    public interface OnSetLockListener {

        void onLockSetted(boolean isSet);
    }

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({STATE_CONFIRM, STATE_NEW, STATE_CHANGE, STATE_CLOSE_CONFIRM})
    public @interface LockState {
    }

}
