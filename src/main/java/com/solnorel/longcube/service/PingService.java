/*
 * Decides whether the PC host is reachable, tells listeners through a ConnectEvent and records the
 * outcome in private preferences. The host counts as reachable only when Wi-Fi is connected and
 * pingHost succeeds. A change from unreachable to reachable starts SyncService with EXTRA_CONNECT
 * set. While the host stays unreachable, updateHost is retried under a randomized, capped back-off
 * whose "Count" and "Time" values persist between runs.
 */
package com.solnorel.longcube.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.solnorel.longcube.BaseConstants;
import com.solnorel.longcube.event.ConnectEvent;
import com.solnorel.longcube.util.ConnectionUtils;

import de.greenrobot.event.EventBus;

import java.util.Random;
import java.util.concurrent.TimeUnit;

import static com.solnorel.longcube.util.LogUtils.LOGD;

/**
 * Checks network connectivity and physical network type, and emits a boolean
 * wrapped within a {@link com.solnorel.longcube.event.ConnectEvent} to
 * interested listeners.
 */
public class PingService extends IntentService {
    private static final String TAG = "PingService";

    public PingService() {
        super("PingService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        LOGD(TAG, "Start");

        boolean connected = ConnectionUtils.isWifiConnected(this)
                && ConnectionUtils.pingHost(this);

        EventBus.getDefault().post(new ConnectEvent(connected));

        final SharedPreferences sharedPreferences = getSharedPreferences(TAG,
                Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPreferences.edit();

        // Read before "Status" is overwritten at the end, so it still holds the previous run's
        // result.
        boolean lastConnected = sharedPreferences.getBoolean("Status", false);

        if (connected) {
            editor.putInt("Count", 0);
            editor.putLong("Time", 0);
            editor.apply();
            if (!lastConnected) {
                // The computer answers again, so SyncService scans and uploads what it lacks.
                startService(new Intent(this, SyncService.class).putExtra(SyncService.EXTRA_CONNECT, true));
            }

        } else {
            int count = sharedPreferences.getInt("Count", 0);
            long time = sharedPreferences.getLong("Time", 0);

            // Until the stored deadline passes, a failed check leaves the back-off untouched and
            // skips updateHost.
            if (System.currentTimeMillis() > time) {
                if (ConnectionUtils.updateHost(this)) {
                    count = 0;
                    time = 0;
                } else {
                    // Roughly doubles the wait and adds 0–59 s of jitter. Starting from 0, a
                    // failure gives e.g. 30, the next gives 2*30+10 = 70 s, and the result is
                    // capped at PINGSERVICE_MAX.
                    count = count * 2 + new Random().nextInt(60);
                    if (count > BaseConstants.PINGSERVICE_MAX)
                        count = BaseConstants.PINGSERVICE_MAX;
                    time = System.currentTimeMillis()
                            + TimeUnit.SECONDS.toMillis(count);
                }
                editor.putInt("Count", count);
                editor.putLong("Time", time);
                editor.apply();
            }

        }
        editor.putBoolean("Status", connected);
        editor.apply();
    }
}
