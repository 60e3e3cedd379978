/*
 * Process-wide holder that lets separate callers share the last file response and its date header
 * list. Both start null, and each setter replaces its value as a whole, with no synchronization.
 */
package com.solnorel.longcube.model;

import java.util.List;

public class FileHolder {
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static final FileHolder fileHolder = new FileHolder();

    public static FileHolder getInstance() {
        return fileHolder;
    }

    private FileResponse fileResponse;
    private List<DateHeader> headers;

    public FileResponse getData() {
        return fileResponse;
    }

    public void setData(FileResponse fileResponse) {
        this.fileResponse = fileResponse;
    }

    public List<DateHeader> getHeader() {
        return headers;
    }

    public void setHeader(List<DateHeader> headers) {
        this.headers = headers;
    }
}
