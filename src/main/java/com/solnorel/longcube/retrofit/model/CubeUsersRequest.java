package com.solnorel.longcube.retrofit.model;

public class CubeUsersRequest extends BaseRequest {

    public String cubeId;

    public int page;

    public int[] roles;

    public CubeUsersRequest(String cubeId) {
        this.cubeId = cubeId;
        page = 1;
        // Always asks for page 1 and all four roles, 1 through 4.
        roles = new int[]{1, 2, 3, 4};
    }
}
