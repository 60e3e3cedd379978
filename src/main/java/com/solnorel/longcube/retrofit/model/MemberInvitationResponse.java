/*
 * Reply that lists MemberInvitation entries under invitations.
 */
package com.solnorel.longcube.retrofit.model;

import java.util.List;

public class MemberInvitationResponse extends BaseResponse {

    public List<MemberInvitation> invitations;
}
