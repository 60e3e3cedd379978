package com.solnorel.longcube.util;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaScannerConnection;
import android.provider.MediaStore;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.solnorel.longcube.DatabaseHelper;
import com.solnorel.longcube.model.ormlite.FileInfo;

import java.io.File;

/**
 * MediaStore access for the pickers, for new files and for freeing up space.
 */
public class MediaStoreUtils {

    /**
     * Has the media scanner add the file, so galleries and the pickers list it.
     */
    public static void addToMedia(Context context, String path) {
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }

    /**
     * Images on external storage, newest first, with DATA (path) and SIZE. Never null; the caller
     * closes it.
     */
    public static Cursor getImageCursor(Context context) {
        String[] columns = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.SIZE};
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                columns, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        return cursor != null ? cursor : new MatrixCursor(columns);
    }

    /**
     * Deletes the file, its MediaStore row and its fileinfo row, so the file list drops it.
     */
    public static void deleteItem(Context context, String path) {
        new File(path).delete();
        context.getContentResolver().delete(MediaStore.Files.getContentUri("external"),
                MediaStore.Files.FileColumns.DATA + "=?", new String[]{path});
        RuntimeExceptionDao<FileInfo, Integer> dao =
                OpenHelperManager.getHelper(context, DatabaseHelper.class).getFileInfoDao();
        dao.delete(dao.queryForEq(FileInfo.Field_path, path));
    }
}
