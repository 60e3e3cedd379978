/*
 * Declares Retrofit endpoints for the signed-in user's account: third-party login, and reading and
 * updating the profile and its photo. The paths point at .php scripts under /api/device, unlike
 * the other services. Except for login, the user id, token, API version and language go as X-
 * headers rather than in the body.
 */
package com.solnorel.longcube.retrofit.service;

import com.solnorel.longcube.model.ThirdPartyAccountRequest;
import com.solnorel.longcube.model.ThirdPartyAccountResponse;
import com.solnorel.longcube.retrofit.HttpCallback;
import com.solnorel.longcube.retrofit.model.BaseResponse;
import com.solnorel.longcube.retrofit.model.UserPorfile;
import com.solnorel.longcube.retrofit.model.UserProfileResponse;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.Header;
import retrofit.http.POST;

public interface UserService {

    /**
     * Uses Retrofit's plain Callback instead of HttpCallback, so results come back through
     * Retrofit's success and failure methods directly.
     */
    @POST("/api/device/loginThirdParty.php")
    void loginThirdParty(@Body ThirdPartyAccountRequest accountRequest, Callback<ThirdPartyAccountResponse> callback);


    @POST("/api/device/get_personal_profile.php")
    void getUserProfile(@Header("X-USER-ID") String userId, @Header("X-TOKEN") String userToken, @Header("X-API-VERSION") String apiVersion,
                        @Header("X-LANGUAGE") String language, HttpCallback<UserProfileResponse> callback);


    @POST("/api/device/update_profile.php")
    void updateUserProfile(@Header("X-USER-ID") String userId, @Header("X-TOKEN") String userToken, @Header("X-API-VERSION") String apiVersion,
                           @Header("X-LANGUAGE") String language, @Body UserPorfile userProfile, HttpCallback<BaseResponse> callback);
    
    
    /**
     * Sends the same UserPorfile type as updateUserProfile; only the path separates a photo update
     * from a profile update.
     */
    @POST("/api/device/update_profile_photo.php")
	void updateUserPortriat(@Header("X-USER-ID") String userId, @Header("X-TOKEN") String userToken, @Header("X-API-VERSION") String apiVersion,
            @Header("X-LANGUAGE") String language, @Body UserPorfile profile,  HttpCallback<BaseResponse> callback);
    
}
