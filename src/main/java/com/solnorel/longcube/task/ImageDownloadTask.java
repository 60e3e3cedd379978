/*
 * Downloads the image at the first URL parameter through Glide and copies it into
 * LongCube/Download on external storage. The copy is named from the file's MD5 plus an extension
 * taken from its MIME type. It is then registered with the media store, and a toast shows its
 * path. If doInBackground catches a failure it returns null, and onPostExecute then does nothing.
 */
package com.solnorel.longcube.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.solnorel.longcube.R;
import com.solnorel.longcube.util.FileUtils;
import com.solnorel.longcube.util.LogUtils;
import com.solnorel.longcube.util.MediaStoreUtils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutionException;

public class ImageDownloadTask extends AsyncTask<String, Void, File> {

	private final static String TAG = "ImageDownloadTask";

	private final Context mContext;

	public ImageDownloadTask(Context context) {
		mContext = context;
	}

	@Override
	protected File doInBackground(String... params) {
		final FutureTarget<File> future = Glide.with(mContext).load(params[0]).downloadOnly(0, 0);
		File dest = null;
		try {
			// get() blocks this background thread until Glide has fetched the file, which is why
			// this work can't move to onPostExecute.
			File source = future.get();
			FileUtils.getMimeTypeOfFile(source.getPath());
			String imageFileName = FileUtils.fileToMD5(source.getPath());

			File downloadDirectory = new File(Environment.getExternalStorageDirectory(), "LongCube/Download");
			// mkdirs returns false both when the directory already exists and when creation fails,
			// so only a first successful creation is logged.
			if (downloadDirectory.mkdirs()) {
				LogUtils.LOGD(TAG, "LongCube/Download Directory create");
			}

			String mimeType = FileUtils.getMimeTypeOfFile(source.getPath());
			String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
			// Identical content gives an identical MD5 name, so saving the same image twice writes
			// to the same path.
			dest = new File(downloadDirectory.getPath() + "/" + imageFileName + "." + ext);
			FileUtils.copy(source, dest);
		} catch (InterruptedException | ExecutionException | IOException e) {
			e.printStackTrace();
			// dest is reset because it may already hold a path when the copy fails, and a null
			// return is what tells onPostExecute to skip the media scan and toast.
			dest = null;
		}
		return dest;
	}

	@Override
	protected void onPostExecute(File file) {
		if (file == null) {
			return;
		}
		MediaStoreUtils.addToMedia(mContext, file.getPath());
		Toast.makeText(mContext, mContext.getResources().getString(R.string.save_image_to, file.getPath()), Toast.LENGTH_SHORT).show();
	}
}
