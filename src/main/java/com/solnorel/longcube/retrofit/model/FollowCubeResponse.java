/*
 * Reply that gives a userIdInCube value alongside the status fields.
 */
package com.solnorel.longcube.retrofit.model;

public class FollowCubeResponse extends BaseResponse {

    public String userIdInCube;
}
