/*
 * Paged cube-list request holding a page number plus the inherited session fields.
 */
package com.solnorel.longcube.retrofit.model;

public class CubeList extends BaseRequest {
    public int page;

    public CubeList(int page) {
        this.page = page;
    }
}
