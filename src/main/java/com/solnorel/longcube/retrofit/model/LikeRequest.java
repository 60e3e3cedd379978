/*
 * Like request made of a post ID from RequestPost plus a userIdInCube value.
 */
package com.solnorel.longcube.retrofit.model;

public class LikeRequest extends RequestPost {
    String userIdInCube;

    public LikeRequest(String postId, String userIdInCubeParam) {
        super(postId);
        this.userIdInCube = userIdInCubeParam;
    }
}
