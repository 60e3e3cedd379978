/*
 * Reply that lists Cube model objects from the ormlite package alongside the status fields.
 */
package com.solnorel.longcube.retrofit.model;

import com.solnorel.longcube.model.ormlite.Cube;

import java.util.List;

public class CubeInvitationResponse extends BaseResponse {

    public List<Cube> cubes;
}
