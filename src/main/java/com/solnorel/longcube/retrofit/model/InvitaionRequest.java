/*
 * Invitation payload whose type string decides between a cube invitation and a friend invitation.
 */
package com.solnorel.longcube.retrofit.model;

public class InvitaionRequest extends BaseRequest {

    /**
     * The type codes are strings, not ints, so callers pass these constants when filling the type
     * field.
     */
    public static final String TYPE_CUBE = "1";
    public static final String TYPE_FRIEND = "2";

    public String cubeId;
    public String friendIdInCube;
    public String friendName;
    public String friendPhotoId;
    public String invitationInfo; //can be empty string
    public String type; //invitaion type, 1: invite cube, 2: invite friend

    public InvitaionRequest(String toUserIdParam, String friendNameParam, String friendPhotoIdParam, String cubeIdParam, String typeParam, String invitationInfo) {
        // Delegates to the five-argument constructor, which sets invitationInfo to an empty
        // string, and then overwrites it, so passing null here would send null.
        this(toUserIdParam, friendNameParam, friendPhotoIdParam,cubeIdParam,typeParam);
        this.invitationInfo=invitationInfo;
    }

    public InvitaionRequest(String toUserIdParam, String friendNameParam, String friendPhotoIdParam, String cubeIdParam, String typeParam) {
        // The toUserIdParam argument is stored as friendIdInCube.
        this.friendIdInCube = toUserIdParam;
        this.friendName = friendNameParam;
        this.friendPhotoId = friendPhotoIdParam;
        this.cubeId = cubeIdParam;
        this.type = typeParam;
        // The empty-string default means the five-argument form never leaves invitationInfo null.
        this.invitationInfo = "";//default value
    }
}
