/*
 * Mutable holder for account request values; each field stays null until a caller sets it.
 */
package com.solnorel.longcube.model;

public class AccountRequest {
	public String identifier;
	public String password;
	public String language;
	public String api_version;
	public String device_type;
    public String device_name;
	public String email;
}
