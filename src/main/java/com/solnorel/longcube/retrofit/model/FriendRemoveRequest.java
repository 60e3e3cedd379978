/*
 * Request that carries only a private groupId beyond the inherited session fields.
 */
package com.solnorel.longcube.retrofit.model;

public class FriendRemoveRequest extends BaseRequest {
    private String groupId;

    public FriendRemoveRequest(String groupId) {
        this.groupId = groupId;
    }
}
