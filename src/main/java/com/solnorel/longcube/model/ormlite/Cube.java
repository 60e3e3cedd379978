/*
 * ORMLite entity for the cube table that also extends BaseRequest. Rows are keyed by cubeId, while
 * id is just an ordinary column. Each annotated field without a columnName is stored under its
 * Java field name. The tags and settings lists have no DatabaseField annotation, so they are not
 * stored in the table. toString prints only the key and the creator fields.
 */
package com.solnorel.longcube.model.ormlite;

import com.solnorel.longcube.retrofit.model.BaseRequest;
import com.solnorel.longcube.retrofit.model.CubeTag;
import com.solnorel.longcube.retrofit.model.Setting;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;

@DatabaseTable(tableName = "cube")
public class Cube extends BaseRequest {

	@DatabaseField
	public String id;
	@DatabaseField
	public String name;
	@DatabaseField
	public String description;
	@DatabaseField
	public int myRole;
	@DatabaseField
	public String creatorId;
	@DatabaseField
	public String creator;
	@DatabaseField
	public String creatorProfilePhotoId;
	@DatabaseField
	public String profilePhotoId;
	@DatabaseField
	public String cubeProfilePhotoId;
	@DatabaseField
	public int numberOfFollowers;
	@DatabaseField
	public int isFollowable;
	@DatabaseField
	public int isSearchable;
	/**
	 * cubeId is the primary key, so two cubes with the same cubeId map to the same row.
	 */
	@DatabaseField(id = true)
	public String cubeId;
	@DatabaseField
	public String cubeName;
	@DatabaseField
	public String recommenderName;
	@DatabaseField
	public long createdTime;
	@DatabaseField
	public String invitationTime;
	@DatabaseField
	public long lastModifiedTime;

	/**
	 * These names match the Java field names, which ORMLite uses as column names when no
	 * columnName is given, so queries can refer to those columns.
	 */
	public static String FIELD_LAST_MODIFIED_TIME = "lastModifiedTime";
	public static String FIELD_CUBEID = "cubeId";

	@DatabaseField
	public String userIdInCube;
	@DatabaseField
	public String userNameInCube;
	@DatabaseField
	public String userProfilePhotoIdInCube;
	@DatabaseField
	public int userRole;
	@DatabaseField
	public int templateId;
	@DatabaseField
	public int isOfficialCube;
	@DatabaseField
	public int newPostsCount;
	@DatabaseField
	public int newPhotosCount;
	@DatabaseField
	public int totalPhotosCount;
	@DatabaseField
	public int totalPostsCount;
	/**
	 * Not persisted: a cube read back from the database has null tags and settings.
	 */
	public List<CubeTag> tags;
	public List<Setting> settings;

	/**
	 * Prints cubeId, creator and creatorId and leaves out every other field.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Cube[");
		sb.append(" cubeId:");
		sb.append(cubeId);
		sb.append(", creator:");
		sb.append(creator);
		sb.append(", creatorId:");
		sb.append(creatorId);
		sb.append("]");
		return sb.toString();
	}
}
