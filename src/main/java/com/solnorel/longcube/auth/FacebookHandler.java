/*
 * Wraps the Facebook SDK login for the shared sign-in flow. The constructor initializes the SDK
 * and creates a CallbackManager. login registers a callback that turns the SDK's outcome into a
 * GeneralAccessToken or a ThirdPartyAuthException through the ThirdPartySsoHandler hooks, and
 * logout clears both the base state and the SDK session.
 */
package com.solnorel.longcube.auth;

import android.app.Activity;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

public class FacebookHandler extends ThirdPartySsoHandler {

    public static final String TAG = "FacebookHandler";
    public FacebookCallback facebookCallback;
    public CallbackManager callbackManager;
    private String userId;
    private String accessToken;

    public FacebookHandler(Activity activity) {
        super(activity);
        FacebookSdk.sdkInitialize(activity.getApplicationContext());
        mActivity = activity;
        callbackManager = CallbackManager.Factory.create();
    }

    @Override
    public void logout() {
        super.logout();
        FacebookSdk.sdkInitialize(mActivity);
        LoginManager.getInstance().logOut();
    }

    /**
     * Only registers the callback: it opens no login screen, and results reach it only through
     * callbackManager.
     */
    public void login() {
        facebookCallback = new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // Reads the SDK's current token rather than the one carried in loginResult.
                accessToken = AccessToken.getCurrentAccessToken().getToken();
                userId = AccessToken.getCurrentAccessToken().getUserId();
                onTokenPrepared(new GeneralAccessToken(userId, accessToken, GeneralAccessToken.SsoType.FACEBOOK));
            }

            @Override
            public void onCancel() {
                Log.e(TAG, "onCancel");
                // A cancel is reported as a failure, the same way as an error.
                onGetTokenFailed(new ThirdPartyAuthException(TAG + "onCancel login failed"));
            }

            @Override
            public void onError(FacebookException exception) {
                Log.e(TAG, "onError login failed", exception);
                onGetTokenFailed(new ThirdPartyAuthException(exception));
            }
        };
        LoginManager.getInstance().registerCallback(callbackManager, facebookCallback);
    }

}
