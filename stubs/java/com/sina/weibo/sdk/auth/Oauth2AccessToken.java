// Stand-in for the Weibo Android SDK's Oauth2AccessToken, which no registry serves: a user id,
// token and absolute expiry time (ms), read from the sign-in result's uid, access_token and
// expires_in (seconds) values.
package com.sina.weibo.sdk.auth;

import android.os.Bundle;
import android.text.TextUtils;

public class Oauth2AccessToken {
    private String mUid = "";
    private String mToken = "";
    private long mExpiresTime;

    public static Oauth2AccessToken parseAccessToken(Bundle bundle) {
        Oauth2AccessToken token = new Oauth2AccessToken();
        if (bundle != null) {
            token.setUid(bundle.getString("uid", ""));
            token.setToken(bundle.getString("access_token", ""));
            Object expiresIn = bundle.get("expires_in");
            try {
                if (expiresIn != null) {
                    token.setExpiresTime(System.currentTimeMillis()
                            + Long.parseLong(expiresIn.toString()) * 1000);
                }
            } catch (NumberFormatException e) {
                // Leaves the expiry at 0, so the session is not valid.
            }
        }
        return token;
    }

    public boolean isSessionValid() {
        return !TextUtils.isEmpty(mToken) && System.currentTimeMillis() < mExpiresTime;
    }

    public String getUid() {
        return mUid;
    }

    public void setUid(String uid) {
        mUid = uid;
    }

    public String getToken() {
        return mToken;
    }

    public void setToken(String token) {
        mToken = token;
    }

    public long getExpiresTime() {
        return mExpiresTime;
    }

    public void setExpiresTime(long expiresTime) {
        mExpiresTime = expiresTime;
    }
}
