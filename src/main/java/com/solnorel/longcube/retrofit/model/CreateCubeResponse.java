/*
 * Reply to cube creation that gives the created cube's ID with the status fields.
 */
package com.solnorel.longcube.retrofit.model;

public class CreateCubeResponse extends BaseResponse {

    public String cubeId;
}
