package com.solnorel.longcube.util;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.util.Log;

import com.solnorel.longcube.BaseConstants;
import com.solnorel.longcube.DatabaseHelper;
import com.solnorel.longcube.R;
import com.solnorel.longcube.model.DateHeader;
import com.solnorel.longcube.model.HeaderFile;
import com.solnorel.longcube.model.ormlite.FileInfo;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.sql.SQLException;
import java.util.List;

/**
 * Loads all files newest first, plus per-day header counts after one summary header.
 */
public class FileListLoader extends AsyncTaskLoader<HeaderFile> {

	private static final String TAG = "FileListLoader";
	final Context context;
	final RuntimeExceptionDao<FileInfo, Integer> dao;

	HeaderFile headerFile;

	public FileListLoader(Context context) {
		super(context);
		this.context = context;

		DatabaseHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
		this.dao = databaseHelper.getFileInfoDao();
	}

	/**
	 * Handles a request to start the Loader.
	 */
	@Override
	protected void onStartLoading() {
		// A cached result is delivered at once. A reload happens only if content changed or
		// nothing is cached.
		if (headerFile != null) {
			deliverResult(headerFile);
		}
		if (takeContentChanged() || headerFile == null) {
			forceLoad();
		}
	}

	/**
	 * This is where the bulk of our work is done. This function is called in a background thread and should generate a new set of data to be
	 * published by the loader.
	 */
	@Override
	public HeaderFile loadInBackground() {
		try {
			List<FileInfo> data = dao.queryBuilder().orderBy("dateModified", false).query();
			// dateModified is in epoch millis, so it is divided by 1000 for 'unixepoch'. For
			// example, 86400000 gives '1970-01-02' in UTC before the localtime shift. Rows are
			// grouped per local day, newest first.
			String query = "select date(dateModified / 1000, 'unixepoch', 'localtime') as header, count(*) as count from fileinfo group by header order by header desc";
			GenericRawResults<DateHeader> rowIDs = dao.queryRaw(query,
					new RawRowMapper<DateHeader>() {
						@Override
						public DateHeader mapRow(String[] columnNames, String[] resultColumns) throws SQLException {
							// resultColumns follow the select order: header, then count.
							return new DateHeader(resultColumns[0], Integer.parseInt(resultColumns[1]));
						}
					});
			List<DateHeader> headers = rowIDs.getResults();
			// type 1 is photo, type 2 is video
			int photoCount = (int)dao.queryBuilder().where().eq("type", BaseConstants.Image).countOf();
			int videoCount = (int)dao.queryBuilder().where().eq("type", BaseConstants.Video).countOf();
			// The summary header carries count 0, and its text is built from the photo and video
			// totals.
			headers.add(0, new DateHeader(
					String.format(
							context.getString(R.string.photo_and_video),
							context.getResources().getQuantityString(R.plurals.numberOfPhotos, photoCount, photoCount),
							context.getResources().getQuantityString(R.plurals.numberOfVideos, videoCount, videoCount)
					),
					0));
			return new HeaderFile(headers, data);
		}
		catch (SQLException e) {
			Log.e(TAG, e.getMessage(), e);
		}
		// On an SQL failure null is returned and cached, so the next onStartLoading loads again.
		return null;
	}

	/**
	 * Called when there is new data to deliver to the client. The super class will take care of delivering it; the implementation here just
	 * adds a little more logic.
	 */
	@Override
	public void deliverResult(HeaderFile data) {
		// The result is cached even while stopped, so the next start can deliver it without a
		// reload.
		headerFile = data;

		if (isStarted()) {
			// If the Loader is in a started state, deliver the results to the client. The superclass method does this for us.
			super.deliverResult(data);
		}
	}
}
