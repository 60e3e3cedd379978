/*
 * Opens a camera app for a full-size photo written to a new file from FileUtils.createImageFile.
 * It returns that file's absolute path so the caller can find the photo when the result for
 * requestCode arrives. It returns null when no camera app resolves or the file can't be created.
 */
package com.solnorel.longcube.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class CameraUtils {
	private static final String TAG = "CameraUtils";

	public static String takePhoto(Context context, int requestCode) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if (intent.resolveActivity(context.getPackageManager()) != null) {
			File photoFile = null;
			try {
				photoFile = FileUtils.createImageFile();
			}
			catch (IOException e) {
				Log.e(TAG, e.getMessage(), e);
			}
			if (photoFile != null) {
				String photoPath = photoFile.getAbsolutePath();
				// context must be an Activity, because it is cast for startActivityForResult; any
				// other Context type throws ClassCastException.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
				((Activity)context).startActivityForResult(intent, requestCode);
				return photoPath;
			}
		}
		return null;
	}
}
