/*
 * Request body holding the user whose public cubes are listed; the constructor leaves cubeId null.
 */
package com.solnorel.longcube.retrofit.model;

public class UserPublicCubesRequest extends BaseRequest {
	public String targetUserId;
	public String cubeId;
	
	public UserPublicCubesRequest(String taggetUserIdParam) {
		this.targetUserId = taggetUserIdParam;
	}
}
