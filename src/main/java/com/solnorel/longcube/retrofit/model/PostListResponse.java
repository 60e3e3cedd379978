/*
 * Reply that lists Post model objects under posts.
 */
package com.solnorel.longcube.retrofit.model;

import com.solnorel.longcube.model.ormlite.Post;

import java.util.List;

public class PostListResponse extends BaseResponse {

    public List<Post> posts;
}
