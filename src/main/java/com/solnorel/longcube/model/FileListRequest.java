/*
 * Paging parameters for a file list request: the page size and the page number.
 */
package com.solnorel.longcube.model;

public class FileListRequest {
    public int items_per_page;
    public int page_number;
}
