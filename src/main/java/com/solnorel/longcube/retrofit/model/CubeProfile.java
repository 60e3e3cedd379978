/*
 * Cube profile update payload that takes the visibility flags as ints, whereas CubePrivacy takes
 * booleans.
 */
package com.solnorel.longcube.retrofit.model;

public class CubeProfile extends BaseRequest {

    public String cubeId;
    public String name;
    public String userNickname;
    public String userProfilePhotoId;
    public String description;
    public String profilePhotoId;
    public int isFollowable, isSearchable;

    /**
     * userProfilePhotoId has no constructor parameter, so it stays null unless it is assigned
     * after construction; the flag ints are stored exactly as given.
     */
    public CubeProfile(String cubeId, String name, String userNickname, String description, String profilePhotoId, int isFollowable, int isSearchable) {
        this.cubeId = cubeId;
        this.name = name;
        this.userNickname = userNickname;
        this.description = description;
        this.profilePhotoId = profilePhotoId;
        this.isFollowable = isFollowable;
        this.isSearchable = isSearchable;
    }
}
