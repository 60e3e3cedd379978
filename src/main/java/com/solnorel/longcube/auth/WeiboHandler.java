/*
 * Logs in through the Weibo app's single sign-on and feeds the result into the shared login flow
 * of ThirdPartySsoHandler. The constructor registers the app key, redirect address and requested
 * scopes with an SDK SsoHandler. authorizeClientSso starts the login, and the activity result must
 * be handed back through authorizeCallBack so the SDK can report it to the listener. A valid token
 * becomes a GeneralAccessToken of type SINAWEIBO and is sent to onTokenPrepared. An invalid
 * session, an SDK exception and a cancel all end in onGetTokenFailed with a non-null exception.
 * AccessTokenKeeper saves a token in shared preferences, reads it back and clears it.
 */
package com.solnorel.longcube.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;

public class WeiboHandler extends ThirdPartySsoHandler {
    public static final String TAG = "WeiboHandler";
    private SsoHandler mSsoHandler;
    /**
     * Holds the token parsed by the last completed login and is overwritten on each completion.
     */
    private Oauth2AccessToken mAccessToken;

    public WeiboHandler(Activity activity) {
        super(activity);
        AuthInfo authInfo = new AuthInfo(activity, "YOUR_WEIBO_APP_KEY", "http://www.app.example",
                "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
        mSsoHandler = new SsoHandler(activity, authInfo);
    }

    public void authorizeClientSso() {
        mSsoHandler.authorizeClientSso(new WeiboAuthListener() {
            @Override
            public void onComplete(Bundle bundle) {
                mAccessToken = Oauth2AccessToken.parseAccessToken(bundle);
                // The SDK can complete without a usable session, so this check chooses between the
                // server login and the failure path.
                if (mAccessToken.isSessionValid()) {
                    onTokenPrepared(
                            new GeneralAccessToken(
                                    mAccessToken.getUid(),
                                    mAccessToken.getToken(),
                                    GeneralAccessToken.SsoType.SINAWEIBO));
                } else {
                    Log.e(TAG, "mAccessToken.isSessionValid() = false, fail");
                    onGetTokenFailed(new ThirdPartyAuthException("WeiboHandler: mAccessToken.isSessionValid() = false, fail "));
                }
            }

            @Override
            public void onWeiboException(WeiboException e) {
                Log.e(TAG, "onWeiboException", e);
                onGetTokenFailed(new ThirdPartyAuthException(e));
            }

            @Override
            public void onCancel() {
                Log.d(TAG, "onCancel");
                // A cancel is handled like an error: the exception passed is non-null, so the
                // auth-failed toast shows here too.
                onGetTokenFailed(new ThirdPartyAuthException("WeiboHandler: onCancel"));
            }
        });
    }

    public boolean isWeiboAppInstalled() {
        return mSsoHandler.isWeiboAppInstalled();
    }

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
        mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
    }

    public static class AccessTokenKeeper {
        private static final String PREFERENCES_NAME = "com_weibo_sdk_android";

        private static final String KEY_UID = "uid";
        private static final String KEY_ACCESS_TOKEN = "access_token";
        private static final String KEY_EXPIRES_IN = "expires_in";

        /**
         * Does nothing when either argument is null. apply updates the preferences in memory at
         * once and writes them to disk in the background.
         */
        public static void writeAccessToken(Context context, Oauth2AccessToken token) {
            if (null == context || null == token) {
                return;
            }

            SharedPreferences pref = context.getSharedPreferences(
                    PREFERENCES_NAME, Context.MODE_APPEND);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(KEY_UID, token.getUid());
            editor.putString(KEY_ACCESS_TOKEN, token.getToken());
            editor.putLong(KEY_EXPIRES_IN, token.getExpiresTime());
            editor.apply();
        }

        /**
         * Returns null only for a null context. Otherwise it returns a new token object, filled
         * from the stored values or from the defaults below when nothing was saved.
         */
        public static Oauth2AccessToken readAccessToken(Context context) {
            if (null == context) {
                return null;
            }

            Oauth2AccessToken token = new Oauth2AccessToken();
            SharedPreferences pref = context.getSharedPreferences(
                    PREFERENCES_NAME, Context.MODE_APPEND);
            token.setUid(pref.getString(KEY_UID, ""));
            token.setToken(pref.getString(KEY_ACCESS_TOKEN, ""));
            token.setExpiresTime(pref.getLong(KEY_EXPIRES_IN, 0));
            return token;
        }

        /**
         * Removes every key in this preference file, not only the three that writeAccessToken
         * saves.
         */
        public static void clear(Context context) {
            if (null == context) {
                return;
            }

            SharedPreferences pref = context.getSharedPreferences(
                    PREFERENCES_NAME, Context.MODE_APPEND);
            SharedPreferences.Editor editor = pref.edit();
            editor.clear();
            editor.apply();
        }
    }
}
