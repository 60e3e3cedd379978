/*
 * Reply that lists Friend model objects under friendList with the status fields.
 */
package com.solnorel.longcube.retrofit.model;

import com.solnorel.longcube.model.ormlite.Friend;

import java.util.List;

public class FriendListResponse extends BaseResponse {
    public List<Friend> friendList;
}
