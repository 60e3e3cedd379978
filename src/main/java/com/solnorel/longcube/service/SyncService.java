/*
 * Mirrors the device's images, videos and WeChat .mp4 files into the FileInfo table. When started
 * with EXTRA_CONNECT true, it also uploads the files the PC host reports as missing.
 * onHandleIntent runs the steps in a fixed order: both scans collect the ids of rows seen in this
 * run, deleteFiles drops every other row, then connectedSync exchanges the file list with the
 * host. A "SyncService" boolean in private preferences marks a run in progress; it is set during
 * the MediaStore scan and cleared on each exit of connectedSync, including at the end of the
 * upload thread.
 */
package com.solnorel.longcube.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.solnorel.longcube.BaseConstants;
import com.solnorel.longcube.DatabaseHelper;
import com.solnorel.longcube.LongCubeApplication;
import com.solnorel.longcube.R;
import com.solnorel.longcube.event.ScanUpdateEvent;
import com.solnorel.longcube.event.SyncFinishEvent;
import com.solnorel.longcube.event.SyncStartEvent;
import com.solnorel.longcube.model.FileMD5Response;
import com.solnorel.longcube.model.FileRequest;
import com.solnorel.longcube.model.ormlite.FileInfo;
import com.solnorel.longcube.util.AccountHttpPost;
import com.solnorel.longcube.util.FileUtils;
import com.solnorel.longcube.util.HashUtils;
import com.solnorel.longcube.util.LongCubeAccount;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.UpdateBuilder;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import static com.solnorel.longcube.util.LogUtils.LOGD;

/**
 * 同步服务
 * <p>
 * 扫描手机媒体文件，并调用上传同步等待接口
 */
public class SyncService extends IntentService {
    private static final String TAG = "SyncService";

    /**
     * Boolean extra; only when it is true does connectedSync contact the host, otherwise the run
     * ends after scanning and cleanup.
     */
    public final static String EXTRA_CONNECT = "extra_connect";

    private RuntimeExceptionDao<FileInfo, Integer> mDao;
    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder mBuilder;
    /**
     * Notification id used both for the progress updates and for the final cancel in the upload
     * thread.
     */
    private int id = 0;
    /**
     * Rows created and rows updated by the scans in this run; reset in onHandleIntent and read by
     * connectedSync to report whether anything changed.
     */
    private int mScanCreate;
    private int mScanUpdate;
    private int mDelete;
    /**
     * Editor for the in-progress flag; it must be assigned before getExternalMedia runs, because
     * that method writes through it.
     */
    private SharedPreferences.Editor mEditor;

    public SyncService() {
        super("SyncService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final SharedPreferences sharedPreferences = getSharedPreferences(TAG,
                Context.MODE_PRIVATE);
        // A set flag means another run is considered in progress, so this run posts
        // SyncFinishEvent(false) and does nothing else.
        if (sharedPreferences.getBoolean(TAG, false)) {
            EventBus.getDefault().post(new SyncFinishEvent(false));
            return;
        }

        LOGD(TAG, "Start");
        EventBus.getDefault().post(new SyncStartEvent());

        LongCubeApplication.getAccount();
        mDao = OpenHelperManager.getHelper(this, DatabaseHelper.class).getFileInfoDao();
        mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setContentTitle(getString(R.string.app_name));
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        List<Integer> fileExcluded = new ArrayList<>();
        mEditor = sharedPreferences.edit();
        mScanCreate = 0;
        mScanUpdate = 0;

        // The MediaStore scan runs first and sets the in-progress flag; the WeChat scan then adds
        // its own row ids.
        fileExcluded.addAll(getExternalMedia());
        fileExcluded.addAll(getWeChatMedia());
        // Must follow both scans, because any row whose id neither scan returned is deleted. For
        // example, if ids 1–3 are stored but only 1 and 3 were seen, id 2 is removed.
        deleteFiles(fileExcluded);
        connectedSync(intent);
        // Posted after connectedSync returns, so a run can post more than one SyncFinishEvent, and
        // this one can arrive before the upload thread finishes; true means the table still has
        // rows.
        EventBus.getDefault().post(new SyncFinishEvent(mDao.countOf() != 0));
    }

