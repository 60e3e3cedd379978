/*
 * Immutable pairing of date header entries with file records; both lists are kept as they are
 * passed in, with no copying or checks.
 */
package com.solnorel.longcube.model;

import com.solnorel.longcube.model.ormlite.FileInfo;

import java.util.List;

public class HeaderFile {
    public final List<DateHeader> headers;
    public final List<FileInfo> files;

    public HeaderFile(List<DateHeader> headers, List<FileInfo> files) {
        this.headers = headers;
        this.files = files;
    }
}
