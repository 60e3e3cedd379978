/*
 * Declares Retrofit endpoints for posts and the comments and likes on them: paged listing in both
 * time directions, creating, deleting, reporting and forwarding posts, and adding or listing
 * comments and likes. Every method is a void POST whose result arrives through an HttpCallback.
 */
package com.solnorel.longcube.retrofit.service;

import com.solnorel.longcube.retrofit.HttpCallback;
import com.solnorel.longcube.retrofit.model.AddCommentRequest;
import com.solnorel.longcube.retrofit.model.BaseResponse;
import com.solnorel.longcube.retrofit.model.CommentListResponse;
import com.solnorel.longcube.retrofit.model.CommentRequest;
import com.solnorel.longcube.retrofit.model.CreatePost;
import com.solnorel.longcube.retrofit.model.CreatePostResponse;
import com.solnorel.longcube.retrofit.model.ForwardPost;
import com.solnorel.longcube.retrofit.model.LikeRequest;
import com.solnorel.longcube.retrofit.model.PostList;
import com.solnorel.longcube.retrofit.model.PostListResponse;
import com.solnorel.longcube.retrofit.model.RequestPost;

import retrofit.http.Body;
import retrofit.http.POST;

public interface PostService {

	/**
	 * This and beforePostList send the same PostList body. Only the path tells the server which
	 * direction to page from the given point.
	 */
	@POST("/post/list")
	public void afterPostList(@Body PostList requestBody, HttpCallback<PostListResponse> callback);
	
	@POST("/post/create")
	public void createPost(@Body CreatePost requestBody, HttpCallback<CreatePostResponse> callback);
	
	@POST("/post/listBeforeTime")
	public void beforePostList(@Body PostList requestBody, HttpCallback<PostListResponse> callback);
	
	@POST("/post/delete")
	public void deletePost(@Body RequestPost requestBody, HttpCallback<BaseResponse> callback);
	
	@POST("/post/report")
	public void reportPost(@Body RequestPost requestBody, HttpCallback<BaseResponse> callback);
	
	/**
	 * Forwarding answers with CreatePostResponse, the same type as createPost.
	 */
	@POST("/post/forwardToCube")
	public void forwardPost(@Body ForwardPost requestBody, HttpCallback<CreatePostResponse> callback);
	
	@POST("/comment/add")
	public void addComment(@Body AddCommentRequest requestBody, HttpCallback<BaseResponse> callback);
	
	@POST("/comment/list")
	public void getComments(@Body CommentRequest requestBody, HttpCallback<CommentListResponse> callback);
	
	/**
	 * Adding and removing a like send the same LikeRequest, so the path alone selects the action.
	 */
	@POST("/like/add")
	public void addLike(@Body LikeRequest requestBody, HttpCallback<BaseResponse> callback);
	
	@POST("/like/remove")
	public void removeLike(@Body LikeRequest requestBody, HttpCallback<BaseResponse> callback);
	
}
