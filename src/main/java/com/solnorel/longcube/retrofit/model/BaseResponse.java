/*
 * Status fields carried by every response; HttpCallback dispatches on responseCode.
 */
package com.solnorel.longcube.retrofit.model;

public class BaseResponse {

    public int responseCode;
    public String responseMessage;
}
