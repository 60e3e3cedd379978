/*
 * Request that names a post by ID; LikeRequest extends it.
 */
package com.solnorel.longcube.retrofit.model;

/**
 * Request Post item
 */
public class RequestPost extends BaseRequest {
    public String postId;

    public RequestPost(String postId) {
        this.postId = postId;
    }
}