    /**
     * 扫描微信文件夹
     *
     * @return 文件ID
     */
    private List<Integer> getWeChatMedia() {
        List<Integer> fileIds = new ArrayList<>();
        List<File> files = new ArrayList<>();
        // Walks the whole tree under the tencent/MicroMsg folder of external storage; a missing
        // folder yields no files.
        File f = new File(Environment.getExternalStorageDirectory().getPath() + "/tencent/MicroMsg/");
        walkdir(f, files);
        for (File file : files) {
            String name = file.getName();
            String path = file.getPath();
            PreparedQuery<FileInfo> prepare;
            try {
                // WeChat files have no MediaStore id, so a row is matched by its full path; a
                // moved file therefore shows up as a new row, and its old row is deleted later.
                prepare = mDao.queryBuilder().where()
                        .eq("path", file.getPath())
                        .prepare();
            } catch (SQLException e) {
                Log.e(TAG, e.getMessage(), e);
                continue;
            }
            FileInfo fileInfo = mDao.queryForFirst(prepare);
            if (fileInfo == null) {
                String mimeType = FileUtils.getMimeType(path);
                // baseID is 0, and both the added and the modified times come from the file's
                // last-modified time in milliseconds.
                fileInfo = new FileInfo(name, path,
                        HashUtils.getDigestForFile(path, "MD5"),
                        0L, mimeType,
                        file.lastModified(),
                        file.lastModified(),
                        file.length());
                mDao.create(fileInfo);
                mScanCreate++;
                LOGD(TAG, name + " create wechat");
            } else {
                // Counted as an update for every existing file, even when nothing changed. A
                // changed file is hashed again, so that its new content is backed up.
                if (fileInfo.dateModified != file.lastModified()) {
                    fileInfo.md5 = HashUtils.getDigestForFile(path, "MD5");
                    fileInfo.dateModified = file.lastModified();
                    fileInfo.size = file.length();
                }
                mDao.update(fileInfo);
                mScanUpdate++;
            }
            fileIds.add(fileInfo.id);
        }
        return fileIds;
    }

    /**
     * Depth-first walk that appends every regular file whose name ends in ".mp4" (case-sensitive)
     * to files. listFiles returns null for unreadable or non-directory paths, which are skipped.
     */
    public void walkdir(File dir, List<File> files) {
        String extPattern = ".mp4";
        File listFile[] = dir.listFiles();
        if (listFile != null) {
            for (int i = 0; i < listFile.length; i++) {
                if (listFile[i].isDirectory()) {
                    walkdir(listFile[i], files);
                } else {
                    if (listFile[i].getName().endsWith(extPattern)) {
                        Log.d("---", "" + listFile[i].toString());
                        files.add(listFile[i]);
                    }
                }
            }
        }
    }

