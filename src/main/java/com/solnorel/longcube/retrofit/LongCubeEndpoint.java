/*
 * Mutable Retrofit endpoint whose URL is supplied at runtime through setEndPoint; getUrl throws
 * IllegalStateException until a URL has been set, and getName returns null.
 */
package com.solnorel.longcube.retrofit;

import retrofit.Endpoint;

public class LongCubeEndpoint implements Endpoint {
    private String endPoint;

    public void setEndPoint(String endPoint) {
        this.endPoint = endPoint;
    }

    @Override
    public String getUrl() {
        if (this.endPoint == null) {
            throw new IllegalStateException("EndPoint not set");
        } else {
            return this.endPoint;
        }
    }

    @Override
    public String getName() {
        return null;
    }
}
