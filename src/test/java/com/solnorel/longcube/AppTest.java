package com.solnorel.longcube;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.FakeMediaProvider;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/**
 * Base of the tests: the app runs under Robolectric against the replacement servers of stubs/
 * (started by stubs/start.sh; reached through the hosts file and trust store of surefire's argLine).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /** A user of the replacement servers, as its login reply gives it. */
    public static class User {
        public String email, userId, userToken, accessToken, deviceId;
    }

    @Before
    public void asOnAPhone() {
        // As on a phone without Play services: the Facebook SDK's bind to the advertising-id
        // service fails instead of connecting with a null binder.
        shadowOf(RuntimeEnvironment.getApplication())
                .declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        // An empty media store, filled as the phone's camera and media scanner fill it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    /**
     * Robolectric's media store, deleting by selection on a collection as the phone's does, and
     * answering scan_file (a file handed to the camera) with the file's URI.
     */
    public static class MediaStoreProvider extends ContentProvider {
        private final FakeMediaProvider media = new FakeMediaProvider();

        @Override
        public boolean onCreate() {
            media.attachInfo(getContext(), null);
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return media.query(uri, projection, selection, args, order);
        }

        @Override
        public String getType(Uri uri) {
            return media.getType(uri);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return media.insert(uri, values);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return media.update(uri, values, selection, args);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            int n = 0;
            try (Cursor c = query(uri, new String[]{MediaStore.MediaColumns._ID}, selection, args, null)) {
                while (c.moveToNext()) {
                    n += media.delete(ContentUris.withAppendedId(uri, c.getLong(0)), null, null);
                }
            }
            return n;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }
    }

    /** A small image in that format ("jpeg", "gif"), its bytes unlike the last one's. */
    public static byte[] image(String format) throws Exception {
        BufferedImage image = new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB);
        image.setRGB(3, 3, new Random().nextInt());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    /** The URI of the last file that media() recorded. */
    public static Uri lastUri;

    /** A photo or video on the phone, recorded as the camera and the media scanner record it. */
    public static File media(String name, String mime, long time) throws Exception {
        return media(name, mime, time, -1);
    }

    /** The same, with the SIZE that the media store lists (-1: the file's own). */
    public static File media(String name, String mime, long time, long size) throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        boolean video = mime.startsWith("video");
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        Uri uri = resolver.insert(video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        File file;
        try (Cursor c = resolver.query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            c.moveToFirst();
            file = new File(c.getString(0));
        }
        file.getParentFile().mkdirs();
        byte[] bytes = video ? ("video " + Math.random()).getBytes() : image(mime.substring(6));
        Files.write(file.toPath(), bytes);
        values = new ContentValues();
        values.put(MediaStore.Files.FileColumns.MEDIA_TYPE, video ? MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO : MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
        values.put(MediaStore.MediaColumns.SIZE, size < 0 ? bytes.length : size);
        values.put(MediaStore.MediaColumns.DATE_ADDED, time / 1000);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, time / 1000);
        resolver.update(uri, values, null, null);
        lastUri = uri;
        return file;
    }

    /** JSON of name-value pairs. */
    public static JsonObject json(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            o.add((String) pairs[i], new Gson().toJsonTree(pairs[i + 1]));
        }
        return o;
    }

    /** Signs a new user up on the replacement account server. */
    public static User newUser() throws Exception {
        JsonObject body = new JsonObject();
        String email = "u" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        body.addProperty("email", email);
        body.addProperty("identifier", "test-device");
        body.addProperty("password", "secret");
        JsonObject reply = post(BaseConstants.S_SIGNUP_URL, body);
        if (reply.get("response_code").getAsInt() != 100) {
            fail("sign-up refused: " + reply);
        }
        User user = new User();
        user.email = email;
        user.userId = reply.get("user_id").getAsString();
        user.userToken = reply.get("user_token").getAsString();
        user.accessToken = reply.get("access_token").getAsString();
        user.deviceId = reply.get("device_id").getAsString();
        return user;
    }

    /** A new user, stored in the app as its e-mail login stores it. */
    public static User signIn() throws Exception {
        User user = newUser();
        LongCubeApplication.getAccount().addAccount(user.email, user.accessToken, user.userId, user.deviceId, user.userToken);
        return user;
    }

    /** Sets the stored user token: another one than the user's makes the servers refuse the phone's calls. */
    public static void userToken(String token) {
        android.accounts.AccountManager.get(RuntimeEnvironment.getApplication())
                .setAuthToken(LongCubeApplication.getAccount().getAccount(), "user_token", token);
    }

    /** An API call as the given user (another phone), with the BaseRequest fields in the body. */
    public static JsonObject api(User user, String path, JsonObject body) throws Exception {
        body.addProperty("userId", user.userId);
        body.addProperty("token", user.userToken);
        body.addProperty("apiVersion", Constants.API_VERSION);
        body.addProperty("language", "en");
        return post(Constants.API_URL + path, body);
    }

    public static JsonObject post(String url, JsonObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStreamReader in = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(in, JsonObject.class);
        }
    }

    /** Runs the main looper until the condition holds, as replies arrive from other threads. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            Thread.sleep(20);
        }
    }
}
