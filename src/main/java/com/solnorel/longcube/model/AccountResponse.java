/*
 * Holder for an account reply: a result code, a message, user and device identifiers, and keys.
 */
package com.solnorel.longcube.model;

public class AccountResponse {
	public String user_id;
	public String user_token;
	public int response_code;
	public String response_message;
	public String device_id;
	public String access_token;
	public String secret_key;
}
