/*
 * Role change request with no constructor, so callers assign cubeId, userIdInCube and newRole
 * directly.
 */
package com.solnorel.longcube.retrofit.model;

public class UpdateRoleRequest extends BaseRequest {
    public String cubeId;
    public long userIdInCube;
    public int newRole;
}
