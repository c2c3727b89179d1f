package com.calvotro.clover_cloud.net;

import android.content.Context;

import com.calvotro.clover_cloud.models.message.CSMessageUserState;
import com.calvotro.clover_cloud.presenter.CSCloudPresenter;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds the cloud headers to every request: the app version, the auth token current at that
 * moment and, when salted, the sync time as salt. A 401 answer to a request that carried a token tells the
 * listener that the user has to be signed out.
 */
public class CSHeaderInterceptor implements Interceptor {

    public static final String HEADER_AUTH_TOKEN = "X-Auth-Token";
    public static final String HEADER_APP_VERSION = "X-App-Version";

    private final Context mContext;
    private final String mIcAppVersion;
    private final CSCloudNetController mNetController;
    private String mAuthToken;
    private boolean mIsNeedSalt;
    private String mSaltHeaderKey = "icty-time";
    private CSCloudNetController.OnMessageUserStateListener mOnMessageUserStateListener;

    public CSHeaderInterceptor(Context pContext, String pIcAppVersion, CSCloudNetController pNetController) {
        mContext = pContext;
        mIcAppVersion = pIcAppVersion;
        mNetController = pNetController;
    }

    /**
     * Used only without a controller; with one, its token is read at each request.
     */
    public void setAuthToken(String pAuthToken) {
        mAuthToken = pAuthToken;
    }

    public void setNeedSalt(boolean pIsNeedSalt) {
        mIsNeedSalt = pIsNeedSalt;
    }

    public void setSaltHeaderKey(String pSaltHeaderKey) {
        mSaltHeaderKey = pSaltHeaderKey;
    }

    public void setOnMessageUserStateListener(CSCloudNetController.OnMessageUserStateListener pListener) {
        mOnMessageUserStateListener = pListener;
    }

    /**
     * The controller's token, else the one stored at sign-in (the app may not have loaded it yet).
     */
    private String getCurrentToken() {
        String lToken = mNetController != null ? mNetController.getAuthToken() : mAuthToken;
        if ((lToken == null || lToken.isEmpty()) && mContext != null) {
            lToken = CSCloudPresenter.getCachedUserToken(mContext);
        }
        return (lToken == null || lToken.isEmpty()) ? null : lToken;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request.Builder lBuilder = chain.request().newBuilder();
        if (mIcAppVersion != null) {
            lBuilder.header(HEADER_APP_VERSION, mIcAppVersion);
        }
        String lToken = getCurrentToken();
        if (lToken != null) {
            lBuilder.header(HEADER_AUTH_TOKEN, lToken);
        }
        // A call that already names its salt (the one its body is hazed with) keeps it.
        if (mIsNeedSalt && mSaltHeaderKey != null && chain.request().header(mSaltHeaderKey) == null) {
            lBuilder.header(mSaltHeaderKey, String.valueOf(CSCloudPresenter.localTimeToSyncTime(System.currentTimeMillis())));
        }
        Response lResponse = chain.proceed(lBuilder.build());
        if (lResponse.code() == 401 && lToken != null && mOnMessageUserStateListener != null) {
            CSMessageUserState lState = new CSMessageUserState();
            lState.setNeedLogOut(true);
            mOnMessageUserStateListener.onReceived(lState);
        }
        return lResponse;
    }
}
