/*
 * Owns one handler for each of four third-party providers, keyed by SsoType, and gives them a
 * shared callback. getInstance keeps one instance per activity and rebuilds it, with all four
 * handlers, whenever a different activity asks. logout reads which provider the stored account
 * used and forwards the logout to that handler.
 */
package com.solnorel.longcube.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;

import com.solnorel.longcube.LongCubeApplication;
import com.solnorel.longcube.auth.GeneralAccessToken.SsoType;
import com.solnorel.longcube.util.LongCubeAccount;

import java.util.HashMap;
import java.util.Map;

public class GeneralSsoHandler {

    private static GeneralSsoHandler sInstance = null;
    private WeiboHandler mWeiboHandler;
    private GoogleHandler mGoogleHandler;
    private FacebookHandler mFacebookHandler;
    private TencentHandler mTencentHandler;
    private SsoHandlerCallback mCallback;
    private Activity mActivity;
    private Map<GeneralAccessToken.SsoType, ThirdPartySsoHandler> mHandlerMap;

    protected GeneralSsoHandler(Activity activity) {
        mActivity = activity;
        mWeiboHandler = new WeiboHandler(activity);
        mGoogleHandler = new GoogleHandler(activity);
        mFacebookHandler = new FacebookHandler(activity);
        mTencentHandler = new TencentHandler(activity);
        mHandlerMap = new HashMap<>();
        mHandlerMap.put(SsoType.SINAWEIBO, mWeiboHandler);
        mHandlerMap.put(SsoType.GOOGLE, mGoogleHandler);
        mHandlerMap.put(SsoType.FACEBOOK, mFacebookHandler);
        mHandlerMap.put(SsoType.QQ, mTencentHandler);
    }

    /**
     * Compares by identity: the same activity gets the cached instance, while any other activity
     * replaces it, and the handlers built for the old one are dropped.
     */
    public static GeneralSsoHandler getInstance(Activity activity) {
        if (sInstance == null) {
            sInstance = new GeneralSsoHandler(activity);
        } else if (sInstance.getActivity() != activity) {
            sInstance = new GeneralSsoHandler(activity);
        }
        return sInstance;
    }

    public Activity getActivity() {
        return mActivity;
    }

    public void setSsoHandlerCallback(SsoHandlerCallback callback) {
        mCallback = callback;
        // The callback reaches every mapped handler, so it has to be set again after getInstance
        // builds a new instance.
        for (ThirdPartySsoHandler handler : mHandlerMap.values()) {
            handler.setSsoHandlerCallback(mCallback);
        }
    }

    public void logout() {
        LongCubeAccount longCubeAccount = LongCubeApplication.getAccount();
        Account account = longCubeAccount.getAccount();
        String type = null;
        if (account != null) {
            AccountManager accountManager = AccountManager.get(mActivity);
            // The provider number saved with the account, for example "2" for FACEBOOK; without an
            // account or this value nothing is logged out.
            type = accountManager.getUserData(account, "key_3rd_party_type");
            if (type == null) {
                return;
            }
            // A non-numeric value makes Integer.valueOf throw; an unknown number becomes LONGCUBE
            // and reaches the default branch.
            SsoType ssoType = SsoType.getSsoTypeFromInt(Integer.valueOf(type));
            switch (ssoType) {
                case GOOGLE:
                case FACEBOOK:
                case SINAWEIBO:
                case QQ:
                    // Each of these four types has a map entry, so the lookup here finds a
                    // handler.
                    mHandlerMap.get(ssoType).logout();
                    break;
                default:
                    break;
            }
        }

    }

    @SuppressWarnings("unused")
    public WeiboHandler getWeiboHandler() {
        return mWeiboHandler;
    }

    @SuppressWarnings("unused")
    public GoogleHandler getGoogleHandler() {
        return mGoogleHandler;
    }

    @SuppressWarnings("unused")
    public FacebookHandler getmFacebookHandler() {
        return mFacebookHandler;
    }

    @SuppressWarnings("unused")
    public TencentHandler getTencentHandler() {
        return mTencentHandler;
    }

    public interface SsoHandlerCallback {
        void onSsoPreExcute();

        void onSsoSuccessfully();

        void onSsoComplete();
    }
}
