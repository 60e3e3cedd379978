/*
 * Handles QQ sign-in through the Tencent SDK. The listener built in the constructor turns the
 * SDK's result into a GeneralAccessToken, or reports a failure through the ThirdPartySsoHandler
 * hooks. login either starts the SDK flow with that listener or reuses a valid session. The
 * hosting screen must pass its activity result to onActivityResult for the listener to fire.
 */
package com.solnorel.longcube.auth;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class TencentHandler extends ThirdPartySsoHandler {

    public static final String TAG = "TencentHander";

    private Tencent mTencent;
    private IUiListener mListener;

    public TencentHandler(Activity activity) {
        super(activity);
        mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", activity);

        mListener = new IUiListener() {
            @Override
            public void onComplete(Object response) {
                // Null and an empty JSON object are both failures; a response missing access_token
                // or openid fails through the JSONException below.
                if (null == response) {
                    Log.e(TAG, "return null login failed");
                    onGetTokenFailed(new ThirdPartyAuthException(TAG + ": return null login failed"));
                    return;
                }
                // The response is cast to JSONObject, so a response of any other type throws
                // ClassCastException.
                JSONObject jsonResponse = (JSONObject) response;
                if (null != jsonResponse && jsonResponse.length() == 0) {
                    Log.e(TAG, "return response==''" + " login failed");
                    onGetTokenFailed(new ThirdPartyAuthException(TAG + ": return response==''" + " login failed"));
                    return;
                }
                try {
                    String token = jsonResponse.getString("access_token");
                    String openid = jsonResponse.getString("openid");

                    onTokenPrepared(new GeneralAccessToken(openid, token, GeneralAccessToken.SsoType.QQ));
                } catch (JSONException e) {
                    Log.e(TAG, "parse json failed", e);
                    onGetTokenFailed(new ThirdPartyAuthException(e));
                }
            }

            @Override
            public void onError(UiError error) {
                Log.e(TAG, "onError login failed" + error.errorCode + error.errorMessage
                        + error.errorDetail);
                onGetTokenFailed(new ThirdPartyAuthException(TAG + "onError login failed" + error.errorCode +
                        error.errorMessage + error.errorDetail));
            }

            @Override
            public void onCancel() {
                Log.e(TAG, "onCancel login failed");
                onGetTokenFailed(new ThirdPartyAuthException(TAG + "onCancel login failed"));
            }
        };
    }

    @Override
    public void logout() {
        mTencent.logout(mActivity);
    }

    /**
     * Hands the QQ login screen's result to the SDK, which reports it to the login listener.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Tencent.onActivityResultData(requestCode, resultCode, data, mListener);
    }

    /**
     * Restores a saved session into the given Tencent object only when token, expiry and openid
     * are all non-empty. Any exception, such as one for a missing key, leaves it unchanged.
     */
    public static void initOpenidAndToken(Tencent tencent, JSONObject jsonObject) {
        try {
            String token = jsonObject.getString("access_token");
            String expires = jsonObject.getString("expires_in");
            String openId = jsonObject.getString("openid");
            if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires)
                    && !TextUtils.isEmpty(openId)) {
                tencent.setAccessToken(token, expires);
                tencent.setOpenId(openId);
            }
        } catch (Exception e) {
        }
    }

    public void login(Activity activity) {
        if (!mTencent.isSessionValid()) {
            mTencent.login(activity, "all", mListener);
        } else {
            onTokenPrepared(new GeneralAccessToken(mTencent.getOpenId(), mTencent.getQQToken().getAccessToken(), GeneralAccessToken.SsoType.QQ));
        }
    }
}
