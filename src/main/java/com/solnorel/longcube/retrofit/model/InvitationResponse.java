/*
 * Reply with the invitation ID and its creation time, the time held as a string.
 */
package com.solnorel.longcube.retrofit.model;

public class InvitationResponse extends BaseResponse {
    public String invitationId;
    public String createdTime;
}
