/*
 * Tag pair sent in CreateCube.tags; the key argument is stored as groupKey.
 */
package com.solnorel.longcube.retrofit.model;

public class CubeTag {
    public String groupKey;
    public String name;

    public CubeTag(String key, String name) {
        this.groupKey = key;
        this.name = name;
    }
}
