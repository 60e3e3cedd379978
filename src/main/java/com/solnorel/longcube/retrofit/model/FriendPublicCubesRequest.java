/*
 * Request that names a group by groupId, with the inherited session fields.
 */
package com.solnorel.longcube.retrofit.model;

public class FriendPublicCubesRequest extends BaseRequest {

    public String groupId;

    public FriendPublicCubesRequest(String groupId) {
        this.groupId = groupId;
    }
}
