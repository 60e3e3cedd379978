/*
 * Request that invites the groups listed in groupIds to the cube given by cubeId, with the
 * inherited session fields.
 */
package com.solnorel.longcube.retrofit.model;

import java.util.List;

public class InviteMemberRequest extends BaseRequest {

    private String cubeId;
    private List<String> groupIds;

    public InviteMemberRequest(String cubeId, List<String> groupId) {
        this.cubeId = cubeId;
        this.groupIds = groupId;
    }
}
