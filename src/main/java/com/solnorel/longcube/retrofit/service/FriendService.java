/*
 * Declares Retrofit endpoints for friendships: sending, approving and rejecting invitations,
 * listing received invitations and friends, updating a friend's profile, finding shared cubes and
 * removing a friend. Writes use void methods with an HttpCallback. Reads return RxJava Observables
 * that send when subscribed. Every call sends its request object as a JSON POST body.
 */
package com.solnorel.longcube.retrofit.service;

import com.solnorel.longcube.retrofit.HttpCallback;
import com.solnorel.longcube.retrofit.model.BaseRequest;
import com.solnorel.longcube.retrofit.model.BaseResponse;
import com.solnorel.longcube.retrofit.model.CubeListResponse;
import com.solnorel.longcube.retrofit.model.CubeRelationRequest;
import com.solnorel.longcube.retrofit.model.FriendInvitation;
import com.solnorel.longcube.retrofit.model.FriendInvitationResponse;
import com.solnorel.longcube.retrofit.model.FriendListResponse;
import com.solnorel.longcube.retrofit.model.FriendRemoveRequest;
import com.solnorel.longcube.retrofit.model.InvitaionRequest;
import com.solnorel.longcube.retrofit.model.InvitationResponse;
import com.solnorel.longcube.retrofit.model.UploadFriendProfileRequest;
import com.solnorel.longcube.retrofit.model.UserProfileResponse;

import retrofit.http.Body;
import retrofit.http.POST;

import rx.Observable;

public interface FriendService {

    @POST("/friend/add")
    void sendInvitation(@Body InvitaionRequest invitation, HttpCallback<InvitationResponse> callback);

    /**
     * This path lives under /cube rather than /friend and takes only a BaseRequest, so the server
     * has no other field in the body from which to learn whose profile to return.
     */
    @POST("/cube/get_user_profile")
    Observable<UserProfileResponse> userProfile(@Body BaseRequest userProfileRequest);

    @POST("/friend/approve")
    void acceptFriendInvitation(@Body FriendInvitation invitation, HttpCallback<BaseResponse> callback);

    @POST("/friend/reject")
    void rejectFriendInvitation(@Body FriendInvitation invitation, HttpCallback<BaseResponse> callback);

    @POST("/friend/getReceivedRequestList")
    Observable<FriendInvitationResponse> friendInvitationList(@Body BaseRequest request);

    @POST("/friend/getFriendList")
    Observable<FriendListResponse> friendList(@Body BaseRequest request);

    @POST("/friend/updateFriendProfile")
    void updateFriendProfile(@Body UploadFriendProfileRequest request, HttpCallback<BaseResponse> callback);
    
    /**
     * Reuses CubeListResponse, so common cubes arrive in the same shape as ordinary cube listings.
     */
    @POST("/friend/getCommonCube")
    Observable<CubeListResponse> getCommonCubes(@Body CubeRelationRequest request);

    @POST("/friend/remove")
    void removeFriend(@Body FriendRemoveRequest request, HttpCallback<BaseResponse> callback);
}
