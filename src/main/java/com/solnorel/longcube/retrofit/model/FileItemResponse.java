/*
 * Reply that lists FileItem entries under the fileIds key.
 */
package com.solnorel.longcube.retrofit.model;

import java.util.List;

public class FileItemResponse extends BaseResponse {

    public List<FileItem> fileIds;
}
