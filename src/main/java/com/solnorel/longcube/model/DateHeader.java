/*
 * Immutable pair of a header label and a count, both fixed by the constructor.
 */
package com.solnorel.longcube.model;

public class DateHeader {
    public final String header;
    public final int count;

    public DateHeader(String header, int count) {
        this.header = header;
        this.count = count;
    }
}
