/*
 * Cube-creation payload, sent together with the inherited session fields.
 */
package com.solnorel.longcube.retrofit.model;

import java.util.List;

public class CreateCube extends BaseRequest {

    public String creator;
    public String profilePhotoId;
    public String name;
    public String userNickname;
    public String userProfilePhotoId;
    public int template; //cube template
    public int isSearchable;
    public int isFollowable;
    public String description;
    public List<CubeTag> tags;
    public String id;
    public String cubeId;

    public CreateCube(String name, int template, int isPublic, String brand, String profilePhoto, String nickName, String description, List<CubeTag> tags) {
        this.name = name;
        this.userNickname = nickName;
        this.userProfilePhotoId = profilePhoto;
        this.template = template;
        // The single isPublic argument sets both isSearchable and isFollowable to the same value,
        // so 1 gives 1 for both.
        isSearchable = isPublic;
        isFollowable = isPublic;
        // The brand argument becomes the cube's profilePhotoId, while profilePhoto becomes
        // userProfilePhotoId; creator, id and cubeId stay null through this constructor.
        profilePhotoId = brand;
        this.description = description;
        this.tags = tags;
    }
}
