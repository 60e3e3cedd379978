/*
 * Request that sets a user's nickname and photo within a cube.
 */
package com.solnorel.longcube.retrofit.model;

public class CubeUserProfileRequest extends BaseRequest {

    String userIdInCube;
    String userNickname;
    String userProfilePhotoId;

    /**
     * The userId argument fills userIdInCube, not the inherited userId field taken from the
     * signed-in account.
     */
    public CubeUserProfileRequest(String userId, String nick, String profilePhoto) {
        this.userIdInCube = userId;
        this.userNickname = nick;
        this.userProfilePhotoId = profilePhoto;
    }
}
