/*
 * Server reply that carries a list of comments along with the status fields.
 */
package com.solnorel.longcube.retrofit.model;

import java.util.List;

public class CommentListResponse extends BaseResponse {

    public List<Comment> comments;
}
