/*
 * Reply to post creation that carries the created post's ID with the status fields.
 */
package com.solnorel.longcube.retrofit.model;

public class CreatePostResponse extends BaseResponse {

    public String postId;
}
