/*
 * Uploads one FileInfo off the main thread, but only when isConnected finds a reachable computer.
 * On success it stamps the record's backup field with the current time, saves it through the
 * FileInfo DAO and posts a FileAddEvent.
 */
package com.solnorel.longcube.task;

import android.content.Context;
import android.os.AsyncTask;

import com.solnorel.longcube.DatabaseHelper;
import com.solnorel.longcube.event.FileAddEvent;
import com.solnorel.longcube.model.ormlite.FileInfo;
import com.solnorel.longcube.util.ConnectionUtils;
import com.solnorel.longcube.util.FileUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import de.greenrobot.event.EventBus;

public class UploadFileTask extends AsyncTask<Void, Void, Boolean> {

	private static final String TAG = "UploadFileTask";

	private final Context context;
	private final FileInfo fileInfo;

	public UploadFileTask(Context context, FileInfo fileInfo) {
		this.context = context;
		this.fileInfo = fileInfo;
	}

	@Override
	protected Boolean doInBackground(Void... voids) {
		// && short-circuits: when no computer is reachable, no upload is tried and the result is
		// false.
		return ConnectionUtils.isConnected(context) && FileUtils.uploadFile(fileInfo);
	}

	@Override
	protected void onPostExecute(Boolean aBoolean) {
		super.onPostExecute(aBoolean);
		if (aBoolean) {
			DatabaseHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
			RuntimeExceptionDao<FileInfo, Integer> dao = databaseHelper.getFileInfoDao();
			// backup holds the upload time as epoch milliseconds.
			fileInfo.backup = System.currentTimeMillis();
			dao.update(fileInfo);
			// Releases the helper taken by getHelper above so the two calls stay paired.
			OpenHelperManager.releaseHelper();
			EventBus.getDefault().post(new FileAddEvent());
		}
	}
}
