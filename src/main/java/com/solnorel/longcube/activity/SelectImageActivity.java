/*
 * Shows the device's gallery images in a grid behind a camera cell and lets the user pick up to
 * nine images in total, within a 50 MiB combined size budget. listImage reads the media cursor and
 * the caller's extras into parallel arrays, and ImageAdapter renders those arrays. Taps on a cell
 * go through selectImage, which updates the shared selection flags, the count, the byte total and
 * the Done button. Done returns the picked paths and the byte total; back, or a finished camera
 * shot, returns the prepare list instead.
 */
package com.solnorel.longcube.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.solnorel.longcube.R;
import com.solnorel.longcube.util.CameraUtils;
import com.solnorel.longcube.util.MediaStoreUtils;

import java.util.ArrayList;
import java.util.List;

public class SelectImageActivity extends BaseActivity {
	/**
	 * Gallery images in cursor order; entry i here matches grid position i + 1 because position 0
	 * is the camera cell.
	 */
	private final List<ImageItem> mImageItems = new ArrayList<ImageItem>();

	public static final String INTENT_EXTRA_PREPARE_URL = "prepareUrl";
	public static final String INTENT_EXTRA_SELECTED_IMAGE = "selectedImage";
	private static final int REQUEST_TAKE_PHOTO = 0;
	private GridView gridView;
	private int imageThumbSize;
	private Button btn_done;
	/**
	 * Grid contents by position: slot 0 holds the "Camera" marker and slots 1..n hold image paths,
	 * so its length is the adapter's count.
	 */
	private String[] arrPath;
	private int selectedCount = 0;
	private int totalselectedCount = 0;// 本次还可选择的图片上限
	/**
	 * Selection flag per grid position, sized like arrPath; slot 0 is never set.
	 */
	private boolean[] thumbnailsselection;
	/**
	 * Starts as the caller's list when one is given, and Done hands it back with this screen's
	 * additions and removals applied.
	 */
	private List<String> selectedImageUrl;
	/**
	 * Returned on back and after a camera shot; a newly taken photo's path is appended to it.
	 */
	private List<String> prepareImageUrl;
	private String photoPath;

