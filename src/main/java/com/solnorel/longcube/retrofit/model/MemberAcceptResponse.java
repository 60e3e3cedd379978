/*
 * Reply that carries only the inherited responseCode and responseMessage fields.
 */
package com.solnorel.longcube.retrofit.model;

public class MemberAcceptResponse extends BaseResponse {
}
