// Stand-in for the Weibo Android SDK's SsoHandler, which no registry serves: client single
// sign-on only, no network. It starts the Weibo app's sign-in screen for a result, with the app
// key, redirect URL and scope as extras, and turns the result (uid, access_token, expires_in, or
// error) into a WeiboAuthListener call. The action is this stand-in's own.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

public class SsoHandler {
    public static final String WEIBO_PACKAGE = "com.sina.weibo";
    public static final String ACTION_SSO = "com.sina.weibo.action.SSO_AUTHORIZE";
    public static final int REQUEST_CODE_SSO = 5100;

    private final Activity mActivity;
    private final AuthInfo mAuthInfo;
    private WeiboAuthListener mListener;

    public SsoHandler(Activity activity, AuthInfo authInfo) {
        mActivity = activity;
        mAuthInfo = authInfo;
    }

    private Intent ssoIntent() {
        Intent intent = new Intent(ACTION_SSO).setPackage(WEIBO_PACKAGE);
        ResolveInfo info = mActivity.getPackageManager().resolveActivity(intent, 0);
        if (info == null || info.activityInfo == null) {
            return null;
        }
        return intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
    }

    public boolean isWeiboAppInstalled() {
        return ssoIntent() != null;
    }

    public void authorizeClientSso(WeiboAuthListener listener) {
        mListener = listener;
        Intent intent = ssoIntent();
        if (intent == null) {
            listener.onWeiboException(new WeiboException("Weibo app is not installed"));
            return;
        }
        intent.putExtra("appKey", mAuthInfo.getAppKey());
        intent.putExtra("redirectUri", mAuthInfo.getRedirectUrl());
        intent.putExtra("scope", mAuthInfo.getScope());
        intent.putExtra("packagename", mActivity.getPackageName());
        try {
            mActivity.startActivityForResult(intent, REQUEST_CODE_SSO);
        } catch (ActivityNotFoundException e) {
            listener.onWeiboException(new WeiboException("Weibo app is not installed"));
        }
    }

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_SSO || mListener == null) {
            return;
        }
        WeiboAuthListener listener = mListener;
        mListener = null;
        if (resultCode != Activity.RESULT_OK) {
            listener.onCancel();
        } else if (data == null || data.getExtras() == null) {
            listener.onWeiboException(new WeiboException("Weibo app returned no result"));
        } else if (data.getStringExtra("error") != null) {
            listener.onWeiboException(new WeiboException(data.getStringExtra("error")));
        } else {
            listener.onComplete(data.getExtras());
        }
    }
}
