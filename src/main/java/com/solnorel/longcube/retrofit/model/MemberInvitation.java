/*
 * Cube-membership invitation record, as listed in MemberInvitationResponse, with cube, user and
 * friend details and a status.
 */
package com.solnorel.longcube.retrofit.model;

public class MemberInvitation extends BaseRequest {

    public String invitationId, cubeId,
            userNameInCube, userProfilePhotoIdInCube,
            cubeProfilePhotoId,
            cubeName, friendPhotoId,
            friendName, groupId;

    public int status;

    /**
     * The one-argument form sets only the ID, while the three-argument form also sets the user's
     * name and photo for that cube.
     */
    public MemberInvitation(String invitationId) {
        this.invitationId = invitationId;
    }

    public MemberInvitation(String invitationId, String name, String profilePhotoId) {
        this.invitationId = invitationId;
        this.userNameInCube = name;
        this.userProfilePhotoIdInCube = profilePhotoId;
    }
}
