/*
 * Post-creation payload with the target cube, title, text and attached file items, plus the
 * inherited session fields.
 */
package com.solnorel.longcube.retrofit.model;

import java.util.List;

public class CreatePost extends BaseRequest {

    public String cubeId;
    public String title;
    public String textContent;
    public List<FileItem> photos;

    public CreatePost(String cubeId, String title, String textContent, List<FileItem> photoItemResponse) {
        this.cubeId = cubeId;
        this.title = title;
        this.textContent = textContent;
        // The list is assigned directly, so later changes to the caller's list show up in this
        // request.
        this.photos = photoItemResponse;
    }
}
