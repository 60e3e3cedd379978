/*
 * Declares Retrofit endpoints for cube membership: inviting a member, listing received membership
 * requests, accepting or rejecting them, and leaving a cube. Only the listing returns an
 * Observable; the others report through an HttpCallback.
 */
package com.solnorel.longcube.retrofit.service;

import com.solnorel.longcube.retrofit.HttpCallback;
import com.solnorel.longcube.retrofit.model.BaseRequest;
import com.solnorel.longcube.retrofit.model.BaseResponse;
import com.solnorel.longcube.retrofit.model.InviteMemberRequest;
import com.solnorel.longcube.retrofit.model.MemberInvitation;
import com.solnorel.longcube.retrofit.model.MemberInvitationResponse;
import com.solnorel.longcube.retrofit.model.MemeberQuitRequest;

import retrofit.http.Body;
import retrofit.http.POST;

import rx.Observable;

public interface MemberService {

    @POST("/member/invite")
    void inviteMember(@Body InviteMemberRequest request, HttpCallback<BaseResponse> callback);

    @POST("/member/getReceivedRequests")
    Observable<MemberInvitationResponse> memberInvitationList(@Body BaseRequest request);

    @POST("/member/accept")
    void acceptMemberInvitation(@Body MemberInvitation invitation, HttpCallback<BaseResponse> callback);

    @POST("/member/reject")
    void rejectMemberInvitation(@Body MemberInvitation invitation, HttpCallback<BaseResponse> callback);

    /**
     * This posts a MemeberQuitRequest to /member/quit, which is separate from CubeService.quitCube
     * and its RequestCube body at /cube/quit.
     */
    @POST("/member/quit")
    void quitCube(@Body MemeberQuitRequest quitRequest, HttpCallback<BaseResponse> callback);
    
}
