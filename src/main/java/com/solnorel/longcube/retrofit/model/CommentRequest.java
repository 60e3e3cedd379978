/*
 * Request that names a target post by ID; AddCommentRequest builds on it.
 */
package com.solnorel.longcube.retrofit.model;

public class CommentRequest extends BaseRequest {
    String postId;

    public CommentRequest(String toPostIdParam) {
        this.postId = toPostIdParam;
    }
}
