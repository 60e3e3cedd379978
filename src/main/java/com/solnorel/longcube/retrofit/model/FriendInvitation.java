/*
 * Friend invitation record as listed in FriendInvitationResponse.
 */
package com.solnorel.longcube.retrofit.model;

public class FriendInvitation extends BaseRequest {
    public String id;

    public int status;

    public String friendIdInCube;
    public String friendPhotoId;
    public String friendName;
    public String cubeName;

    public long createdTime;
    public long lastModifiedTime;

    /**
     * Only id is set here; status, names and times keep their default null or 0 values.
     */
    public FriendInvitation(String id) {
        this.id = id;
    }
}
