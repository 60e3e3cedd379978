/*
 * Reacts to Wi-Fi network-state broadcasts by starting or tearing down the server connection. If
 * the network info extra reports a connection and an account is signed in, it launches a
 * ConnectTask. Otherwise it posts a disconnected ConnectEvent on the default EventBus, cancels the
 * PingService alarm and zeroes the values kept in the "PingService" preferences.
 */
package com.solnorel.longcube.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.solnorel.longcube.LongCubeApplication;
import com.solnorel.longcube.event.ConnectEvent;
import com.solnorel.longcube.service.PingService;
import com.solnorel.longcube.task.ConnectTask;
import com.solnorel.longcube.util.LogUtils;
import com.solnorel.longcube.util.LongCubeAccount;

import de.greenrobot.event.EventBus;

public class NetworkReceiver extends BroadcastReceiver {

    private static final String TAG = "NetworkReceiver";

    public NetworkReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Handle Network
        NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

        // A missing extra (null) is handled the same as a disconnected network and takes the
        // teardown branch.
        if (networkInfo != null && networkInfo.isConnected()) {
            // Connect to the server
            LogUtils.LOGD(TAG, "Wifi On");

            LongCubeAccount longCubeAccount = LongCubeApplication.getAccount();
            if (longCubeAccount.getAccount() != null) {
                // connect only when an account is signed in
                new ConnectTask(context).execute();
            }
        } else {
            // Your AP's wireless radio is now off
            LogUtils.LOGD(TAG, "Wifi Off");
            EventBus.getDefault().post(new ConnectEvent(false));

            AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarm != null) {
                // Cancel the pending intent
                PendingIntent pendingIntent = PendingIntent.getService(context, 0, new Intent(context, PingService.class), 0);
                alarm.cancel(pendingIntent);
                LogUtils.LOGD(TAG, "Cancel Alarm");

                // Reset Ping Settings
                SharedPreferences prefs = context.getSharedPreferences("PingService", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                // Count and Time are zeroed in the preferences file named after the service, and
                // apply writes them asynchronously, so the receiver does not block on disk.
                editor.putInt("Count", 0);
                editor.putLong("Time", 0);
                editor.apply();
            }
        }
    }
}
