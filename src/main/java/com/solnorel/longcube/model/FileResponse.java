/*
 * One page of FileInfo records, together with a result code, a message and paging counts.
 */
package com.solnorel.longcube.model;

import com.solnorel.longcube.model.ormlite.FileInfo;

import java.util.List;

public class FileResponse {
    public int response_code;
    public String response_message;
    //分页返回数据
    public int total_page;
    public int total_item;
    public int current_page;
    public List<FileInfo> files;
}
