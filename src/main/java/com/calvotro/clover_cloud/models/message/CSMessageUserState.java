package com.calvotro.clover_cloud.models.message;

/**
 * The user state after a sign-in, a sign-up or a user-host answer: success, a failure with the
 * server's text, an alert, or a signed-out token that asks for log-out.
 */
public class CSMessageUserState {

    private boolean mIsSuccess;
    private boolean mIsNeedLogOut;
    private String mFailText;
    private String mAlertText;

    public CSMessageUserState() {
    }

    public CSMessageUserState(boolean pIsSuccess) {
        mIsSuccess = pIsSuccess;
    }

    public CSMessageUserState(String pFailText) {
        setFailText(pFailText);
    }

    public boolean isSuccess() {
        return mIsSuccess;
    }

    /**
     * Null when there is no text to show; an empty text counts as none.
     */
    public String getFailText() {
        return mFailText;
    }

    public void setFailText(String pFailText) {
        mFailText = (pFailText == null || pFailText.isEmpty()) ? null : pFailText;
    }

    public void setAlertText(String pAlertText) {
        mAlertText = pAlertText;
    }

    public boolean isNeedLogOut() {
        return mIsNeedLogOut;
    }

    public void setNeedLogOut(boolean pIsNeedLogOut) {
        mIsNeedLogOut = pIsNeedLogOut;
    }
}
