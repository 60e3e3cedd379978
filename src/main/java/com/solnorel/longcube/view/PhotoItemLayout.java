/*
 * A grid cell for a photo collection. It inflates its internal layout into itself and exposes the
 * image, overlay and badge views. Checking the cell also checks its checkbox and background
 * overlay, so their checked states match the cell. setImageSize gives the image and the background
 * the same square size.
 */
package com.solnorel.longcube.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnorel.longcube.R;

/**
 * 照片集中的图片元素
 */
public class PhotoItemLayout extends CheckableFrameLayout {
	public final ImageView imageView;
	private final CheckableImageView checkbox;
    public final CheckableImageView background;
	public final ImageView video;
	public final TextView gif;
	public final ImageView backup;

	public PhotoItemLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater.from(context).inflate(
				R.layout.item_grid_image_internal, this);
		imageView = (ImageView) findViewById(R.id.image);
		checkbox = (CheckableImageView) findViewById(R.id.checkbox);
        background = (CheckableImageView) findViewById(R.id.background);
		video = (ImageView) findViewById(R.id.video);
		gif = (TextView) findViewById(R.id.gif);
		backup = (ImageView) findViewById(R.id.backup);

	}

	@Override
	public void setChecked(boolean b) {
		super.setChecked(b);
		// The checkbox and the background copy the cell's checked state on every call, so a
		// selection drawn by either always matches the cell.
		checkbox.setChecked(b);
        background.setChecked(b);
	}

	public void setImageSize(int size) {
		ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
		layoutParams.height = size;
		layoutParams.width = size;
		imageView.setLayoutParams(layoutParams);
        // The same LayoutParams object is applied to both views. For example, a size of 200 makes
        // the image and the background each 200 by 200 pixels.
        background.setLayoutParams(layoutParams);
	}

	/**
	 * Hides the selection and badge views but leaves the image and the video icon as they are.
	 */
	public void hideForPhoto() {
		checkbox.setVisibility(View.GONE);
        background.setVisibility(View.GONE);
		gif.setVisibility(View.GONE);
		backup.setVisibility(View.GONE);
	}

	/**
	 * This is the only way outside the class to reach the private checkbox view.
	 */
	public View getCheckbox() {
		return checkbox;
	}
}