	/**
	 * 50 * 1024 * 1024 = 52,428,800 bytes, the cap on the summed sizes of picked images.
	 */
	private static final int MAX_BYTES_LIMITED = 50 * 1024 * 1024;
	public static final String INTENT_EXTRA_IMAGE_URL = "imageUrl";
	public static final String INTENT_EXTRA_CURRENT_BYTES = "current_bytes";
	/**
	 * Running byte total of picks, seeded from the caller's extra so that earlier picks count
	 * toward the cap.
	 */
	private int mCurrentBytes = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_image_activity);
		if (savedInstanceState != null) {
			// photoPath must survive recreation while the camera app is in front, since
			// onActivityResult registers that file.
			photoPath = savedInstanceState.getString("photo_path");
		}
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle("Photos");
		toolbar.setNavigationIcon(R.drawable.ic_action_arrow_left);
		setSupportActionBar(toolbar);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// Must run before the adapter is set, because getCount reads arrPath.
		listImage();

		gridView = (GridView) findViewById(R.id.PhoneImageGrid);
		gridView.setAdapter(new ImageAdapter(this));

		btn_done = (Button) findViewById(R.id.button_done);
		btn_done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				// The cast holds because selectedImageUrl is either created as an ArrayList or
				// taken from getStringArrayListExtra.
				intent.putStringArrayListExtra(INTENT_EXTRA_SELECTED_IMAGE, (ArrayList<String>) selectedImageUrl);
				intent.putExtra(INTENT_EXTRA_CURRENT_BYTES, mCurrentBytes);
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		// Fallback thumbnail edge; on Jelly Bean and later, getView overwrites it with the grid's
		// column width.
		imageThumbSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("photo_path", photoPath);
	}

	// Free Glide's memory cache under memory pressure.
	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		Glide.get(this).trimMemory(level);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// Unlike onTrimMemory, this drops Glide's whole memory cache.
		Glide.get(this).clearMemory();
	}

	private void listImage() {
		mImageItems.clear();

		Cursor imagecursor = MediaStoreUtils.getImageCursor(this);
		// One extra slot for the camera cell at position 0.
		int count = imagecursor.getCount() + 1;

		arrPath = new String[count];
		thumbnailsselection = new boolean[count];
		selectedImageUrl = new ArrayList<String>();
		prepareImageUrl = new ArrayList<String>();

		if (getIntent().getStringArrayListExtra(INTENT_EXTRA_IMAGE_URL) != null) {
			selectedImageUrl = getIntent().getStringArrayListExtra(INTENT_EXTRA_IMAGE_URL);
		}
		if (getIntent().getStringArrayListExtra(INTENT_EXTRA_PREPARE_URL) != null) {
			prepareImageUrl = getIntent().getStringArrayListExtra(INTENT_EXTRA_PREPARE_URL);
		}
		mCurrentBytes = getIntent().getIntExtra(INTENT_EXTRA_CURRENT_BYTES, 0);

		// Slots left under the nine-image cap, later raised by the passed-in images found in the
		// gallery. Example: 3 passed in, 2 of them found, gives 9 - 3 + 2 = 8 with selectedCount
		// 2, so 6 more picks are allowed.
		totalselectedCount = 9 - selectedImageUrl.size();

		arrPath[0] = "Camera";

		// Cursor row i fills grid position i + 1.
		for (int i = 0; i < count - 1; i++) {
			imagecursor.moveToPosition(i);
			ImageItem imageItem = new ImageItem(imagecursor);
			mImageItems.add(imageItem);
			arrPath[i + 1] = imageItem.mPath;
			// An image passed in shows as picked here, so a tap takes it out rather than adding it
			// a second time; it counts toward this screen's picks.
			if (selectedImageUrl.contains(imageItem.mPath)) {
				thumbnailsselection[i + 1] = true;
				selectedCount++;
			}
		}
		totalselectedCount += selectedCount;
		// Closed here because every row has already been copied into mImageItems and arrPath.
		imagecursor.close();
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		// Returns the prepare list rather than selectedImageUrl, so picks made on this screen are
		// not returned this way.
		intent.putStringArrayListExtra(INTENT_EXTRA_SELECTED_IMAGE, (ArrayList<String>) prepareImageUrl);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_TAKE_PHOTO:
				if (resultCode == RESULT_OK) {
					// Registers the new photo with the media store, adds it to the prepare list,
					// and leaves through onBackPressed so that list becomes the result.
					MediaStoreUtils.addToMedia(this, photoPath);
					prepareImageUrl.add(photoPath);
					onBackPressed();
				}
				break;
		}
	}

	/**
	 * Caches a grid cell's child views on the cell via setTag, so recycled cells skip
	 * findViewById.
	 */
	class ViewHolder {
		CheckBox checkbox;
		ImageView imageview;
	}

	public class ImageAdapter extends BaseAdapter {
		private final Context context;
		private final LayoutInflater layoutInflater;

		public ImageAdapter(Context context) {
			this.context = context;
			layoutInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Camera cell plus one cell per gallery image.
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
				convertView = layoutInflater.inflate(R.layout.select_image_item, parent, false);
				holder.imageview = (ImageView) convertView.findViewById(R.id.thumbImage);
				// The column width is read only on Jelly Bean and later; older versions keep the
				// dimension loaded in onCreate.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					imageThumbSize = gridView.getColumnWidth();
				}
				ViewGroup.LayoutParams layoutParams = holder.imageview.getLayoutParams();
				layoutParams.width = imageThumbSize;
				layoutParams.height = imageThumbSize;
				holder.checkbox = (CheckBox) convertView.findViewById(R.id.itemCheckBox);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Hiding the checkbox on position 0 is also how selectImage recognizes the camera
			// cell.
			holder.checkbox.setVisibility(position == 0 ? View.GONE : View.VISIBLE);

			// Listeners are replaced on every bind because a recycled cell may now show a
			// different position.
			holder.imageview.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectImage(holder, position);
				}
			});

			holder.checkbox.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					selectImage(holder, position);
				}
			});

			// Half alpha marks a picked image; reading thumbnailsselection here keeps recycled
			// cells showing the right state.
			holder.imageview.setAlpha(thumbnailsselection[position] ? 0.5f : 1f);
			holder.checkbox.setClickable(selectedImageUrl.size() <= 9);// 这里也注意到了选择图片上限；

			holder.checkbox.setChecked(thumbnailsselection[position]);
			if (position == 0) {
				Glide.with(context).load(R.drawable.ic_camera_alt_grey600_48dp).centerCrop().into(holder.imageview);
			} else {
				Glide.with(context).load(path).centerCrop().placeholder(new ColorDrawable(Color.GRAY)).crossFade().into(holder.imageview);
			}
			return convertView;
		}
	}

	/**
	 * Hides Done when nothing is picked and shows it for 1 to 9 picks; at 10 or more the
	 * visibility is left unchanged.
	 */
	private void isShowDoneButton(CheckBox checkbox) {
		if (selectedCount <= 0) {
			btn_done.setVisibility(View.GONE);
		} else if (selectedCount < 10) {
			btn_done.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Handles a tap on a cell. The camera cell starts a capture; any other cell toggles its image,
	 * subject to the count cap and the byte cap. Each toggle keeps selectedImageUrl,
	 * selectedCount, thumbnailsselection, mCurrentBytes and the Done label in step.
	 */
	private void selectImage(final ViewHolder holder, final int position) {
		if (holder.checkbox.getVisibility() == View.GONE) {
			photoPath = CameraUtils.takePhoto(SelectImageActivity.this, REQUEST_TAKE_PHOTO);
		} else if (!thumbnailsselection[position] && selectedCount == totalselectedCount) {
			Toast.makeText(getApplicationContext(), String.format(getString(R.string.select_photo_limit), totalselectedCount), Toast.LENGTH_LONG).show();
			// Undoes the check that the checkbox applied by itself when clicked.
			holder.checkbox.setChecked(false);
		} else {
			// The index is position - 1 because mImageItems has no camera entry.
			ImageItem imageItem = mImageItems.get(position - 1);
			if (thumbnailsselection[position]) {// 如果选中去掉
				holder.checkbox.setChecked(false);
				holder.imageview.setAlpha(1f);
				selectedImageUrl.remove(arrPath[position]);
				selectedCount--;
				thumbnailsselection[position] = false;

				isShowDoneButton(holder.checkbox);

				btn_done.setText(String.format(getString(R.string.selected_photo), selectedCount, totalselectedCount));
				mCurrentBytes -= imageItem.mSize;
			} else {//选中超出50M 提示
				// Example: with 50,000,000 bytes already picked, a 3,000,000-byte image would make
				// 53,000,000, which exceeds 52,428,800, so it is refused.
				if (mCurrentBytes + imageItem.mSize > MAX_BYTES_LIMITED) {
					Toast.makeText(getApplicationContext(), R.string.file_size_exceed_max_limit, Toast.LENGTH_LONG).show();
					holder.checkbox.setChecked(false);
				} else {
					//默认处理
					holder.checkbox.setChecked(true);
					holder.imageview.setAlpha(0.5f);
					selectedImageUrl.add(arrPath[position]);
					selectedCount++;
					thumbnailsselection[position] = true;

					isShowDoneButton(holder.checkbox);
					mCurrentBytes += imageItem.mSize;
					btn_done.setText(String.format(getString(R.string.selected_photo), selectedCount, totalselectedCount));
				}
			}
		}
	}

	/**
	 * Path and byte size of one media-store row, read from the cursor's current position.
	 */
	class ImageItem {
		final String mPath;//图片路径
		final int mSize; //文件大小

		public ImageItem(Cursor imagecursor) {
			int dataColumnIndex = imagecursor.getColumnIndex(MediaStore.Images.Media.DATA); 
			int sizeColumnIndex = imagecursor.getColumnIndex(MediaStore.Images.Media.SIZE);
			mPath = imagecursor.getString(dataColumnIndex);
			mSize = imagecursor.getInt(sizeColumnIndex);

		}

		@Override
		public String toString() {
			return getClass() + "@[path:" + mPath + " size:" + mSize + "]";
		}
	}
}
