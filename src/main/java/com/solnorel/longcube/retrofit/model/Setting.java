/*
 * Pair of name and value strings.
 */
package com.solnorel.longcube.retrofit.model;

public class Setting {
    public String name, value;
}
