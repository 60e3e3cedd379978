/*
 * Manages the app's SQLite database through OrmLite. When the database is first created, it makes
 * one table for each class in DATA_CLASSES. When the version rises, it drops all of those tables
 * and creates them again, so stored rows are lost on every upgrade. Each entity's
 * RuntimeExceptionDao is built on its first request and cached in a field; close clears the cache,
 * so later requests build new ones.
 */
package com.solnorel.longcube;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.solnorel.longcube.model.ormlite.Computer;
import com.solnorel.longcube.model.ormlite.Cube;
import com.solnorel.longcube.model.ormlite.FileInfo;
import com.solnorel.longcube.model.ormlite.Friend;
import com.solnorel.longcube.model.ormlite.Post;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    // The classes that are used to define database tables
    final static private Class<?>[] DATA_CLASSES = new Class<?>[]{
            FileInfo.class,
            Computer.class,
            Post.class,
            Cube.class,
            Friend.class
    };

    // Database version code
    private static final int DATABASE_VERSION = Constants.DATABASE_VERSION;

    // Database file name
    private static final String DATABASE_NAME = "longcube.db";

    /**
     * Each cached DAO stays null until its getter is first called, and close sets it back to null.
     */
    private RuntimeExceptionDao<FileInfo, Integer> mFileInfo = null;
    private RuntimeExceptionDao<Computer, Integer> mComputer = null;
    private RuntimeExceptionDao<Post, Integer> mPost = null;
    private RuntimeExceptionDao<Cube, Integer> mCube = null;
    private RuntimeExceptionDao<Friend, Integer> mFriend = null;

    public DatabaseHelper(Context context) {
        // Passes Constants.DATABASE_VERSION (8). Raising it makes the framework call onUpgrade on
        // the next open, which wipes every table.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            for (Class<?> dataClass : DATA_CLASSES) {
                // Tables are created in DATA_CLASSES order. The SQLException is rethrown unchecked
                // because this override cannot declare it, so opening the database fails.
                TableUtils.createTable(connectionSource, dataClass);
            }
        } catch (SQLException e) {
            Log.e(DatabaseHelper.class.getName(), "Can't create database", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            for (Class<?> dataClass : DATA_CLASSES) {
                // The true flag ignores errors, so a missing table does not stop the others from
                // being dropped. oldVersion and newVersion are never read, so every upgrade is the
                // same drop and rebuild.
                TableUtils.dropTable(connectionSource, dataClass, true);
            }
            onCreate(sqLiteDatabase, connectionSource);
        } catch (SQLException e) {
            Log.e(DatabaseHelper.class.getName(), "Can't drop databases", e);
            throw new RuntimeException(e);
        }
    }

    public RuntimeExceptionDao<FileInfo, Integer> getFileInfoDao() {
        if (mFileInfo == null) {
            // getRuntimeExceptionDao wraps the DAO, so its calls throw unchecked exceptions in
            // place of SQLException. Later calls return this same instance until close.
            mFileInfo = getRuntimeExceptionDao(FileInfo.class);
        }
        return mFileInfo;
    }

    public RuntimeExceptionDao<Computer, Integer> getComputerDao() {
        if (mComputer == null) {
            mComputer = getRuntimeExceptionDao(Computer.class);
        }
        return mComputer;
    }

    public RuntimeExceptionDao<Post, Integer> getPostDao() {
        if (mPost == null) {
            mPost = getRuntimeExceptionDao(Post.class);
        }
        return mPost;
    }

    public RuntimeExceptionDao<Cube, Integer> getCubeDao() {
        if (mCube == null) {
            mCube = getRuntimeExceptionDao(Cube.class);
        }
        return mCube;
    }

    public RuntimeExceptionDao<Friend, Integer> getFriendDao() {
        if (mFriend == null) {
            mFriend = getRuntimeExceptionDao(Friend.class);
        }
        return mFriend;
    }

    @Override
    public void close() {
        // The cached DAOs are cleared after the superclass closes, so the getters fetch new DAOs
        // next time instead of reusing the old ones.
        super.close();
        mFileInfo = null;
        mComputer = null;
        mPost = null;
        mCube = null;
        mFriend = null;
    }
}