    /**
     * 扫描手机图片和视频信息
     *
     * @return 文件ID
     */
    private List<Integer> getExternalMedia() {
        List<Integer> fileIds;

        String[] projection = {MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.DISPLAY_NAME,
                MediaStore.Files.FileColumns.DATE_ADDED,
                MediaStore.Files.FileColumns.DATE_MODIFIED,
                MediaStore.Files.FileColumns.MIME_TYPE,
                MediaStore.Files.FileColumns.SIZE};

        // Selects rows whose media type is image or video; both values are bound as strings
        // through selectionArgs.
        String selection = MediaStore.Files.FileColumns.MEDIA_TYPE + " = ?"
                + " OR "
                + MediaStore.Files.FileColumns.MEDIA_TYPE + " = ?";

        String[] selectionArgs = new String[]{
                Integer.toString(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE),
                Integer.toString(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)
        };

        final Cursor cursor = getContentResolver().query(
                MediaStore.Files.getContentUri("external"),
                projection, selection, selectionArgs, null);

        if (cursor != null && cursor.moveToFirst()) {
            fileIds = new ArrayList<>();
            // The in-progress flag is set only when the query returns at least one row.
            mEditor.putBoolean(TAG, true);
            mEditor.apply();
            do {
                final String path = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                final String name = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME));
                // MediaStore stores these times in seconds. Multiplying by 1000 gives
                // milliseconds, e.g. 1,500,000,000 s becomes 1,500,000,000,000, matching the unit
                // of the values stored in FileInfo.
                final long dateModified = cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_MODIFIED)) * 1000;
                long size = cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns.SIZE));
                if (size == 0)
                    size = new File(path).length();

                final long imageID = cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns._ID));
                PreparedQuery<FileInfo> prepare;
                try {
                    // Rows are matched by the MediaStore _ID stored as baseID, so a moved or
                    // renamed file keeps its row and only its path or name changes.
                    prepare = mDao.queryBuilder().where()
                            .eq("baseID", imageID)
                            .prepare();
                } catch (SQLException e) {
                    Log.e(TAG, e.getMessage(), e);
                    // In a do-while, continue jumps to moveToNext, so this row's id is not
                    // collected and deleteFiles will remove its stored row.
                    continue;
                }
                FileInfo fileInfo = mDao.queryForFirst(prepare);
                if (fileInfo == null) {
                    // Create
                    final String mimeType = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE));
                    final long dateAdded = cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_ADDED)) * 1000;
                    fileInfo = new FileInfo(name, path,
                            HashUtils.getDigestForFile(path, "MD5"),
                            imageID, mimeType, dateAdded, dateModified, size);
                    mDao.create(fileInfo);
                    mScanCreate++;
                    LOGD(TAG, name + " create");
                } else {
                    // Unlike the WeChat scan, a row is written and counted only when its
                    // modification time, path or name differs. Only a changed modification time
                    // triggers rehashing.
                    if (fileInfo.dateModified != dateModified
                            || !fileInfo.path.equals(path)
                            || !fileInfo.name.equals(name)) {
                        // Edit
                        if (fileInfo.dateModified != dateModified) {
                            fileInfo.md5 = HashUtils.getDigestForFile(path, "MD5");
                            fileInfo.dateModified = dateModified;
                            fileInfo.size = size;
                            LOGD(TAG, name + " edit");
                        }

                        // Move
                        if (!fileInfo.path.equals(path)) {
                            fileInfo.path = path;
                            LOGD(TAG, name + " move");
                        }

                        // Rename
                        if (!fileInfo.name.equals(name)) {
                            fileInfo.name = name;
                            LOGD(TAG, name + " rename");
                        }
                        mDao.update(fileInfo);
                        mScanUpdate++;
                    }
                }
                fileIds.add(fileInfo.id);
            } while (cursor.moveToNext());
            cursor.close();
        } else {
            if (cursor != null) {
                cursor.close();
            }
            fileIds = new ArrayList<>();
        }

        return fileIds;
    }

    /**
     * 扫描手机中不存在的文件，清理数据库
     *
     * @param fileExcluded 需排除的文件ID
     */
    private void deleteFiles(List<Integer> fileExcluded) {
        DeleteBuilder<FileInfo, Integer> builder = mDao.deleteBuilder();
        mDelete = 0;
        try {
            // Deletes every row whose id is not in fileExcluded; on SQLException the count stays
            // 0.
            builder.where().notIn("id", fileExcluded);
            mDelete = builder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        LOGD(TAG, "delete->" + mDelete);
        EventBus.getDefault().post(new ScanUpdateEvent(mDelete != 0));
    }

    /**
     * 连接设备同步
     *
     * @param intent 连接状态
     */
    private void connectedSync(final Intent intent) {
        boolean isConnected = intent.getBooleanExtra(SyncService.EXTRA_CONNECT, false);
        // Without a connection the run ends here: the flag is cleared, and SyncFinishEvent reports
        // whether the scans created or updated any row.
        if (!isConnected) {
            mEditor.putBoolean(TAG, false);
            mEditor.apply();
            LOGD(TAG, "Stop");
            EventBus.getDefault().post(new SyncFinishEvent(mScanCreate != 0 || mScanUpdate != 0));
            return;
        }
        LongCubeAccount account = LongCubeApplication.getAccount();
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost request = new AccountHttpPost(
                account.getHost() + "/api/device_to_pc_file_list", account);

        List<FileInfo> fileInfos;
        try {
            // Every stored row is sent, newest dateAdded first, serialized as a FileRequest.
            fileInfos = mDao.queryBuilder()
                    .orderBy("dateAdded", false)
                    .query();
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage(), e);
            mEditor.putBoolean(TAG, false);
            mEditor.apply();
            return;
        }

        try {
            String json = new Gson().toJson(new FileRequest(fileInfos),
                    new TypeToken<FileRequest>() {
                    }.getType());

            // UTF-8, so that names outside Latin-1 reach the PC as they are.
            request.setEntity(new StringEntity(json, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, e.getMessage(), e);
            mEditor.putBoolean(TAG, false);
            mEditor.apply();
            return;
        }

        HttpResponse response;
        try {
            response = httpClient.execute(request);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            mEditor.putBoolean(TAG, false);
            mEditor.apply();
            return;
        }

        // A non-200 status clears the flag and finishes, reporting only whether deleteFiles
        // removed rows.
        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            mEditor.putBoolean(TAG, false);
            mEditor.apply();
            LOGD(TAG, "Stop");
            EventBus.getDefault().post(new SyncFinishEvent(mDelete != 0));
            return;
        }

        final String res;
        try {
            res = EntityUtils.toString(response.getEntity());
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            mEditor.putBoolean(TAG, false);
            mEditor.apply();
            return;
        }

        // files holds the MD5 digests the host asks for; each one is uploaded below.
        final FileMD5Response fileMD5Response = new Gson().fromJson(res, FileMD5Response.class);

        // An unexpected response code or a missing list clears the flag without posting
        // SyncFinishEvent.
        if (fileMD5Response.response_code != BaseConstants.RESPONSECODE_OK || fileMD5Response.files == null) {
            mEditor.putBoolean(TAG, false);
            mEditor.apply();
            LOGD(TAG, "Stop");
            return;
        }

        UpdateBuilder<FileInfo, Integer> updateBuilder = mDao.updateBuilder();
        int update = 0;
        try {
            // Rows not yet backed up (backup 0) whose digest the host did not ask for are stamped
            // with the current time in milliseconds. For example, unstamped digests a, b and c
            // with a reply of [b] stamp a and c, while b is stamped only after its upload
            // succeeds.
            updateBuilder.updateColumnValue("backup", System.currentTimeMillis());
            updateBuilder.where().eq("backup", 0).and().notIn("md5", fileMD5Response.files);
            update = updateBuilder.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        LOGD(TAG, "update->" + update);
        EventBus.getDefault().post(new ScanUpdateEvent(mDelete != 0 || update != 0));

        final int size = fileMD5Response.files.size();
        LOGD(TAG, "size->" + size);
        // An empty list means there is nothing to upload, so the run finishes at once with
        // SyncFinishEvent(false).
        if (size == 0) {
            mEditor.putBoolean(TAG, false);
            mEditor.apply();
            LOGD(TAG, "Stop");
            EventBus.getDefault().post(new SyncFinishEvent(false));
        } else {
            // Uploads run on a separate thread, so onHandleIntent returns while they continue. On
            // this path, only this thread clears the flag and posts the final
            // SyncFinishEvent(true).
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int error = 0;
                    for (int i = 0; i < size; i++) {
                        try {
                            final String md5 = fileMD5Response.files.get(i);
                            // Looks up the first row with the requested digest to name the file
                            // and upload it.
                            FileInfo fileInfo = mDao.queryBuilder().where().eq("md5", md5).queryForFirst();
                            // Progress shows i of size before the upload, while the text uses a
                            // 1-based counter: the first of 5 files reads "name(1/5)".
                            mBuilder.setProgress(size, i, false);
                            mBuilder.setContentText(String.format("%s(%d/%d)", fileInfo.name, i + 1, size));
                            mNotificationManager.notify(id, mBuilder.build());

                            if (FileUtils.uploadFile(fileInfo)) {
                                LOGD(TAG, fileInfo.name);
                                UpdateBuilder<FileInfo, Integer> updateBuilder = mDao.updateBuilder();
                                updateBuilder.updateColumnValue("backup", System.currentTimeMillis());
                                // After a successful upload, every row sharing that digest is
                                // stamped, so duplicate copies of the same content all count as
                                // backed up.
                                updateBuilder.where().eq("md5", md5);
                                updateBuilder.update();
                            } else {
                                // Failed uploads leave backup at 0 and are only counted for the
                                // final log line.
                                error++;
                            }
                        } catch (SQLException e) {
                            // An SQLException skips that file, and the loop continues with the
                            // next digest.
                            Log.e(TAG, e.getMessage(), e);

                        }
                    }
                    // The progress notification is removed and the flag cleared only after every
                    // digest has been tried.
                    mNotificationManager.cancel(id);
                    mEditor.putBoolean(TAG, false);
                    mEditor.apply();
                    LOGD(TAG, "Stop " + error);
                    EventBus.getDefault().post(new SyncFinishEvent(true));
                }
            }).start();
        }

    }
}
