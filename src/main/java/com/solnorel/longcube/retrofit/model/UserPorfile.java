/*
 * Profile update request.
 */
package com.solnorel.longcube.retrofit.model;

public class UserPorfile extends BaseRequest {

    private String displayName;
    private int gender;
    private String photoId;

    /**
     * Either the photo form or the name-and-gender form is used, and the fields the chosen form
     * skips stay null or 0.
     */
    public UserPorfile(String photo) {
        this.photoId = photo;
    }

    public UserPorfile(String name, int gender) {
        this.displayName = name;
        this.gender = gender;
    }
}
