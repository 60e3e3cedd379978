/*
 * Wraps a list of FileInfo records; the list is stored as it is passed in, not copied.
 */
package com.solnorel.longcube.model;

import com.solnorel.longcube.model.ormlite.FileInfo;

import java.util.List;

public class FileRequest {
    private final List<FileInfo> files;

    public FileRequest(List<FileInfo> files) {
        this.files = files;
    }
}
