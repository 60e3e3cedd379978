/*
 * A GET request that carries the account's user and device IDs, API version 303, a timestamp and a
 * SHA-256 of the token joined with that timestamp. Any exception while adding the headers is
 * logged, and the request is still built with whatever headers were added.
 */
package com.solnorel.longcube.util;

import android.util.Log;

import org.apache.http.client.methods.HttpGet;

class AccountHttpGet extends HttpGet {
	private static final String TAG = "AccountHttpGet";

	public AccountHttpGet(final String str, LongCubeAccount longCubeAccount) {
		super(str);
		try {
			addHeader("X-USER-ID", longCubeAccount.getUserID());
			addHeader("X-DEVICE-ID", longCubeAccount.getDeviceID());
			addHeader("X-API-VERSION", "303");
			// The same millisecond string must go into both the hash input and X-TIMESTAMP so the
			// two headers correspond.
			String time = Long.toString(System.currentTimeMillis());
			addHeader("X-TOKEN", HashUtils.getSHA256(longCubeAccount.getToken() + time));
			addHeader("X-TIMESTAMP", time);
		}
		catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}
}
