/*
 * Response body carrying the cube list returned by the user and friend public-cube calls.
 */
package com.solnorel.longcube.retrofit.model;

import com.solnorel.longcube.model.ormlite.Cube;

import java.util.List;

public class UserPublicCubesResponse extends BaseResponse {
	public List<Cube> cubes;
}
