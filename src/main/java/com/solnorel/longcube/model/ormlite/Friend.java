/*
 * ORMLite entity for the friend table, keyed by a non-null groupId and holding an alias, user id,
 * alias photo id and gender. USER_ID names the userId column for queries.
 */
package com.solnorel.longcube.model.ormlite;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "friend")
public class Friend {

	@DatabaseField(canBeNull = false, id = true)
	public String groupId;

	@DatabaseField
	public String alias;

	@DatabaseField
	public String userId;

	@DatabaseField
	public String aliasPhotoId;

	@DatabaseField
	public String gender;

	public static final String USER_ID="userId";

	@Override
	public String toString() {
		// Prints only groupId and alias.
		return "Friend [GroupId:" + groupId + ",  friendName"
				+ alias + "]";
	}
}
