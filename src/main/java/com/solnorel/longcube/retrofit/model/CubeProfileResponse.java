/*
 * Cube profile as returned by the server: identity, creator, photo, names, description and the two
 * visibility flags as ints.
 */
package com.solnorel.longcube.retrofit.model;

public class CubeProfileResponse extends BaseResponse {

    public String cubeId; //cube ID

    public String creator;

    public String profilePhotoId;

    public String name;
    public String userNickname;
    public int isSearchable;
    public int isFollowable;

    public String description;
}
