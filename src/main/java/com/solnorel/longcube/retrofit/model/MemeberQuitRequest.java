/*
 * Request that carries only a cubeId beyond the inherited session fields.
 */
package com.solnorel.longcube.retrofit.model;

public class MemeberQuitRequest extends BaseRequest {
    public String cubeId;

    public MemeberQuitRequest(String cubeId) {
        this.cubeId = cubeId;
    }
}
