/*
 * Reply that carries a list of User entries with the status fields.
 */
package com.solnorel.longcube.retrofit.model;

import java.util.List;

public class CubeUsersResponse extends BaseResponse {

    public List<User> users;
}
