/*
 * Profile reply with display name, photo and public cubes; the constructor sets only profilePic,
 * from a photo ID.
 */
package com.solnorel.longcube.retrofit.model;

import com.solnorel.longcube.model.ormlite.Cube;

import java.util.List;

public class UserProfileResponse extends BaseResponse {
    public List<Cube> publicCubes;
    public String displayName;
    public String profilePic;

    public UserProfileResponse(String photoId) {
        this.profilePic = photoId;
    }
}
