package com.solnorel.longcube.auth;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;

import java.io.IOException;

/**
 * Google sign-in: the user picks a Google account (request 1000), then an OAuth token for it is
 * fetched off the UI thread. If Google needs the user's consent first, its screen is shown
 * (request 1002) and the fetch is retried. The host activity forwards both results.
 */
public class GoogleHandler extends ThirdPartySsoHandler {
    public static final String TAG = "GoogleHandler";
    public static final int REQUEST_PICK_ACCOUNT = 1000;
    public static final int REQUEST_AUTHORIZE = 1002;
    private static final String SCOPE = "oauth2:profile email";

    private String mEmail;
    private String mToken;

    public GoogleHandler(Activity activity) {
        super(activity);
    }

    public void pickUserAccount() {
        Intent intent = AccountManager.newChooseAccountIntent(null, null,
                new String[]{GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE}, false, null, null, null, null);
        mActivity.startActivityForResult(intent, REQUEST_PICK_ACCOUNT);
    }

    /**
     * Fetches the token for the picked account; on success it goes to the server login with the
     * email as the id.
     */
    public void getUsername(final String email) {
        mEmail = email;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mToken = GoogleAuthUtil.getToken(mActivity, email, SCOPE);
                    final GeneralAccessToken token =
                            new GeneralAccessToken(email, mToken, GeneralAccessToken.SsoType.GOOGLE);
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onTokenPrepared(token);
                        }
                    });
                } catch (final UserRecoverableAuthException e) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mActivity.startActivityForResult(e.getIntent(), REQUEST_AUTHORIZE);
                        }
                    });
                } catch (IOException | GoogleAuthException e) {
                    Log.e(TAG, "getToken failed", e);
                    onGetTokenFailed(new ThirdPartyAuthException(e));
                }
            }
        }).start();
    }

    /**
     * After the user granted access (request 1002), fetches the token again.
     */
    public void handleAuthorizeResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && mEmail != null) {
            getUsername(mEmail);
        } else {
            onGetTokenFailed(new ThirdPartyAuthException(TAG + ": authorization denied"));
        }
    }

    @Override
    public void logout() {
        if (mToken != null) {
            GoogleAuthUtil.invalidateToken(mActivity, mToken);
            mToken = null;
        }
        mEmail = null;
    }
}
