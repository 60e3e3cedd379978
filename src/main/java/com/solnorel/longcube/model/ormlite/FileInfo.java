/*
 * ORMLite entity for the fileinfo table, describing one media file with its name, path, MD5, MIME
 * type, times, size, type and backup marker. Path, md5, baseID and backup are indexed for lookups.
 * Gson maps created_time, modified_time and filesize onto dateAdded, dateModified and size, so the
 * same class also reads file lists from replies. The full constructor works out type from the MIME
 * type, while the empty constructor leaves type at 0.
 */
package com.solnorel.longcube.model.ormlite;

import com.solnorel.longcube.BaseConstants;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "fileinfo")
public class FileInfo {

    /**
     * Public column names let queries elsewhere name these columns without repeating the strings.
     */
    public static final String Field_ID = "id";
    public static final String Field_path = "path";
    public static final String Field_md5 = "md5";
    public static final String Field_baseID = "baseID";
    public static final String Field_backup = "backup";
    public static final String Field_type = "type";
    public static final String Field_dateAdded = "dateAdded";
    public static final String Field_dateModified = "dateModified";
    private static final String Field_mimeType = "mimeType";
    private static final String Field_size = "size";
    private static final String Field_name = "name";

    /**
     * Local key that the database generates; it stays 0 until the row is inserted.
     */
    @DatabaseField(generatedId = true)
    public int id;

    /**
     * Has no DatabaseField annotation, so it is never stored and exists only in objects built from
     * parsed data.
     */
    public String fileid;

    @DatabaseField(columnName = Field_name)
    public String name;

    @DatabaseField(columnName = Field_path, index = true)
    public String path;

    @DatabaseField(columnName = Field_md5, index = true)
    public String md5;

    @DatabaseField(columnName = Field_baseID, index = true)
    public long baseID;

    @DatabaseField(columnName = Field_mimeType)
    public String mimeType;

    @SerializedName("created_time")
    @DatabaseField(columnName = Field_dateAdded)
    public long dateAdded;

    @SerializedName("modified_time")
    @DatabaseField(columnName = Field_dateModified)
    public long dateModified;

    @SerializedName("filesize")
    @DatabaseField(columnName = Field_size)
    public long size;

    @DatabaseField(columnName = Field_type)
    public int type;    //0:其他,1:图片,2:视频

    @DatabaseField(columnName = Field_backup, index = true)
    public long backup;

    public FileInfo() {
    }

    public FileInfo(String name, String path, String md5, long baseID, String mimeType, long dateAdded, long dateModified, long size) {
        this.name = name;
        this.path = path;
        this.md5 = md5;
        this.baseID = baseID;
        this.mimeType = mimeType;
        this.dateAdded = dateAdded;
        this.dateModified = dateModified;
        this.size = size;
        // This is a substring test. "image/jpeg" gives Image, "video/mp4" gives Video, and
        // "application/pdf" gives 0. mimeType must not be null, because contains is called on it.
        if (mimeType.contains("image")) {
            this.type = BaseConstants.Image;
        } else if (mimeType.contains("video")) {
            this.type = BaseConstants.Video;
        } else {
            this.type = 0;
        }
    }

    /**
     * Leaves out md5, baseID, type and backup.
     */
    @Override
    public String toString() {
        return "[id=" + id
                + ", path:" + path
                + ", name: " + name
                + ", mimeType" + mimeType
                + ", size:" + size
                + ", dateModified:" + dateModified
                + ", dateAdded:" + dateAdded
                + " ]";
    }
}
