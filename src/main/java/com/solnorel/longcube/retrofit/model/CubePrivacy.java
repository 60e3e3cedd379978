/*
 * Request that changes a cube's follow and search flags.
 */
package com.solnorel.longcube.retrofit.model;

public class CubePrivacy extends BaseRequest {
    public String cubeId;
    public int isFollowable;
    public int isSearchable;

    public CubePrivacy(String cubeId, boolean isFollowable, boolean isSearchable) {
        this.cubeId = cubeId;
        // The booleans are sent as integers, with true becoming 1 and false becoming 0.
        this.isFollowable = isFollowable ? 1 : 0;
        this.isSearchable = isSearchable ? 1 : 0;
    }
}
