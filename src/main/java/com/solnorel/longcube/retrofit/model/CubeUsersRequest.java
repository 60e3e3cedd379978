/*
 * Request that lists the users of a cube.
 */
package com.solnorel.longcube.retrofit.model;

import com.solnorel.longcube.BaseConstants;

public class CubeUsersRequest extends BaseRequest {

    public String cubeId;

    public int page;

    public int[] roles;

    /**
     * Always asks for page 1 and the four roles creator, administrator, member and follower, in
     * that order, taken from BaseConstants.UserRole.
     */
    public CubeUsersRequest(String cubeId) {
        this.cubeId = cubeId;
        page = 1;
        roles = new int[]{BaseConstants.UserRole.creator, BaseConstants.UserRole.administrator, BaseConstants.UserRole.member, BaseConstants.UserRole.follower};
    }
}
