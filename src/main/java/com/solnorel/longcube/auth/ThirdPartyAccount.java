/*
 * Copies a server sign-in response into fields and builds an Android Account from the user name
 * under type com.longcube, a new object on each getAccount call.
 */
package com.solnorel.longcube.auth;

import android.accounts.Account;

import com.solnorel.longcube.model.ThirdPartyAccountResponse;

public class ThirdPartyAccount {

    public String mUserId;
    public String mAccessToken;
    public String mDeviceId;
    public String mUserName;
    public String mUserToken;
    public int mThirdPartyType;


    public ThirdPartyAccount(ThirdPartyAccountResponse response) {
        mUserId = response.user_id;
        mAccessToken = response.access_token;
        mDeviceId = response.device_id;
        mUserName = response.user_name;
        mUserToken = response.user_token;

    }

    public Account getAccount() {
        return new Account(mUserName, "com.longcube");
    }


}
