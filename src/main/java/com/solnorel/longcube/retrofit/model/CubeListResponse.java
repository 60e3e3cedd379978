/*
 * Cube list reply that also carries the server's systemTime; the constructor builds one from an
 * existing cube list.
 */
package com.solnorel.longcube.retrofit.model;

import com.solnorel.longcube.model.ormlite.Cube;

import java.util.List;

public class CubeListResponse extends BaseResponse {
    public List<Cube> cubes;
    public long systemTime;

    public CubeListResponse(List<Cube> cubes) {
        this.cubes = cubes;
    }
}
