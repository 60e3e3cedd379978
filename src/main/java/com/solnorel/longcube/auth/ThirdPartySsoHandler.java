/*
 * Base class for third-party logins: a subclass gets a token from a provider and passes it to
 * onTokenPrepared, or reports failure through onGetTokenFailed. onTokenPrepared adds device
 * details to the token, posts the login to the app's user service and, on an OK reply, adds the
 * resulting account to the app account. An optional SsoHandlerCallback is told when the request
 * starts, when it ends either way, and when it succeeds.
 */
package com.solnorel.longcube.auth;

import android.app.Activity;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import com.solnorel.longcube.BaseConstants;
import com.solnorel.longcube.LongCubeApplication;
import com.solnorel.longcube.R;
import com.solnorel.longcube.model.ThirdPartyAccountRequest;
import com.solnorel.longcube.model.ThirdPartyAccountResponse;
import com.solnorel.longcube.util.LongCubeAccount;
import com.solnorel.longcube.util.NetUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public abstract class ThirdPartySsoHandler {

    public static final String TAG = "ThirdPartyHandler";
    protected Activity mActivity;
    /**
     * Optional: every use is null-checked. It must be set before a token arrives for the holder to
     * receive any of the events.
     */
    protected GeneralSsoHandler.SsoHandlerCallback mCallback;

    public ThirdPartySsoHandler(Activity activity) {
        this.mActivity = activity;
    }

    public void setSsoHandlerCallback(GeneralSsoHandler.SsoHandlerCallback callback) {
        mCallback = callback;
    }

    public void logout() {
    }

    /**
     * Sends the third party token to the server to log in and stores the resulting account.
     */
    protected void onTokenPrepared(final GeneralAccessToken accessToken) {
        // get device info
        ThirdPartyAccountRequest accountRequest =
                new ThirdPartyAccountRequest(accessToken);
        accountRequest.device_type = "android";

        // The device's secure Android ID, its model name and a fixed API version go into the
        // request along with the token.
        String id = Settings.Secure.getString(mActivity.getContentResolver(),Settings.Secure.ANDROID_ID);
        accountRequest.identifier = id;
        accountRequest.device_name = Build.MODEL;
        accountRequest.api_version = "303";

        if (mCallback != null) mCallback.onSsoPreExcute();
        LongCubeApplication.getUserService().loginThirdParty(accountRequest, new Callback<ThirdPartyAccountResponse>() {
            @Override
            public void success(ThirdPartyAccountResponse accountResponse, Response response) {
                // onSsoComplete fires before the response code is checked, so it pairs with
                // onSsoPreExcute whether or not the login succeeds. onSsoSuccessfully follows only
                // for an OK code.
                if (mCallback != null) mCallback.onSsoComplete();

                if (accountResponse.response_code == BaseConstants.RESPONSECODE_OK) {
                    LongCubeAccount account = LongCubeApplication.getAccount();
                    ThirdPartyAccount tpAccount = new ThirdPartyAccount(accountResponse);
                    // accessToken is captured by this callback, so the stored account is tagged
                    // with the provider type of the token that started the request.
                    tpAccount.mThirdPartyType = accessToken.mType.getValue();
                    account.addAccount(tpAccount);
                    if (mCallback != null) mCallback.onSsoSuccessfully();
                } else {
                    Toast.makeText(mActivity, R.string.connection_failed_server, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (mCallback != null) mCallback.onSsoComplete();
                NetUtils.showError(mActivity, error);
            }
        });
    }

    protected void onGetTokenFailed(final ThirdPartyAuthException e) {
        if (mCallback != null) mCallback.onSsoComplete();
        // A null exception still triggers onSsoComplete and skips only the toast. The toast goes
        // through runOnUiThread, but the onSsoComplete call above runs on the caller's thread.
        if (e != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mActivity, R.string.auth_failed, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

}
