/*
 * Cube recommendation request.
 */
package com.solnorel.longcube.retrofit.model;

import java.util.List;

public class RecommendCubeRequest extends BaseRequest {

    private String cubeId;
    private List<String> groupIds;

    private String id;

    /**
     * The first form names the target groups and leaves id null, while the second form names an id
     * and leaves groupIds null.
     */
    public RecommendCubeRequest(String cubeId, List<String> groupIds) {
        this.cubeId = cubeId;
        this.groupIds = groupIds;
    }

    public RecommendCubeRequest(String id, String cubeId) {
        this.id = id;
        this.cubeId = cubeId;
    }
}
