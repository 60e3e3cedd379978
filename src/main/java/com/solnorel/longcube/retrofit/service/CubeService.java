/*
 * Declares the Retrofit endpoints for cube work: creating, listing, viewing, updating, deleting,
 * quitting and following cubes, plus privacy, roles, recommendations and members' cube profiles.
 * There are two calling styles. Methods returning void take an HttpCallback as the last argument,
 * and Retrofit runs them asynchronously and hands the result to that callback. Methods returning
 * an RxJava Observable send the request when subscribed. POST methods serialize a request object
 * as the JSON body, while the two GET variants carry caller identity, language and paging in X-
 * headers instead. Retrofit builds the implementation from these annotations, so each path must
 * match the server route exactly.
 */
package com.solnorel.longcube.retrofit.service;

import com.solnorel.longcube.retrofit.HttpCallback;
import com.solnorel.longcube.retrofit.model.BaseRequest;
import com.solnorel.longcube.retrofit.model.BaseResponse;
import com.solnorel.longcube.retrofit.model.CreateCube;
import com.solnorel.longcube.retrofit.model.CreateCubeResponse;
import com.solnorel.longcube.retrofit.model.CubeInvitationResponse;
import com.solnorel.longcube.retrofit.model.CubeList;
import com.solnorel.longcube.retrofit.model.CubeListResponse;
import com.solnorel.longcube.retrofit.model.CubePrivacy;
import com.solnorel.longcube.retrofit.model.CubeProfile;
import com.solnorel.longcube.retrofit.model.CubeProfileResponse;
import com.solnorel.longcube.retrofit.model.CubeUserProfileRequest;
import com.solnorel.longcube.retrofit.model.CubeUsersRequest;
import com.solnorel.longcube.retrofit.model.CubeUsersResponse;
import com.solnorel.longcube.retrofit.model.FollowCubeResponse;
import com.solnorel.longcube.retrofit.model.FriendPublicCubesRequest;
import com.solnorel.longcube.retrofit.model.RecommendCubeRequest;
import com.solnorel.longcube.retrofit.model.RequestCube;
import com.solnorel.longcube.retrofit.model.UpdateRoleRequest;
import com.solnorel.longcube.retrofit.model.UserCube;
import com.solnorel.longcube.retrofit.model.UserPublicCubesRequest;
import com.solnorel.longcube.retrofit.model.UserPublicCubesResponse;

import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;

import rx.Observable;

public interface CubeService {

    @POST("/cube/create")
    void createCube(@Body CreateCube createCube, HttpCallback<CreateCubeResponse> callback);

    @POST("/cube/list")
    void userCubeList(@Body UserCube userCube, HttpCallback<CubeListResponse> callback);
    
    /**
     * A GET request carries no body, so every filter travels as a header, and Retrofit turns the
     * int and long values into their string form. Because pageNum and both timestamps are
     * primitives, they can never be null and are sent on every call. This overload shares its name
     * with the POST version above; callers pick one by argument list.
     */
    @GET("/cube/listGet")
    Observable<CubeListResponse> userCubeList(
    		@Header("X-USER-ID") String userId, 
    		@Header("X-TOKEN") String userToken, 
    		@Header("X-API-VERSION") String apiVersion, 
    		@Header("X-LANGUAGE") String language,
    		@Header("X-USERROLE") String userRole,
    		@Header("X-PAGE") int pageNum,
    		@Header("X-MODIFIEDAFTER") long modifiedAfter,
    		@Header("X-ACCESSAFTER") long accessAfter);

    @POST("/cube/profile")
    void getCubeDetail(@Body RequestCube requestCube, HttpCallback<CubeProfileResponse> callback);

    @POST("/cube/update")
    void updateCubeProfile(@Body CubeProfile cubeProfile, HttpCallback<CubeProfileResponse> callback);

    @POST("/cube/delete")
    void deleteCube(@Body RequestCube requestCube, HttpCallback<BaseResponse> callback);
    
    /**
     * This path differs from MemberService.quitCube, which posts a different request type to
     * /member/quit.
     */
    @POST("/cube/quit")
    void quitCube(@Body RequestCube requestCube, HttpCallback<BaseResponse> callback);

    @POST("/cube/updatePrivacy")
    void updateCubePrivacy(@Body CubePrivacy cubePrivacy, HttpCallback<BaseResponse> callback);

    @POST("/cube/updateRole")
    void updateRole(@Body UpdateRoleRequest role, HttpCallback<BaseResponse> callback);

    @POST("/cube/follow")
    void followCube(@Body RequestCube requestCube, HttpCallback<FollowCubeResponse> callback);

    /**
     * This POST form and the GET overload below both yield CubeListResponse. The GET form passes
     * identity and page as headers and has no role or timestamp filters.
     */
    @POST("/cube/listPublic")
    Observable<CubeListResponse> cubeList(@Body CubeList cubeList);
    
    @GET("/cube/listPublicGet")
    Observable<CubeListResponse> cubeList(
    		@Header("X-USER-ID") String userId, 
    		@Header("X-TOKEN") String userToken, 
    		@Header("X-API-VERSION") String apiVersion, 
    		@Header("X-LANGUAGE") String language,
    		@Header("X-PAGE") int pageNum);

    /**
     * Takes a plain BaseRequest with no cube-specific fields, so the server can only tell which
     * recommendations to return from what BaseRequest itself carries.
     */
    @POST("/cube/getRecommendedCube")
    Observable<CubeInvitationResponse> cubeInvitationList(@Body BaseRequest request);

    @POST("/cube/removeRecommendedCube")
    void deleteRecommendCube(@Body RecommendCubeRequest request, HttpCallback<BaseResponse> callback);

    @POST("/cube/recommendToFriend")
    void recommendCube(@Body RecommendCubeRequest request, HttpCallback<BaseResponse> callback);

    
    /**
     * Returned as an Observable, so nothing is sent until a subscriber attaches.
     */
    @POST("/cube/listCubeUsers")
    Observable<CubeUsersResponse> getCubeUsers(@Body CubeUsersRequest request);
    
    @POST("/cube/updateUserProfile")
    void updateCubeUserProfile(@Body CubeUserProfileRequest userProfile, HttpCallback<CubeProfileResponse> callback);
    
    /**
     * This call and the friend variant below share UserPublicCubesResponse and differ only in
     * request type and path.
     */
    @POST("/cube/listUserPublicCube")
    void getUserPublicCubes(@Body UserPublicCubesRequest userPublicCubes, HttpCallback<UserPublicCubesResponse> callback);
    
    @POST("/cube/listFriendPublicCube")
    void getFriendPublicCubes(@Body FriendPublicCubesRequest friendPublicCubes, HttpCallback<UserPublicCubesResponse> callback);
}
