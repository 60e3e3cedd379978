/*
 * Post listing request for a cube.
 */
package com.solnorel.longcube.retrofit.model;

public class PostList extends BaseRequest {

    public String cubeId;

    public long modifiedAfter;

    public long modifiedBefore;

    public int itemPerPage;

    public PostList(String cubeId) {
        this.cubeId = cubeId;
        // The one-argument form asks for 100 items and leaves both time bounds at 0.
        this.itemPerPage = 100;
    }

    public PostList(String cubeId, boolean isAfter, long time, int itemsPerPage) {
        this.cubeId = cubeId;
        // Only one bound is set: isAfter true puts time into modifiedAfter, false puts it into
        // modifiedBefore, and the other bound stays 0.
        if (isAfter) {
            this.modifiedAfter = time;
        } else {
            this.modifiedBefore = time;
        }
        this.itemPerPage = itemsPerPage;
    }
}
