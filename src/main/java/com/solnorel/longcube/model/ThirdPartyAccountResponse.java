/*
 * Account reply that also carries the user's name.
 */
package com.solnorel.longcube.model;

public class ThirdPartyAccountResponse extends AccountResponse {
	public String user_name;
	
}
