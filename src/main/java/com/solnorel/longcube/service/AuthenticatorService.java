/*
 * Exposes an account authenticator to the system through a bound service. The authenticator is
 * created once in onCreate, and every bind returns its binder. Requests to add an account or get
 * an auth token are answered with an intent that launches the app and carries the response object,
 * so the launched screen can report back through it. Other requests report no features, return no
 * result, or throw as unsupported.
 */
package com.solnorel.longcube.service;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Account authenticator for the "com.longcube" account type. The app itself adds the account and
 * its tokens after signing in; adding an account or asking for a missing token from outside
 * opens the app's sign-in screen.
 */
public class AuthenticatorService extends Service {
    /**
     * Created in onCreate, which the system runs before onBind, so onBind does not see null.
     */
    private Authenticator mAuthenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        mAuthenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every client gets the binder of the same single authenticator.
        return mAuthenticator.getIBinder();
    }

    static class Authenticator extends AbstractAccountAuthenticator {
        private final Context mContext;

        Authenticator(Context context) {
            super(context);
            mContext = context;
        }

        /**
         * A bundle holding KEY_INTENT makes AccountManager start that intent for the user instead
         * of taking a result right away.
         */
        private Bundle signIn(AccountAuthenticatorResponse response) {
            // The launcher entry of this package serves as the sign-in screen.
            Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
            Bundle bundle = new Bundle();
            bundle.putParcelable(AccountManager.KEY_INTENT, intent);
            return bundle;
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
                                 String authTokenType, String[] requiredFeatures, Bundle options) {
            return signIn(response);
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
                                   String authTokenType, Bundle options) {
            // Any token request, whatever its type, goes to sign-in; no stored token is looked up
            // here.
            return signIn(response);
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
            Bundle bundle = new Bundle();
            // Reports false for any feature list, so a search for accounts with given features
            // matches none of this type.
            bundle.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
            return bundle;
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            // Property editing is unsupported; a caller gets this exception.
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
            return null;
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            return null;
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
                                        String authTokenType, Bundle options) {
            return null;
        }
    }
}
