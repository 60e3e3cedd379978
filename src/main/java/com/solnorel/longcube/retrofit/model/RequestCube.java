/*
 * Request that names a cube, optionally with the user's nickname and photo for that cube.
 */
package com.solnorel.longcube.retrofit.model;

public class RequestCube extends BaseRequest {
    public String cubeId;

    public String userNickname;

    public String userProfilePhotoId;

    public RequestCube(String cubeId) {
        this.cubeId = cubeId;
    }

    /**
     * The one-argument form leaves userNickname and userProfilePhotoId null.
     */
    public RequestCube(String cubeId, String userName, String profileId) {
        this.cubeId = cubeId;
        this.userNickname = userName;
        this.userProfilePhotoId = profileId;
    }
}
