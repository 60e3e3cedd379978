/*
 * Comment-creation payload that adds the comment text and a userIdInCube value to the post ID and
 * session fields inherited from CommentRequest.
 */
package com.solnorel.longcube.retrofit.model;

/**
 * create comment request
 */
public class AddCommentRequest extends CommentRequest {
    String content;
    String userIdInCube;

    public AddCommentRequest(String toPostIdParam, String contentParam, String userIdInCubeParam) {
        super(toPostIdParam);
        this.content = contentParam;
        this.userIdInCube = userIdInCubeParam;
    }
}
