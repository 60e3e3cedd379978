// Stand-in for the Tencent (QQ) SDK's Tencent class, which no registry serves: no network. login
// starts the QQ app's login screen for a result, with the app id and scope as extras;
// onActivityResultData turns that result (a JSON "response" extra holding openid, access_token
// and expires_in, or error_code / error_msg / error_detail) into an IUiListener call. The action
// is this stand-in's own. The session (openid, token, expiry) is only what the app sets.
package com.tencent.tauth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
    public static final String QQ_PACKAGE = "com.tencent.mobileqq";
    public static final String ACTION_LOGIN = "com.tencent.mobileqq.action.SSO_LOGIN";
    public static final int REQUEST_LOGIN = 5101;

    private final String mAppId;
    private final QQToken mToken = new QQToken();
    private String mOpenId;
    private long mExpiresTime;

    private Tencent(String appId) {
        mAppId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public void login(Activity activity, String scope, IUiListener listener) {
        Intent intent = new Intent(ACTION_LOGIN).setPackage(QQ_PACKAGE);
        ResolveInfo info = activity.getPackageManager().resolveActivity(intent, 0);
        if (info == null || info.activityInfo == null) {
            listener.onError(new UiError(-1, "QQ app is not installed", null));
            return;
        }
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        intent.putExtra("client_id", mAppId);
        intent.putExtra("scope", scope);
        intent.putExtra("packagename", activity.getPackageName());
        try {
            activity.startActivityForResult(intent, REQUEST_LOGIN);
        } catch (ActivityNotFoundException e) {
            listener.onError(new UiError(-1, "QQ app is not installed", null));
        }
    }

    /**
     * Returns false, calling nothing, unless requestCode is REQUEST_LOGIN.
     */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data,
                                               IUiListener listener) {
        if (requestCode != REQUEST_LOGIN) {
            return false;
        }
        if (resultCode != Activity.RESULT_OK) {
            listener.onCancel();
            return true;
        }
        if (data == null) {
            listener.onError(new UiError(-2, "QQ app returned no result", null));
            return true;
        }
        int code = data.getIntExtra("error_code", 0);
        String response = data.getStringExtra("response");
        if (code != 0 || response == null) {
            listener.onError(new UiError(code, data.getStringExtra("error_msg"),
                    data.getStringExtra("error_detail")));
            return true;
        }
        try {
            listener.onComplete(new JSONObject(response));
        } catch (JSONException e) {
            listener.onError(new UiError(-4, "malformed response", response));
        }
        return true;
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        mToken.mAccessToken = accessToken;
        mExpiresTime = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
    }

    public void setOpenId(String openId) {
        mOpenId = openId;
    }

    public String getOpenId() {
        return mOpenId;
    }

    public QQToken getQQToken() {
        return mToken;
    }

    public boolean isSessionValid() {
        return !TextUtils.isEmpty(mToken.mAccessToken) && !TextUtils.isEmpty(mOpenId)
                && System.currentTimeMillis() < mExpiresTime;
    }

    public void logout(Context context) {
        mToken.mAccessToken = null;
        mOpenId = null;
        mExpiresTime = 0;
    }

    public static class QQToken {
        private String mAccessToken;

        public String getAccessToken() {
            return mAccessToken;
        }
    }
}
