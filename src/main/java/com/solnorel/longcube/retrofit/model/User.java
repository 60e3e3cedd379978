/*
 * User entry as listed in CubeUsersResponse, with in-cube identity, profile text and role.
 */
package com.solnorel.longcube.retrofit.model;

public class User {

    public String userIdInCube;
    public String profilePhotoId;
    public String userNickname;
    public String name;
    public String gender;
    public String publicCubes;

    public String signature;
    public String location;

    public String cubeId;
    public int role;

    /**
     * Shows only name and role, so a fresh instance prints User[name:null, role:0].
     */
    @Override
    public String toString() {
        return "User[name:" + name + ", role:" + role + "]";
    }
}
