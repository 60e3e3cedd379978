/*
 * Uploads one multipart file to file storage and reports the stored item to an HttpCallback.
 */
package com.solnorel.longcube.retrofit.service;

import com.solnorel.longcube.retrofit.HttpCallback;
import com.solnorel.longcube.retrofit.model.FileItemResponse;

import retrofit.http.Body;
import retrofit.http.Header;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.mime.MultipartTypedOutput;

public interface FileService {
	/**
	 * The API version is fixed at 303 by a static header, while user id, token and language come
	 * from the caller; the multipart body holds the file parts.
	 */
	@POST("/filestorage/put")
    @Headers({"X-API-VERSION: 303"})
	void uploadFile(@Header("X-USER-ID") String userId, @Header("X-TOKEN") String userToken, @Header("X-LANGUAGE") String language,  @Body MultipartTypedOutput output, HttpCallback<FileItemResponse> callback);
}
