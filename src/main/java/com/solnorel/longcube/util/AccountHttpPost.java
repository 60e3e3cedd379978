/*
 * The POST counterpart of AccountHttpGet, with the same five headers but no try block, so a
 * runtime exception from the account getters or the hashing reaches the caller.
 */
package com.solnorel.longcube.util;

import org.apache.http.client.methods.HttpPost;

public class AccountHttpPost extends HttpPost {
	public AccountHttpPost(final String str, LongCubeAccount longCubeAccount) {
		super(str);
		addHeader("X-USER-ID", longCubeAccount.getUserID());
		addHeader("X-DEVICE-ID", longCubeAccount.getDeviceID());
		addHeader("X-API-VERSION", "303");
		String time = Long.toString(System.currentTimeMillis());
		addHeader("X-TOKEN", HashUtils.getSHA256(longCubeAccount.getToken() + time));
		addHeader("X-TIMESTAMP", time);
	}
}
