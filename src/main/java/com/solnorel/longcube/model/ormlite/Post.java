/*
 * ORMLite entity for the post table. Its key is derived: ORMLite reads id through getId, which
 * builds postId + "-" + cubeId, so the same post seen in two cubes becomes two rows. The files
 * list is stored as JSON in the fileList column through getFileList and setFileList, and getFiles
 * parses that JSON back.
 */
package com.solnorel.longcube.model.ormlite;

import com.solnorel.longcube.retrofit.model.FileItem;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;

@DatabaseTable(tableName = "post")
public class Post {

    public static final String Filed_cubeId = "cubeId";

    public static final int VALUE_LIKE = 1;

    public static final int VALUE_UNLIKE = 0;

    public static final String Field_modifiedTime = "modifiedTime";

    @DatabaseField
    public String content;

    @DatabaseField
    public String title;

    @DatabaseField
    public String creatorName;

    /**
     * useGetSet makes ORMLite call getId, so postId "p1" with cubeId "c9" is stored under the key
     * "p1-c9", whatever the id field holds.
     */
    @DatabaseField(id = true, useGetSet = true)
    public String id;

    @DatabaseField
    public String postId;

    @DatabaseField
    public long commentCount;

    @DatabaseField
    public String cubeId;

    @DatabaseField
    public String postCreatorId;

    @DatabaseField
    public int numberOfForward;

    @DatabaseField
    public String creatorProfilePicture;

    @DatabaseField
    public String sourcePostCreator;

    @DatabaseField
    public String sourceCubeName;

    @DatabaseField
    public int isForwardedPost;

    @DatabaseField
    public long likeCount;

    @DatabaseField
    public int isLikedByUser;

    /**
     * ORMLite reaches this column only through getFileList and setFileList.
     */
    @DatabaseField(useGetSet = true)
    private String fileList;

    @DatabaseField
    public int status;

    @DatabaseField
    public long createdTime;

    @DatabaseField
    public long modifiedTime;

    /**
     * Not a column; it reaches the database only as JSON produced by getFileList.
     */
    public List<FileItem> files;

    public String getId() {
        return postId + "-" + cubeId;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFileList() {
        // A row read back has no files list and keeps its stored JSON.
        return files == null ? fileList : new Gson().toJson(files);
    }

    public void setFileList(String fileList) {
        this.fileList = fileList;
    }

    /**
     * Parses the stored JSON on every call instead of returning the files field. A null fileList
     * gives null.
     */
    public List<FileItem> getFiles() {
        return new Gson().fromJson(fileList, new TypeToken<List<FileItem>>() {
        }.getType());
    }
}
