/*
 * Robolectric tests that drive the app's phone-and-PC flows end to end: finding the PC over Wi-Fi,
 * pinging and backing off, backing up media, browsing and freeing up the phone library, paging the
 * PC library, and saving or playing PC files. Each test runs as a fresh process. Setup clears the
 * cached database helper and the static fragment and registers an event recorder. Teardown
 * destroys every screen opened through show and closes the database. The pc helper signs HTTP
 * calls exactly as the phone does, and fakePc swaps the account's host for a local server. The
 * tests lean on inherited AppTest helpers such as signIn, media and waitFor.
 */
package com.solnorel.longcube;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.hardware.Camera;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.solnorel.longcube.activity.FreeupPagerActivity;
import com.solnorel.longcube.activity.MobileActivity;
import com.solnorel.longcube.activity.PCActivity;
import com.solnorel.longcube.activity.PhotoPagerActivity;
import com.solnorel.longcube.activity.VideoActivity;
import com.solnorel.longcube.event.ConnectEvent;
import com.solnorel.longcube.event.FileAddEvent;
import com.solnorel.longcube.event.SyncFinishEvent;
import com.solnorel.longcube.fragment.ManagerFragment;
import com.solnorel.longcube.fragment.PhotoFragment;
import com.solnorel.longcube.model.DateHeader;
import com.solnorel.longcube.model.FileHolder;
import com.solnorel.longcube.model.HeaderFile;
import com.solnorel.longcube.model.ormlite.FileInfo;
import com.solnorel.longcube.service.PingService;
import com.solnorel.longcube.service.SyncService;
import com.solnorel.longcube.util.ConnectionUtils;
import com.solnorel.longcube.util.DateTimeUtils;
import com.solnorel.longcube.util.FileListLoader;
import com.solnorel.longcube.util.FileUtils;
import com.solnorel.longcube.util.HashUtils;
import com.solnorel.longcube.util.LongCubeAccount;
import com.solnorel.longcube.view.PhotoItemLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.IOUtils;

import de.greenrobot.event.EventBus;

/** Phone and paired-PC jobs (J33-J40) against the replacement PC and account server. */
public class PcJobsTest extends AppTest {

    /** Records the events the app posts. */
    public static class Events {
        /**
         * Synchronized because events may be posted from service worker threads while the test
         * thread polls the list inside waitFor. Entries stay in arrival order, which is why tests
         * read them by index.
         */
        public final List<Object> got = Collections.synchronizedList(new ArrayList<>());

        /**
         * The greenrobot EventBus finds handlers by the name onEvent and the parameter type. Each
         * handler only appends, so the list holds every event of the three recorded types.
         */
        public void onEvent(ConnectEvent e) {
            got.add(e);
        }

        public void onEvent(SyncFinishEvent e) {
            got.add(e);
        }

        public void onEvent(FileAddEvent e) {
            got.add(e);
        }
    }

    /**
     * A new instance is made for each test, so events from one test never show up in another's
     * list.
     */
    private final Events events = new Events();
    /**
     * Every controller opened through show is kept here so that endProcess can take it down.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void newProcess() throws Exception {
        // Each test is a fresh app process: no database helper or fragment from an earlier test.
        OpenHelperManager.setHelper(null);
        // The static field is cleared by reflection. Otherwise a ManagerFragment held from an
        // earlier test would be reused instead of being created afresh.
        Field instance = ManagerFragment.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The default bus is a process-wide singleton. This instance must therefore be
        // unregistered in endProcess, or it would keep receiving events in later tests.
        EventBus.getDefault().register(events);
    }

    @After
    public void endProcess() {
        // Unregistering before screens are destroyed means that events posted during teardown are
        // not recorded.
        EventBus.getDefault().unregister(events);
        for (ActivityController<?> screen : screens) {
            // Each screen goes through the remaining lifecycle steps in order, so its stop and
            // destroy logic runs as it would on a device.
            screen.pause().stop().destroy();
        }
        // The helper is closed and then dropped, so the next db() call opens a new one against the
        // next test's database.
        db().close();
        OpenHelperManager.setHelper(null);
    }

    /**
     * The Robolectric application that every test shares as its context.
     */
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * OpenHelperManager caches one helper per process. Tests call this repeatedly to get the same
     * DAOs the app code uses.
     */
    static DatabaseHelper db() {
        return OpenHelperManager.getHelper(app(), DatabaseHelper.class);
    }

