/*
 * Keeps a JSON copy of a FileResponse in the app's private file "files". Registers media-store
 * entries as FileInfo rows and posts file bytes with metadata to the account's host over HTTP.
 * addNewFile reads one content URI's columns and hashes the file. It inserts a row only when no
 * row has that path, and for a new row with backup set it starts an UploadFileTask. The remaining
 * methods copy, name, type and MD5-hash files on their own.
 */
package com.solnorel.longcube.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.solnorel.longcube.BaseConstants;
import com.solnorel.longcube.DatabaseHelper;
import com.solnorel.longcube.LongCubeApplication;
import com.solnorel.longcube.model.FileResponse;
import com.solnorel.longcube.model.Response;
import com.solnorel.longcube.model.ormlite.FileInfo;
import com.solnorel.longcube.task.UploadFileTask;
import com.google.gson.Gson;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.PreparedQuery;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class FileUtils {

    private static final String TAG = "FileUtils";

    /**
     * Serialises the whole response with Gson and replaces any earlier content of "files".
     * Failures are only logged, so the caller cannot tell whether the cache was written.
     */
    public static void saveFileList(Context context, FileResponse response) {
        // The stream is closed whether the write succeeds or not.
        try (FileOutputStream fos = context.openFileOutput("files", Context.MODE_PRIVATE)) {
            Gson g = new Gson();
            fos.write(g.toJson(response).getBytes());
        } catch (FileNotFoundException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Reads back what saveFileList wrote. Lines are joined without separators, which is harmless
     * because Gson's compact output escapes newlines inside strings. Returns null when the file is
     * missing, unreadable or empty; malformed JSON makes Gson throw JsonSyntaxException, which is
     * not caught here.
     */
    public static FileResponse getFileList(Context context) {
        FileResponse response = null;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput("files")))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            Gson g = new Gson();
            response = g.fromJson(sb.toString(), FileResponse.class);
        } catch (FileNotFoundException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return response;
    }

    /**
     * Records one media-store item; only the first row of the query is read. Nothing happens when
     * the query returns null or no rows.
     */
    public static void addNewFile(Context context, Uri uri, boolean backup) {
        String[] proj = {MediaStore.Files.FileColumns._ID,
                         MediaStore.Files.FileColumns.DATA,
                         MediaStore.Files.FileColumns.DISPLAY_NAME,
                         MediaStore.Files.FileColumns.DATE_ADDED,
                         MediaStore.Files.FileColumns.DATE_MODIFIED,
                         MediaStore.Files.FileColumns.MIME_TYPE,
                         MediaStore.Files.FileColumns.SIZE };
        Cursor cursor = context.getContentResolver().query(uri, proj, null, null, null);

        if (cursor != null && cursor.moveToFirst()) {
            // get information of a file
            String display_name = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME));
            String path = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
            String md5 = HashUtils.getDigestForFile(path, "MD5");
            long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns._ID));
            String mime_type = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE));
            // The media store keeps these times in seconds; multiplying by 1000 gives
            // milliseconds, e.g. 5 becomes 5000.
            long date_added = cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_ADDED)) * 1000;
            long date_modified = cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_MODIFIED)) * 1000;
            long size = cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns.SIZE));

            DatabaseHelper dbHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
            RuntimeExceptionDao<FileInfo, Integer> dao = dbHelper.getFileInfoDao();
            PreparedQuery<FileInfo> query;
            try {
                // Rows are keyed by file path: if the path is already present, no row is created
                // and no upload starts.
                query = dao.queryBuilder().where().eq("path", path).prepare();
                FileInfo file = dao.queryForFirst(query);
                if (file == null) {
                    file = new FileInfo(display_name, path, md5, id, mime_type, date_added, date_modified, size);
                    dao.create(file);
                    LogUtils.LOGD(TAG, display_name);
                    if (backup) {
                        // Only a newly created row is uploaded, and only when backup is set.
                        UploadFileTask task = new UploadFileTask(context, file);
                        task.execute();
                    }
                }
            } catch (SQLException e) {
                Log.e(TAG, e.getMessage(), e);
            } finally {
                cursor.close();
            }
        } else if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Posts the file to host + "/api/upload" and returns true when the JSON reply has
     * RESPONSECODE_OK. It blocks on the network, so it must run off the main thread. With no
     * stored user token getAccount yields null, and false is returned without a request.
     */
    public static boolean uploadFile(FileInfo file) {
        boolean rc = false;

        try {
            LongCubeAccount account = LongCubeApplication.getAccount();
            if (account.getAccount() != null) {
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost post = new AccountHttpPost(account.getHost() + "/api/upload", account);
                post.addHeader("X-MD5", file.md5);
                post.addHeader("X-TYPE", Integer.toString(file.type));
                // The sent name is the DateTimeUtils name for dateAdded plus the original
                // extension with its dot, e.g. ".jpg". file.name must contain a dot or
                // getExtension throws.
                post.addHeader("X-FILENAME", DateTimeUtils.getFileName(file.dateAdded) + getExtension(file.name));
                post.addHeader("X-CREATED-TIME", Long.toString(file.dateAdded));
                post.addHeader("X-MODIFIED-TIME", Long.toString(file.dateModified));
                post.addHeader("X-FILESIZE", Long.toString(file.size));

                FileEntity entity = new FileEntity(new File(file.path), file.mimeType);
                post.setEntity(entity);

                HttpResponse response = httpclient.execute(post);
                Gson g = new Gson();
                Response r = g.fromJson(EntityUtils.toString(response.getEntity()), Response.class);
                // A reply that Gson parses to null, such as an empty body, counts as failure.
                rc = r != null && r.response_code == BaseConstants.RESPONSECODE_OK;
                // an empty file always counts as uploaded
                if (file.size == 0) {
                    rc = true;
                }
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            rc = false;
        }

        return rc;
    }

    /**
     * mkdirs returns false when the directory already exists, so the log marks only its first
     * creation. createTempFile puts random digits between the "LC_<timestamp>_" prefix and ".jpg",
     * so two calls in the same second still get distinct files.
     */
    public static File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "LC_" + timeStamp + "_";
        File storageDir = new File(Environment.getExternalStorageDirectory(), "LongCube/Pictures");
        if (storageDir.mkdirs()) {
            LogUtils.LOGD(TAG, "LongCube/Pictures Directory create");
        }
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }

    /**
     * Overwrites dst. read returns -1 at end of stream, which stops the loop. Both streams are
     * closed, also when a read or write fails.
     */
    static public void copy(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dst)) {

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }

    /**
     * Looks up the MIME type by the last extension, case-insensitively: "a.JPG" gives ".JPG",
     * lower-cased to ".jpg", from which getFileExtensionFromUrl keeps "jpg". An unknown extension
     * yields null.
     */
    public static String getMimeType(String url) {
        String type = null;
        String extension = getExtension(url);
        extension = MimeTypeMap.getFileExtensionFromUrl(extension.toLowerCase(Locale.getDefault()));
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        return type;
    }

    /**
     * inJustDecodeBounds reads only the image header and allocates no pixels. The result is null
     * when the file is missing or is not a decodable image.
     */
    public static String getMimeTypeOfFile(String pathName) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pathName, options);
        return options.outMimeType;
    }

    /**
     * Streams the file through MD5 in 1 KB chunks and returns lowercase hex. Any failure returns
     * null; a failed open leaves inputStream null, and the NullPointerException from close in
     * finally is swallowed.
     */
    public static String fileToMD5(String filePath) {
        InputStream inputStream = null;
        String hashValue = null;
        try {
            inputStream = new FileInputStream(filePath);
            byte[] buffer = new byte[1024];
            MessageDigest digest = MessageDigest.getInstance("MD5");
            int numRead = 0;
            while (numRead != -1) {
                numRead = inputStream.read(buffer);
                if (numRead > 0) {
                    digest.update(buffer, 0, numRead);
                }
            }
            byte[] md5Bytes = digest.digest();
            hashValue = convertHashToString(md5Bytes);
        } catch (Exception e) {
            return null;
        } finally {
            try {
                inputStream.close();
            } catch (Exception e) {
                //ignored
            }
        }
        return hashValue;
    }

    /**
     * Returns the suffix from the last dot on, dot included: "a.b.png" gives ".png". Without a
     * dot, lastIndexOf is -1 and substring throws StringIndexOutOfBoundsException.
     */
    private static String getExtension(String name) {
        return name.substring(name.lastIndexOf("."));
    }

    /**
     * Adding 0x100 forces three hex digits, so substring(1) keeps exactly two with a leading zero.
     * Byte 0x0a gives 266, "10a", then "0a"; byte -1 masks to 255, gives "1ff", then "ff".
     */
    private static String convertHashToString(byte[] md5Bytes) {
        String returnVal = "";
        for (byte md5Byte : md5Bytes) {
            returnVal += Integer.toString((md5Byte & 0xff) + 0x100, 16).substring(1);
        }
        return returnVal;
    }
}
