/*
 * Shows the gallery in a grid behind a camera cell for picking one image, which is handed to
 * ModifyImageActivity along with the upload flags from the starting intent. Tapping a gallery cell
 * opens that path in ModifyImageActivity. Tapping the camera cell starts a capture through
 * CameraUtils; once the capture returns OK, the photo is registered with the media store and
 * opened the same way. When ModifyImageActivity returns OK, its result is passed straight back and
 * this screen finishes; on cancel, the grid is reloaded.
 */
package com.solnorel.longcube.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.solnorel.longcube.R;
import com.solnorel.longcube.util.CameraUtils;
import com.solnorel.longcube.util.MediaStoreUtils;

public class SelectSingleImageActivity extends BaseActivity {
	public static final String EXTRA_UPLOAD = "EXTRA_UPLOAD";
	public static final String EXTRA_UPLOAD_MYPORTRAIT = "extra_upload_myportrait";
	private static final int REQUEST_IMAGE = 1;
	private static final int REQUEST_TAKE_PHOTO = 0;
	private static final int REQUEST_USER_PORTRAIT = 2;
	private GridView imagegrid;
	private ImageAdapter imageAdapter;

	private String[] arrPath;
	private boolean[] thumbnailsselection;
	private String selectedImageUrl;
	/**
	 * Grid size: the gallery rows plus the camera cell at position 0.
	 */
	private int count;
	private String photoPath;

	/**
	 * Read from the starting intent and forwarded to ModifyImageActivity on every launch.
	 */
	private boolean upload;
	private boolean uploadMyPortrait;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_image_activity);

		upload = getIntent().getBooleanExtra(EXTRA_UPLOAD, false);
		uploadMyPortrait = getIntent().getBooleanExtra(EXTRA_UPLOAD_MYPORTRAIT, false);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.select_photo);
		toolbar.setNavigationIcon(R.drawable.ic_action_arrow_left);
		setSupportActionBar(toolbar);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		listImage();
		imagegrid = (GridView) findViewById(R.id.PhoneImageGrid);
		imageAdapter = new ImageAdapter(this);
		imagegrid.setAdapter(imageAdapter);

	}

	private void listImage() {
		Cursor imagecursor = MediaStoreUtils.getImageCursor(this);
		count = imagecursor.getCount() + 1;

		arrPath = new String[count];
		thumbnailsselection = new boolean[count];

		// Slot 0 holds an android.resource URI string for the camera drawable, so Glide loads it
		// through the same path-based call as the gallery images.
		Uri path = Uri.parse("android.resource://com.solnorel.longcube/" + R.drawable.ic_camera_gray_48dp);
		arrPath[0] = path.toString();

		// Cursor row i fills grid position i + 1.
		for (int i = 0; i < count - 1; i++) {
			imagecursor.moveToPosition(i);
			arrPath[i + 1] = imagecursor.getString(imagecursor.getColumnIndex(MediaStore.Images.Media.DATA));
		}
		imagecursor.close();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_TAKE_PHOTO:
			if (resultCode == RESULT_OK) {
				MediaStoreUtils.addToMedia(this, photoPath);
				Intent i = new Intent(this, ModifyImageActivity.class);
				i.putExtra("extra_path", photoPath);
				i.putExtra("extra_upload", upload);
				i.putExtra(EXTRA_UPLOAD_MYPORTRAIT, uploadMyPortrait);
				// Uses REQUEST_IMAGE, so the edited result arrives in the same branch as a gallery
				// pick.
				startActivityForResult(i, REQUEST_IMAGE);
			}
			break;
		case REQUEST_IMAGE:
			if (resultCode == RESULT_OK) {
				// Forwards ModifyImageActivity's data intent unchanged as this screen's result.
				setResult(RESULT_OK, data);
				finish();
			} else if (resultCode == RESULT_CANCELED) {
				// Re-queries the gallery so that rows added meanwhile, such as a photo just
				// registered, show up before the adapter refreshes.
				listImage();
				imageAdapter.notifyDataSetChanged();
			}
			break;
		}
	}

	class ViewHolder {
		TextView textView;
		ImageView imageview;
		int id;
	}

	public class ImageAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater layoutInflater;
		private int type = 0;

		public ImageAdapter(Context context) {
			this.context = context;
			layoutInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return arrPath.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final String path = arrPath[position];

			final ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = layoutInflater.inflate(R.layout.select_single_image_item, parent, false);
				holder.imageview = (ImageView) convertView.findViewById(R.id.thumbImage);
				holder.textView = (TextView) convertView.findViewById(R.id.textView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The hidden text view on position 0 is what the click handler tests to tell the
			// camera cell apart.
			holder.textView.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
			// Replaced on each bind because a recycled cell may show another position; path is
			// captured per bind.
			holder.imageview.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (holder.textView.getVisibility() == View.GONE) {
						photoPath = CameraUtils.takePhoto(SelectSingleImageActivity.this, REQUEST_TAKE_PHOTO);
					} else {
						Intent intent = new Intent(SelectSingleImageActivity.this, ModifyImageActivity.class);
						intent.putExtra("extra_path", path);
						intent.putExtra("extra_upload", upload);
						intent.putExtra(EXTRA_UPLOAD_MYPORTRAIT, uploadMyPortrait);
						startActivityForResult(intent, REQUEST_IMAGE);
					}
				}
			});
			// Falls back to the logo drawable when a path fails to load.
			Glide.with(context).load(path).centerCrop().placeholder(new ColorDrawable(Color.GRAY)).error(R.drawable.logo).crossFade().into(holder.imageview);
			return convertView;
		}
	}
}
