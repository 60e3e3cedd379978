/*
 * Comment item as listed in CommentListResponse; because it extends BaseRequest, building one also
 * captures the current account and locale fields.
 */
package com.solnorel.longcube.retrofit.model;

public class Comment extends BaseRequest{

    public long lastModifiedTime;

    public String content, userIdInCube, profilePhotoId, userNickName;

    public Comment(String contentParam, String userIdInCubeParam, String userProfilePicIdParam, String userNickNameParam) {
        this.content = contentParam;
        this.userIdInCube = userIdInCubeParam;
        // The userProfilePicIdParam argument is stored as profilePhotoId.
        this.profilePhotoId = userProfilePicIdParam;
        this.userNickName = userNickNameParam;
    }
}
