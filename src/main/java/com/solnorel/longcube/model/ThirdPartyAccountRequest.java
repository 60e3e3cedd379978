/*
 * Account request built from a GeneralAccessToken by copying its type value, id and token. The
 * inherited fields stay null unless they are set afterwards.
 */
package com.solnorel.longcube.model;

import com.solnorel.longcube.auth.GeneralAccessToken;

public class ThirdPartyAccountRequest extends AccountRequest {

	public int accountType;
	public String account;
	public String credential;
	
	public ThirdPartyAccountRequest (GeneralAccessToken token) {
		this.accountType = token.mType.getValue();
		this.account = token.mId;
		this.credential = token.mToken;
	}
}
