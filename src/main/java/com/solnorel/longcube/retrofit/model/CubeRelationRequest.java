/*
 * Request that names a group by groupId, with the inherited session fields.
 */
package com.solnorel.longcube.retrofit.model;

public class CubeRelationRequest extends BaseRequest {

    public String groupId;

    public CubeRelationRequest(String groupId) {
        this.groupId = groupId;
    }
}
