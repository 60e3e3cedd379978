/*
 * Refreshes the device's reachability off the main thread. On Wi-Fi, for an account whose
 * getAccount() is non-null, it sends the current Wi-Fi IP to the server. It then schedules a
 * repeating PingService alarm and checks whether a computer of the account answers. The result
 * goes out as a ConnectEvent and also to SyncService in the "extra_connect" extra, so listeners
 * and the sync service receive the same value.
 */
package com.solnorel.longcube.task;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.solnorel.longcube.BaseConstants;
import com.solnorel.longcube.LongCubeApplication;
import com.solnorel.longcube.event.ConnectEvent;
import com.solnorel.longcube.service.PingService;
import com.solnorel.longcube.service.SyncService;
import com.solnorel.longcube.util.ConnectionUtils;
import com.solnorel.longcube.util.LogUtils;
import com.solnorel.longcube.util.LongCubeAccount;

import de.greenrobot.event.EventBus;

public class ConnectTask extends AsyncTask<Void, Void, Boolean> {

	private static final String TAG = "ConnectTask";

	private final Context context;

	public ConnectTask(Context context) {
		this.context = context;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		if (ConnectionUtils.isWifiConnected(context)) {
			LongCubeAccount longCubeAccount = LongCubeApplication.getAccount();
			if (longCubeAccount.getAccount() != null) {
				String device_id = longCubeAccount.getDeviceID();
				String token = longCubeAccount.getToken();
				String ip = ConnectionUtils.getIP(context);
				ConnectionUtils.updateDeviceIP(device_id, token, ip);
			}

			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			Intent i = new Intent(context, PingService.class);
			// Request code 0 and no flags give an equal PendingIntent on every run, so the alarm
			// set below replaces any earlier one instead of adding a second.
			PendingIntent pi = PendingIntent.getService(context, 0, i, 0);
			LogUtils.LOGD(TAG, "Set Alarm");
			// Ping every 30 seconds
			am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, BaseConstants.INTERVAL, BaseConstants.INTERVAL, pi);
		}
		// isConnected repeats the Wi-Fi check itself and returns false without it; on Wi-Fi it may
		// do network calls and database writes, which is why it runs here in the background.
		return ConnectionUtils.isConnected(context);
	}

	@Override
	protected void onPostExecute(Boolean aBoolean) {
		super.onPostExecute(aBoolean);
		// onPostExecute runs on the main thread, so the event and the service start happen after
		// the background check has finished.
		EventBus.getDefault().post(new ConnectEvent(aBoolean));
		Intent intent = new Intent(context, SyncService.class);
		intent.putExtra("extra_connect", aBoolean);
		context.startService(intent);
	}
}
