/*
 * File reference with ID, caption and name, used in CreatePost.photos and FileItemResponse.
 */
package com.solnorel.longcube.retrofit.model;

public class FileItem {

    public String fileId;

    public String caption;

    public String name;
}
