/*
 * Paged request for cubes, filtered by the given list of role codes.
 */
package com.solnorel.longcube.retrofit.model;

import java.util.List;

/**
 * To get the UserCubes
 */
public class UserCube extends BaseRequest {

    public List<Integer> userRole;

    public int page;

    public UserCube(List<Integer> role, int pageNumber){
        this.userRole = role;
        this.page = pageNumber;
    }
}
