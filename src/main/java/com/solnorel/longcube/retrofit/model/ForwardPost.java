package com.solnorel.longcube.retrofit.model;

/**
 * Forward a post to a cube
 */
public class ForwardPost extends BaseRequest {
    public String cubeId;
    public String postId;

    /**
     * Both ids are sent as given, with no check that they exist.
     */
    public ForwardPost(String cubeId, String postId) {
        this.cubeId = cubeId;
        this.postId = postId;
    }
}