    /**
     * Builds a Wi-Fi NetworkInfo that is either CONNECTED or DISCONNECTED and installs it on the
     * shadow ConnectivityManager. It is returned so a NETWORK_STATE_CHANGED broadcast can carry it
     * as its extra.
     */
    static NetworkInfo wifi(boolean on) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
        return info;
    }

    /** Signs in on Wi-Fi and finds the PC as the app does. */
    static User connected() throws Exception {
        User me = signIn();
        wifi(true);
        // Fails early if the app's own connectivity check does not yet see the network the shadow
        // now reports.
        assertTrue(ConnectionUtils.isConnected(app()));
        return me;
    }

    /** Delivers the broadcast to the receivers that the manifest declares for it, as the system does. */
    static void broadcast(Intent intent) throws Exception {
        // Resolves receivers from the manifest's intent filters, as the system would. Exactly one
        // is expected, so a missing or duplicated declaration fails here.
        List<ResolveInfo> receivers = app().getPackageManager().queryBroadcastReceivers(intent, 0);
        assertEquals(1, receivers.size());
        ((BroadcastReceiver) app().getClassLoader().loadClass(receivers.get(0).activityInfo.name).newInstance()).onReceive(app(), intent);
    }

    /**
     * Drains the queue of started services until it finds one aimed at cls. Any other intents met
     * on the way are consumed and lost. The one-element array lets the lambda hand its result
     * back. waitFor keeps polling while the service is still being started on another thread.
     */
    static Intent nextService(Class<?> cls) throws Exception {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent i;
            while ((i = shadowOf(app()).getNextStartedService()) != null) {
                if (i.getComponent().getClassName().equals(cls.getName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Starts the service as the system does and waits until its worker thread has handled it. */
    static void run(Class<? extends Service> cls, Intent intent) throws Exception {
        // The service is created and given flags 0 and start id 1. The wait ends only when the
        // service has called stopSelf, which is how this helper tells that its work is finished.
        Service service = Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
        waitFor(() -> shadowOf(service).isStoppedBySelf());
    }

    static void sync(boolean connect) throws Exception {
        // EXTRA_CONNECT is passed as given. The Wi-Fi and ping paths start the service with it set
        // to true.
        run(SyncService.class, new Intent(app(), SyncService.class).putExtra(SyncService.EXTRA_CONNECT, connect));
    }

    /** A call to the paired PC signed as the user's phone signs it. */
    static String pc(User u, String path, byte[] body, String... headers) throws Exception {
        // The host comes from the signed-in account, so these calls reach whichever PC the app is
        // paired with, including a fakePc.
        HttpURLConnection c = (HttpURLConnection) new URL(LongCubeApplication.getAccount().getHost() + path).openConnection();
        // The timestamp is milliseconds as a decimal string. The token hashes the access token
        // followed by that string, so an access token "abc" at time "123" is sent as SHA-256 of
        // "abc123". A new token is made on every call.
        String time = Long.toString(System.currentTimeMillis());
        c.setRequestProperty("X-USER-ID", u.userId);
        c.setRequestProperty("X-DEVICE-ID", u.deviceId);
        c.setRequestProperty("X-TIMESTAMP", time);
        c.setRequestProperty("X-TOKEN", HashUtils.getSHA256(u.accessToken + time));
        // Extra headers are taken as name, value pairs. ("Content-Type", mime) becomes one header,
        // so callers must always pass an even count.
        for (int i = 0; i < headers.length; i += 2) {
            c.setRequestProperty(headers[i], headers[i + 1]);
        }
        // Asking for output turns the request into a POST. Every call here therefore posts its
        // body, even an empty one.
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body);
        }
        // A non-2xx status makes getInputStream throw, so a refused call fails the test instead of
        // returning an error page.
        return IOUtils.toString(c.getInputStream(), StandardCharsets.UTF_8);
    }

    /** Whether the PC holds a file with this md5 (it asks the phone only for those it lacks). */
    static boolean pcHolds(User u, String md5) throws Exception {
        // Sends a single-entry list. The reply's "files" array lists only the files the PC lacks,
        // so an empty array means the PC holds this md5.
        String reply = pc(u, "/api/device_to_pc_file_list", ("{\"files\":[{\"md5\":\"" + md5 + "\"}]}").getBytes());
        return new Gson().fromJson(reply, JsonObject.class).getAsJsonArray("files").size() == 0;
    }

    /** Puts a file on the PC as another of its sources would; returns its md5. */
    static String onPc(User u, byte[] bytes, String mime, int type, long created) throws Exception {
        StringBuilder md5 = new StringBuilder();
        // Each digest byte becomes two lowercase hex digits; %02x treats a negative byte as
        // unsigned, so -1 gives "ff" and 10 gives "0a".
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
            md5.append(String.format("%02x", b));
        }
        // The metadata travels in headers while the body is the raw bytes. The file name is "f"
        // plus the first six hex digits of the md5, so each distinct content gets its own name.
        pc(u, "/api/upload", bytes, "Content-Type", mime, "X-MD5", md5.toString(), "X-TYPE", "" + type,
                "X-FILENAME", "f" + md5.substring(0, 6), "X-CREATED-TIME", "" + created);
        return md5.toString();
    }

    /** Starts the screen; as on a phone, its first frame is drawn before any server reply. */
    <A extends Activity> A show(Class<A> cls, Intent intent) {
        // AsyncTasks started while the activity is set up are collected rather than run. That
        // keeps their replies from arriving before the first frame.
        List<Runnable> started = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(started::add);
        ActivityController<A> screen = Robolectric.buildActivity(cls, intent).setup();
        // The executor override is cleared before the collected tasks are released to the real
        // thread pool. The held-back tasks then run in the background while the test goes on.
        ShadowPausedAsyncTask.reset();
        started.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        screens.add(screen);
        return screen.get();
    }

    /**
     * The shadow lets tests read the repeating ping alarm and the intent it would fire.
     */
    static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void j33WifiFindsThePcAndKeepsInTouch() throws Exception {
        signIn();
        // The manifest's Wi-Fi receiver handles the connected state and should start a connecting
        // sync.
        broadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi(true)));
        Intent sync = nextService(SyncService.class);
        assertTrue(sync.getBooleanExtra(SyncService.EXTRA_CONNECT, false));
        // The name and the single Computer row come from the PC that the receiver found, which
        // shows that discovery stored the pairing.
        assertEquals("Home PC", LongCubeApplication.getAccount().getComputerName());
        assertEquals(1, db().getComputerDao().countOf());
        assertTrue(((ConnectEvent) events.got.get(0)).isConnected);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        // The ping repeats every 30000 ms, that is every 30 seconds. Its PendingIntent's saved
        // intent is run by hand below, as the alarm would run it.
        assertEquals(30000L, alarm.getIntervalMs());
        Intent ping = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(PingService.class.getName(), ping.getComponent().getClassName());

        // The alarm's ping finds the PC and, as it was not connected before, restarts the backup.
        run(PingService.class, ping);
        assertTrue(nextService(SyncService.class).getBooleanExtra(SyncService.EXTRA_CONNECT, false));

        broadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi(false)));
        // Waits for a third event and expects that one to report the loss of connection. The ping
        // alarm is then gone as well.
        waitFor(() -> events.got.size() == 3);
        assertFalse(((ConnectEvent) events.got.get(2)).isConnected);
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void j34SyncBacksUpPhoneMediaToThePc() throws Exception {
        User me = connected();
        media("a.jpg", "image/jpeg", System.currentTimeMillis());
        // A file under this folder is written straight to storage, next to the one added through
        // media. The two rows expected below show that the sync picks up both kinds of file.
        File wechat = new File(Environment.getExternalStorageDirectory(), "tencent/MicroMsg/1f/video/v.mp4");
        wechat.getParentFile().mkdirs();
        // Random content gives a digest the PC has not seen, so pcHolds can only pass if this run
        // uploaded it.
        Files.write(wechat.toPath(), ("wechat " + Math.random()).getBytes());

        sync(true);
        // The test waits for two events before checking rows, so the sync's database writes are
        // finished by then.
        waitFor(() -> events.got.size() == 2);
        List<FileInfo> rows = db().getFileInfoDao().queryForAll();
        assertEquals(2, rows.size());
        for (FileInfo row : rows) {
            assertTrue(row.path, row.backup > 0);
            assertTrue(row.path, pcHolds(me, row.md5));
        }
        // The running flag defaults to true when it is missing, so this only passes if the sync
        // wrote false when it finished.
        assertFalse(app().getSharedPreferences("SyncService", 0).getBoolean("SyncService", true));
    }

    @Test
    public void j35NewCameraShotIsBackedUp() throws Exception {
        User me = connected();
        media("shot.jpg", "image/jpeg", System.currentTimeMillis());
        // The broadcast carries the media's content Uri and its resolved MIME type, as a camera
        // app would send them.
        broadcast(new Intent(Camera.ACTION_NEW_PICTURE).setDataAndType(lastUri, app().getContentResolver().getType(lastUri)));
        // The shot must be the only event, and it must be a FileAddEvent, not a connect or a sync
        // finish.
        waitFor(() -> events.got.size() == 1 && events.got.get(0) instanceof FileAddEvent);
        FileInfo row = db().getFileInfoDao().queryForAll().get(0);
        assertTrue(row.backup > 0);
        assertTrue(pcHolds(me, row.md5));
    }

    /**
     * A depth-first walk that returns the grid's photo items in view-tree order, which matches
     * their on-screen order.
     */
    static List<PhotoItemLayout> items(View view) {
        List<PhotoItemLayout> found = new ArrayList<>();
        if (view instanceof PhotoItemLayout) {
            found.add((PhotoItemLayout) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(items(((ViewGroup) view).getChildAt(i)));
            }
        }
        return found;
    }

    /** The grid's cell that holds the item, as a touch reaches it. */
    static View cell(GridView grid, View item) {
        while (item.getParent() != grid) {
            item = (View) item.getParent();
        }
        return item;
    }

    static void tap(GridView grid, View item) {
        View cell = cell(grid, item);
        // The click uses the cell's adapter position and an id of 0, the same path a real touch
        // takes through the grid's listener.
        grid.performItemClick(cell, grid.getPositionForView(cell), 0);
    }

    /** Opens the phone library offline, after its start-up scan has run. */
    MobileActivity phoneLibrary(int count) throws Exception {
        // Opening the library starts a SyncService. Here it is run to completion so that its scan
        // fills the database the grid reads.
        MobileActivity screen = show(MobileActivity.class, null);
        run(SyncService.class, nextService(SyncService.class));
        GridView grid = screen.findViewById(R.id.gridView);
        waitFor(() -> items(grid).size() == count);
        return screen;
    }

    @Test
    public void j36PhoneLibraryByDayWithBadges() throws Exception {
        connected();
        Calendar noon = Calendar.getInstance();
        noon.set(Calendar.HOUR_OF_DAY, 12);
        // Using noon keeps the item one minute earlier on the same day, while "before" falls three
        // days back.
        long today = noon.getTimeInMillis(), before = today - TimeUnit.DAYS.toMillis(3);
        media("a.jpg", "image/jpeg", today);
        // Only a.jpg is backed up. b.gif and c.mp4 are added afterwards and should show the
        // to-back-up badge.
        sync(true);
        waitFor(() -> events.got.size() == 2);
        media("b.gif", "image/gif", today - 60000);
        media("c.mp4", "video/mp4", before);
        // Going offline means the library's start-up sync cannot upload b and c, and it changes
        // the title checked below.
        wifi(false);
        MobileActivity screen = phoneLibrary(3);
        assertEquals("This phone (not connected)", screen.getSupportActionBar().getTitle());
        GridView grid = screen.findViewById(R.id.gridView);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Header rows keep their header view in the tag, which tells them apart from photo
            // rows. The first header sums the whole library, and each day header shows its file
            // count in parentheses.
            if (grid.getChildAt(i).getTag() instanceof View) {
                shown.add(((TextView) ((View) grid.getChildAt(i).getTag()).findViewById(R.id.textView)).getText().toString());
            }
        }
        assertEquals(Arrays.asList("2 photos, 1 video", DateTimeUtils.getYearMonthDay(today) + "(2)", DateTimeUtils.getYearMonthDay(before) + "(1)"), shown);
        shown.clear();
        for (PhotoItemLayout item : items(grid)) {
            shown.add((item.video.getVisibility() == View.VISIBLE ? "video " : "") + (item.gif.getVisibility() == View.VISIBLE ? "gif " : "")
                    + (item.backup.getVisibility() == View.VISIBLE ? "to back up" : ""));
        }
        // In order: a (backed up, so no badge), b (gif, not backed up) and c (video, not backed
        // up).
        assertEquals(Arrays.asList("", "gif to back up", "video to back up"), shown);

        tap(grid, items(grid).get(1));
        FreeupPagerActivity pager = show(FreeupPagerActivity.class, shadowOf(screen).getNextStartedActivity());
        Toolbar bar = pager.findViewById(R.id.toolbar);
        // Tapping b, the second item, opens the pager at one-based position 2 of 3.
        waitFor(() -> "2/3".equals(bar.getTitle()));
    }

    @Test
    public void j37FreeUpDeletesTheChosenFiles() throws Exception {
        signIn();
        long now = System.currentTimeMillis();
        File[] files = {media("a.jpg", "image/jpeg", now), media("b.jpg", "image/jpeg", now - 1000), media("c.jpg", "image/jpeg", now - 2000)};
        // Only signIn is called and Wi-Fi is never turned on, so the library opens offline.
        MobileActivity screen = phoneLibrary(3);
        GridView grid = screen.findViewById(R.id.gridView);
        View first = cell(grid, items(grid).get(0));
        // A long press starts selection mode with the first file selected.
        grid.getOnItemLongClickListener().onItemLongClick(grid, first, grid.getPositionForView(first), 0);
        Button delete = screen.findViewById(R.id.delete);
        assertEquals("Delete(1)", delete.getText().toString());
        screen.findViewById(R.id.all).performClick();
        assertEquals("Delete(3)", delete.getText().toString());
        // Revert inverts the selection. All three selected become none, the tap selects b, and the
        // second revert then leaves a and c selected, which gives Delete(2).
        screen.findViewById(R.id.revert).performClick();
        tap(grid, items(grid).get(1));
        screen.findViewById(R.id.revert).performClick();
        assertEquals("Delete(2)", delete.getText().toString());
        // Meanwhile c.jpg is deleted elsewhere, and a sync drops its row.
        assertTrue(files[2].delete());
        // The file and its media-store row are removed without the app knowing. The following
        // sync, run without connecting, then drops the database row.
        app().getContentResolver().delete(MediaStore.Files.getContentUri("external"), MediaStore.MediaColumns.DATA + "=?",
                new String[]{files[2].getPath()});
        sync(false);
        delete.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming deletes what is still selected. Only b is left in the grid and in the
        // database, even though c had already gone.
        waitFor(() -> items(grid).size() == 1);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(files[1].getPath(), db().getFileInfoDao().queryForAll().get(0).path);
        assertFalse(files[0].exists() || files[2].exists());
        // With nothing left selected, a tap opens the photo again.
        tap(grid, items(grid).get(0));
        // Once the delete has ended selection mode, a tap goes back to opening the pager.
        assertEquals(FreeupPagerActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        try (Cursor c = app().getContentResolver().query(MediaStore.Files.getContentUri("external"), null, null, null, null)) {
            // Only b's media-store row is left, so the delete also removed a from the media store.
            assertEquals(1, c.getCount());
        }
    }

    @Test
    public void j38PcLibraryPagesAndCache() throws Exception {
        User me = connected();
        // More than a page (500) on the PC, so that the pager has a further page to load.
        JsonObject list = new Gson().fromJson(pc(me, "/api/pc_file_list", "{\"items_per_page\":500,\"page_number\":1}".getBytes()), JsonObject.class);
        long old = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(40);
        ExecutorService uploads = Executors.newFixedThreadPool(16);
        // Uploads continue until the count reaches 501. With 480 files, for example, n runs from
        // 480 to 500, giving 21 uploads. If the PC already has more than 500, nothing is uploaded.
        for (int n = list.get("total_item").getAsInt(); n <= 500; n++) {
            // Random bytes keep every upload distinct. The forty-day-old creation time keeps these
            // files older than the ones added by other tests.
            uploads.submit(() -> onPc(me, ("file " + Math.random()).getBytes(), "application/octet-stream", 0, old));
        }
        uploads.shutdown();
        uploads.awaitTermination(1, TimeUnit.MINUTES);
        // A screen closed before its list arrives leaves the fetch behind.
        Field fetch = PhotoFragment.class.getDeclaredField("fileListAsyncTask");
        fetch.setAccessible(true);
        ActivityController<PCActivity> closed = Robolectric.buildActivity(PCActivity.class).setup();
        Object closedPhotos = closed.get().getFragmentManager().findFragmentById(R.id.container);
        closed.pause().stop().destroy();
        // The destroyed screen's fetch still finishes and clears its field, so its late reply has
        // no screen left to update.
        waitFor(() -> fetch.get(closedPhotos) == null);
        PCActivity screen = show(PCActivity.class, null);
        Object photos = screen.getFragmentManager().findFragmentById(R.id.container);
        waitFor(() -> fetch.get(photos) == null);
        // The first page fills the shared holder and is also saved by FileUtils. The offline part
        // below uses that saved copy.
        assertEquals(500, FileHolder.getInstance().getData().files.size());
        assertEquals(500, FileUtils.getFileList(app()).files.size());
        GridView grid = screen.findViewById(R.id.gridView);
        // Thumbnails come from the PC.
        waitFor(() -> items(grid).size() > 0 && items(grid).get(0).imageView.getDrawable() instanceof BitmapDrawable
                && shadowOf(items(grid).get(0).imageView.getDrawable()).getCreatedFromResId() != R.drawable.image_error);
        tap(grid, items(grid).get(0));
        Intent open = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(0, open.getIntExtra("extra_position", -1));
        PhotoPagerActivity pager = show(PhotoPagerActivity.class, open);
        ((ViewPager) pager.findViewById(R.id.viewPager)).setCurrentItem(499, false);
        waitFor(() -> FileHolder.getInstance().getData().files.size() > 500);
        // Back at the first photo, Up hands the pager's pages to the grid, which then lists each
        // file once, to its end.
        int loaded = FileHolder.getInstance().getData().files.size();
        ((ViewPager) pager.findViewById(R.id.viewPager)).setCurrentItem(0, false);
        Toolbar bar = pager.findViewById(R.id.toolbar);
        // The Up button is the toolbar's ImageButton child. Clicking it closes the pager and hands
        // the pages it loaded to the grid.
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ImageButton) {
                bar.getChildAt(i).performClick();
            }
        }
        CubeJobsTest.deliver(screen, open, pager);
        // Scrolling to the last row can start another fetch, and the wait lets it finish before
        // the list is checked.
        grid.setSelection(grid.getCount() - 1);
        waitFor(() -> fetch.get(photos) == null);
        // A date header's view may come from the load-more progress bar, as the grid recycles it.
        Field adapter = PhotoFragment.class.getDeclaredField("imageAdapter");
        adapter.setAccessible(true);
        // A ProgressBar is passed in as the recycled view, just as the grid might offer its
        // load-more row. The adapter must still return a view that has the header's text.
        View header = ((PhotoFragment.ImageAdapter) adapter.get(photos)).getHeaderView(0, new ProgressBar(screen), grid);
        assertTrue(header.findViewById(R.id.textView) instanceof TextView);
        Set<String> ids = new HashSet<>();
        // Each fileid may appear only once. Together with the count check, this shows the grid has
        // exactly the files loaded so far, with none repeated or dropped.
        for (int i = 0; i < grid.getCount(); i++) {
            if (grid.getItemAtPosition(i) instanceof FileInfo) {
                assertTrue(ids.add(((FileInfo) grid.getItemAtPosition(i)).fileid));
            }
        }
        assertEquals(loaded, ids.size());

        // Next time, offline, the saved list shows.
        wifi(false);
        PCActivity again = show(PCActivity.class, null);
        GridView grid2 = again.findViewById(R.id.gridView);
        waitFor(() -> items(grid2).size() > 0);
        waitFor(() -> "My computer (not connected)".equals(again.getSupportActionBar().getTitle()));

        // A PC that answers with a page that is no JSON is as good as none.
        wifi(true);
        // fakePc answers the ping with 200 and the current timestamp. The only failure left is the
        // list reply that is not JSON, and the screen must treat it as if no PC were there.
        HttpServer pc = fakePc(new ArrayList<>(), "<html>Server error</html>");
        PCActivity odd = show(PCActivity.class, null);
        waitFor(() -> "My computer (not connected)".equals(odd.getSupportActionBar().getTitle()));
        pc.stop(0);
    }

    /** Opens the PC library and then the pager at the PC file with this md5. */
    PhotoPagerActivity pcPager(String md5) throws Exception {
        show(PCActivity.class, null);
        // Waits until the PC library's fetch has put data in the shared holder.
        waitFor(() -> FileHolder.getInstance().getData() != null);
        int at = 0;
        // Searches the loaded files by md5 for the pager position. The file must be among them.
        while (!FileHolder.getInstance().getData().files.get(at).md5.equals(md5)) {
            at++;
        }
        return show(PhotoPagerActivity.class, new Intent(app(), PhotoPagerActivity.class).putExtra("extra_position", at));
    }

    @Test
    public void j39SaveAPcPhotoToThePhone() throws Exception {
        User me = connected();
        byte[] photo = image("jpg");
        // Type 1 and a creation time one day ahead are sent with the photo's headers.
        String md5 = onPc(me, photo, "image/jpeg", 1, System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1));
        PhotoPagerActivity pager = pcPager(md5);
        // The menu must be prepared, and must allow itself to be shown, before its download item
        // can be clicked.
        assertTrue(pager.onPrepareOptionsMenu(shadowOf(pager).getOptionsMenu()));
        shadowOf(pager).clickMenuItem(R.id.action_download);
        // Saved under its md5, and handed to the media scanner.
        waitFor(() -> !ShadowMediaScannerConnection.getSavedPaths().isEmpty());
        File saved = new File(ShadowMediaScannerConnection.getSavedPaths().iterator().next());
        assertEquals(new File(Environment.getExternalStorageDirectory(), "LongCube/Download"), saved.getParentFile());
        assertTrue(saved.getName().startsWith(md5 + "."));
        assertArrayEquals(photo, Files.readAllBytes(saved.toPath()));
    }

    /** The page the pager shows. */
    static View currentPage(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The page whose left edge equals the pager's scroll position is the one on screen. If
            // none matches, the result is null.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        return null;
    }

    /** Taps the play button of the page shown and returns the player that it opens. */
    VideoView play(Activity pager) throws Exception {
        currentPage(pager.findViewById(R.id.viewPager)).findViewById(R.id.video).performClick();
        // The tap starts VideoActivity. It is shown with exactly the intent it was started with.
        return show(VideoActivity.class, shadowOf(pager).getNextStartedActivity()).findViewById(R.id.videoView);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void j40PlayAVideoFromThePcOrThePhone() throws Exception {
        User me = connected();
        byte[] movie = ("movie " + Math.random()).getBytes();
        String md5 = onPc(me, movie, "video/mp4", 2, System.currentTimeMillis() + TimeUnit.DAYS.toMillis(2));
        VideoView player = play(pcPager(md5));
        // The player streams the PC's file with the headers it was given.
        Field uri = VideoView.class.getDeclaredField("mUri"), headers = VideoView.class.getDeclaredField("mHeaders");
        uri.setAccessible(true);
        headers.setAccessible(true);
        HttpURLConnection stream = (HttpURLConnection) new URL(uri.get(player).toString()).openConnection();
        for (Map.Entry<String, String> h : ((Map<String, String>) headers.get(player)).entrySet()) {
            stream.setRequestProperty(h.getKey(), h.getValue());
        }
        assertArrayEquals(movie, IOUtils.toByteArray(stream.getInputStream()));

        // The phone clip is added and scanned without uploading. The phone pager is then opened
        // with no extras.
        File clip = media("clip.mp4", "video/mp4", System.currentTimeMillis());
        sync(false);
        FreeupPagerActivity phonePager = show(FreeupPagerActivity.class, new Intent(app(), FreeupPagerActivity.class));
        waitFor(() -> ((ViewPager) phonePager.findViewById(R.id.viewPager)).getChildCount() == 1);
        // A phone video is played from its local file Uri, not streamed from the PC.
        assertEquals(Uri.fromFile(clip).toString(), shadowOf(play(phonePager)).getVideoURIString());
    }

    @Test
    public void pingCountsOnlyAReplyTimedToday() throws Exception {
        signIn();
        LongCubeAccount account = LongCubeApplication.getAccount();
        String[] reply = new String[2];
        // Port 0 picks a free port. The handler replies with the status in reply[0] and, when
        // reply[1] is set, sends it as the X-TIMESTAMP header, with no body.
        HttpServer pc = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        pc.createContext("/api/pinglongcube", ex -> {
            if (reply[1] != null) {
                ex.getResponseHeaders().add("X-TIMESTAMP", reply[1]);
            }
            ex.sendResponseHeaders(Integer.parseInt(reply[0]), -1);
            ex.close();
        });
        pc.start();
        String host = "http://localhost:" + pc.getAddress().getPort();
        long now = System.currentTimeMillis();
        // Each case is status, timestamp and expected result. Only a 200 carrying a current
        // timestamp counts. A time one day old, a zero, a missing header or a 500 all fail.
        String[][] cases = {{"200", "" + now, "true"}, {"200", "" + (now - TimeUnit.DAYS.toMillis(1)), "false"}, {"200", "0", "false"},
                {"200", null, "false"}, {"500", "" + now, "false"}};
        for (String[] c : cases) {
            reply[0] = c[0];
            reply[1] = c[1];
            assertEquals(Arrays.toString(c), Boolean.parseBoolean(c[2]), ConnectionUtils.tryPing(host, account));
        }
        pc.stop(0);
        // Once the server is stopped, the refused connection counts as no answer.
        assertFalse(ConnectionUtils.tryPing(host, account));
    }

    @Test
    public void pingBacksOffWhileThePcIsGoneAndRestartsTheBackupWhenItAnswers() throws Exception {
        User me = signIn();
        wifi(true);
        // A stale access token: neither the PC nor the account server knows this phone now.
        Account account = LongCubeApplication.getAccount().getAccount();
        // Replacing the stored token makes every signed request fail.
        AccountManager.get(app()).setAuthToken(account, "com.longcube", "stale");
        SharedPreferences prefs = app().getSharedPreferences("PingService", 0);
        Intent ping = new Intent(app(), PingService.class);
        long start = System.currentTimeMillis();
        run(PingService.class, ping);
        int count = prefs.getInt("Count", -1);
        long time = prefs.getLong("Time", 0);
        assertTrue(count >= 0 && count < 60);
        // Time is the earliest moment for the next try: now plus Count seconds. So with Count 10,
        // Time falls between start and the end of the run, plus 10000 ms.
        assertTrue(time >= start + count * 1000L && time <= System.currentTimeMillis() + count * 1000L);
        run(PingService.class, ping);
        // A second run before Time has passed changes nothing, so that try was skipped.
        assertEquals(time, prefs.getLong("Time", 0));
        // Once that time has passed, the wait doubles plus up to a minute, to at most an hour.
        prefs.edit().putInt("Count", 30).putLong("Time", 0).commit();
        run(PingService.class, ping);
        // Count 30 becomes 60 plus a random amount below 60 seconds.
        assertTrue(prefs.getInt("Count", 0) >= 60 && prefs.getInt("Count", 0) < 120);
        prefs.edit().putInt("Count", 3000).putLong("Time", 0).commit();
        run(PingService.class, ping);
        // Count 3000 would double to 6000 plus the random part, but it is capped at 3600 seconds.
        assertEquals(3600, prefs.getInt("Count", 0));
        // None of the failed tries started a backup.
        assertNull(shadowOf(app()).getNextStartedService());

        // Back in touch: the next try finds the PC and resets the wait; the ping after it restarts
        // the backup, once.
        AccountManager.get(app()).setAuthToken(account, "com.longcube", me.accessToken);
        // Clearing Time lets this run try at once instead of waiting out the back-off.
        prefs.edit().putLong("Time", 0).commit();
        run(PingService.class, ping);
        assertEquals(0, prefs.getInt("Count", -1));
        assertEquals(0, prefs.getLong("Time", -1));
        run(PingService.class, ping);
        // Status now records that the PC was reached. Only this change starts the connecting sync.
        assertTrue(prefs.getBoolean("Status", false));
        assertTrue(nextService(SyncService.class).getBooleanExtra(SyncService.EXTRA_CONNECT, false));
        run(PingService.class, ping);
        // A third successful ping, with Status already true, starts nothing.
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void syncUploadsWhatThePcLacksAndAlwaysClearsItsRunningFlag() throws Exception {
        User me = connected();
        LongCubeAccount account = LongCubeApplication.getAccount();
        String host = account.getHost();
        long now = System.currentTimeMillis();
        // held.jpg's exact bytes go to the PC, so its md5 is already there. new.jpg exists only on
        // the phone.
        String held = onPc(me, Files.readAllBytes(media("held.jpg", "image/jpeg", now).toPath()), "image/jpeg", 1, now);
        media("new.jpg", "image/jpeg", now);
        SharedPreferences prefs = app().getSharedPreferences("SyncService", 0);
        // While a sync runs, another one does nothing.
        prefs.edit().putBoolean("SyncService", true).commit();
        sync(true);
        // With the flag already set, the sync returns without scanning, so no rows exist yet.
        assertEquals(0, db().getFileInfoDao().countOf());
        // A process killed mid-sync leaves the flag set; the app's next start clears it.
        app().onCreate();
        assertFalse(prefs.getBoolean("SyncService", true));
        // A sync that cannot reach the PC stops, and clears the flag...
        prefs.edit().putBoolean("SyncService", false).commit();
        // Port 1 on localhost refuses connections, so this sync can scan but cannot reach the PC.
        account.setHost("http://localhost:1", "gone", null);
        sync(true);
        assertFalse(prefs.getBoolean("SyncService", true));
        // Both files were scanned into rows and neither was marked, so backup remains 0 for both.
        assertEquals(2, db().getFileInfoDao().queryForEq("backup", 0L).size());
        // ...so the next one runs: the file the PC holds is marked, the other one uploaded.
        account.setHost(host, "Home PC", null);
        sync(true);
        // The wait ends only when every row is marked as backed up and the flag is false again.
        waitFor(() -> db().getFileInfoDao().queryForEq("backup", 0L).isEmpty() && !prefs.getBoolean("SyncService", true));
        for (FileInfo row : db().getFileInfoDao().queryForAll()) {
            assertTrue(row.md5.equals(held) || pcHolds(me, row.md5));
        }
    }

    @Test
    public void thePcGetsTheNamesAsTheyAreAndNoDigestOfAFileThatCannotBeRead() throws Exception {
        signIn();
        wifi(true);
        List<String> got = Collections.synchronizedList(new ArrayList<>());
        // The reply lists no files, so the PC lacks nothing and only the list requests are
        // recorded.
        HttpServer pc = fakePc(got, "{\"response_code\":100,\"files\":[]}");
        media("海滩.jpg", "image/jpeg", System.currentTimeMillis());
        // gone.jpg is registered with the media store and then deleted from storage, so the sync
        // finds a row for a file it cannot read.
        assertTrue(media("gone.jpg", "image/jpeg", System.currentTimeMillis()).delete());
        sync(true);
        waitFor(() -> !got.isEmpty());
        // fakePc decodes as ISO-8859-1 unless the request names a charset. The Chinese name
        // survives only if the app declares the charset it actually encoded with.
        assertTrue(got.get(0), got.get(0).contains("海滩.jpg"));
        // The unreadable file still gets a row, with an empty md5 in place of a digest.
        assertEquals("", db().getFileInfoDao().queryForEq("name", "gone.jpg").get(0).md5);
        pc.stop(0);
    }

    /**
     * A PC on this machine, now the account's: it answers a ping, records each request's body
     * (in the charset that its Content-Type names) and answers any other request with the reply.
     */
    static HttpServer fakePc(List<String> got, String reply) throws Exception {
        HttpServer pc = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        pc.createContext("/", ex -> {
            // A missing header becomes the string "null". For "application/json; charset=UTF-8"
            // the text after "charset=" gives "UTF-8".
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            String charset = type.contains("charset=") ? type.substring(type.indexOf("charset=") + 8) : "ISO-8859-1";
            String body = new String(IOUtils.toByteArray(ex.getRequestBody()), charset);
            // Ping bodies are left out, so the list holds only the app's other requests.
            if (!ex.getRequestURI().getPath().endsWith("/pinglongcube")) {
                got.add(body);
            }
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            // Every reply carries a 200 and the current time, so the ping check passes and the app
            // treats this server as a live PC.
            ex.getResponseHeaders().add("X-TIMESTAMP", "" + System.currentTimeMillis());
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        pc.start();
        // From here on, pc calls and the app itself use this server, under the name "Fake PC".
        LongCubeApplication.getAccount().setHost("http://localhost:" + pc.getAddress().getPort(), "Fake PC", null);
        return pc;
    }

    @Test
    public void loaderGroupsByLocalDayNewestFirst() throws Exception {
        Calendar midnight = Calendar.getInstance();
        // Seconds are not cleared, but the offsets of one and two minutes still put a on today and
        // b and c on the previous day.
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        long m = midnight.getTimeInMillis();
        String[][] rows = {{"b.mp4", "video/mp4", "-60000"}, {"a.jpg", "image/jpeg", "60000"}, {"c.gif", "image/gif", "-120000"}};
        for (String[] r : rows) {
            long t = m + Long.parseLong(r[2]);
            // Rows go straight into the database, so the loader is tested without any scan or
            // sync.
            db().getFileInfoDao().create(new FileInfo(r[0], "/sdcard/" + r[0], r[0], 0, r[1], t, t, 1));
        }
        HeaderFile data = new FileListLoader(app()).loadInBackground();
        List<String> got = new ArrayList<>();
        for (DateHeader h : data.headers) {
            got.add(h.header + ":" + h.count);
        }
        for (FileInfo f : data.files) {
            got.add(f.name);
        }
        // The summary header has count 0, followed by today with 1 file and the previous day with
        // 2. Files come newest first: a is one minute after midnight, b one minute before and c
        // two minutes before.
        assertEquals(Arrays.asList("2 photos, 1 video:0", DateTimeUtils.getYearMonthDay(m) + ":1", DateTimeUtils.getYearMonthDay(m - 60000) + ":2",
                "a.jpg", "b.mp4", "c.gif"), got);
    }
}
