/*
 * Request that sends a friend name and photo ID for the group groupId, with the inherited session
 * fields; all three fields are set only through the constructor.
 */
package com.solnorel.longcube.retrofit.model;

public class UploadFriendProfileRequest extends BaseRequest {

    private String groupId;

    private String friendPhotoId;

    private String friendName;

    public UploadFriendProfileRequest(String groupId, String friendPhotoId, String friendName) {
        this.groupId = groupId;
        this.friendPhotoId = friendPhotoId;
        this.friendName = friendName;
    }
}
