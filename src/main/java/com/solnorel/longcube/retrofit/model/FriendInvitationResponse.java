/*
 * Reply that lists FriendInvitation entries under friendList with the status fields.
 */
package com.solnorel.longcube.retrofit.model;

import java.util.List;

public class FriendInvitationResponse extends BaseResponse {
    public List<FriendInvitation> friendList;
}
