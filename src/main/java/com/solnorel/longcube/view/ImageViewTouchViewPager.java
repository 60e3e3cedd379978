/*
 * A ViewPager for zoomable photo pages that lets a zoomed image pan before the pager swipes, and
 * resets a page's zoom after the user leaves it. canScroll treats a PhotoView as scrollable while
 * its displayed image overhangs the view on both sides, so the drag stays in the photo. When
 * scrolling settles on a new page, the listener finds the previous page through the fragment tag
 * format FragmentPagerAdapter uses. If that fails, it looks for a view with the same tag, then
 * sets the image view's scale back to 1.
 */
package com.solnorel.longcube.view;

import android.content.Context;
import android.graphics.RectF;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.solnorel.longcube.R;

import uk.co.senab.photoview.PhotoView;

/**
 * 一个能够滑动放大的ViewPager
 */
public class ImageViewTouchViewPager extends ViewPager {

	public static final String TAG = "ImageViewTouchViewPager";

	private FragmentManager mFm;
	private int mPreviousPosition;

	public ImageViewTouchViewPager(Context context) {
		super(context);
		init();
	}

	public ImageViewTouchViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	@Override
	protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
		if (v instanceof PhotoView) {
			PhotoView photoView = (PhotoView) v;
			RectF rect = photoView.getDisplayRect();
			// This condition means the image is zoomed wider than the view. For example, with the
			// view at 0..1080, a rect of -200..1300 passes, while an image fitted inside the view
			// does not.
			if (rect.left - v.getLeft() < 0 && rect.right - v.getRight() > 0) {
				return true;
			}
		}

		return super.canScroll(v, checkV, dx, x, y);
	}

	private void init() {
		// Records the starting page so that the first settled swipe knows which page to reset.
		mPreviousPosition = getCurrentItem();
		try {
			// Getting a fragment manager needs an AppCompatActivity context; otherwise mFm stays
			// null and only the view-tag lookup is used.
			AppCompatActivity activity = (AppCompatActivity) getContext();
			mFm = activity.getSupportFragmentManager();
		} catch (ClassCastException e) {
			Log.e(TAG, "can get the fm with this", e);
		}

		addOnPageChangeListener(new SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// The listener acts only when scrolling has fully stopped on a different page. It
				// then advances mPreviousPosition even if no view was found, so each departure
				// from a page is handled once.
				if (state == SCROLL_STATE_IDLE) {
					if (mPreviousPosition != getCurrentItem()) {
						View v = null;
						if (mFm != null) {
							Fragment f = mFm.findFragmentByTag(getTag(getId(), mPreviousPosition));
							// A page beyond the offscreen limit keeps its fragment but not its view.
							if (f != null && f.getView() != null)
								v = f.getView().findViewById(R.id.image_view);
						}
						if (v == null) {
							v = findViewWithTag(getTag(getId(), mPreviousPosition));
							if (v != null) {
								v = v.findViewById(R.id.image_view);
							}
						}

						if (v == null) {
							Log.e(TAG, "v== null");
						} else if (! (v instanceof PhotoView)) {
							Log.e(TAG, "! v instanceof PhotoView");
						} else {
							((PhotoView) v).setScale(1f);
						}

						mPreviousPosition = getCurrentItem();
					}
				}
			}
		});
	}

	/**
	 * Joins the pager id and the position into a tag; for example, id 42 and position 3 give
	 * android:switcher:42:3.
	 */
	private String getTag(int id, int previousPosition) {
		return "android:switcher:" + id + ":" + previousPosition;
	}
}
