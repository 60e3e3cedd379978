/*
 * Minimal reply that holds only a result code and a message.
 */
package com.solnorel.longcube.model;

public class Response {
	public int response_code;
	public String response_message;
}
