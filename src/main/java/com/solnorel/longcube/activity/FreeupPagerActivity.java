/*
 * Shows a swipeable full-screen pager of media files that FileListLoader provides, starting at the
 * page passed in EXTRA_POSITION. onCreate starts loader 0 and builds the pager, and onLoadFinished
 * replaces the files list, attaches ImageAdapter and jumps to the start page. ImageAdapter
 * inflates one page per file: images load through Glide into a zoomable PhotoView, while any other
 * type gets a MediaStore thumbnail or one made from the file. Video pages also show an overlay
 * that opens VideoActivity. The toolbar title reads "current/total" and is refreshed whenever
 * swiping settles.
 */
package com.solnorel.longcube.activity;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.solnorel.longcube.BaseConstants;
import com.solnorel.longcube.R;
import com.solnorel.longcube.model.HeaderFile;
import com.solnorel.longcube.model.ormlite.FileInfo;
import com.solnorel.longcube.util.FileListLoader;

import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoView;

public class FreeupPagerActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<HeaderFile> {
    /**
     * Zero-based start page from the intent, applied only once the loader delivers data.
     */
    private int currentItem;

    /**
     * Starts empty so getCount returns 0 before any data arrives; onLoadFinished replaces it as a
     * whole.
     */
    private List<FileInfo> files = new ArrayList<>();
    /**
     * 根據所傳位置顯示對應媒體內容
     */
    public static final String EXTRA_POSITION = "extra_position";

    private ViewPager mPager;

    private static final String TAG = "FreeupPagerActivity";

    private ImageAdapter mAdapter;

    private Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pager);
        // LoaderManager delivers results to onLoadFinished after onCreate returns, by which time
        // mPager and mToolbar are assigned.
        getLoaderManager().initLoader(0, null, this);
        mPager = (ViewPager) findViewById(R.id.viewPager);
        mAdapter = new ImageAdapter(this);

        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                switch (state) {
                    case ViewPager.SCROLL_STATE_IDLE:
                        // The title is one-based; for example, settling on index 1 with five files
                        // shows "2/5".
                        mToolbar.setTitle(String.valueOf(mPager.getCurrentItem() + 1) + "/" + files.size());
                        // 目前沒頁面在滑動
                        break;
                }
            }
        });

        currentItem = getIntent().getIntExtra(EXTRA_POSITION, 0);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setNavigationIcon(R.drawable.ic_up);
        setSupportActionBar(mToolbar);

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public Loader<HeaderFile> onCreateLoader(int id, Bundle args) {
        // The id is not checked; 0 is the only loader this activity starts.
        return new FileListLoader(this);
    }

    @Override
    public void onLoadFinished(Loader<HeaderFile> loader, HeaderFile data) {
        // A null result leaves the pager with no adapter, so no page is shown.
        if (data != null) {
            files = data.files;

            // The adapter is attached only once data exists, so it is never asked for pages from
            // the empty initial list.
            mPager.setAdapter(mAdapter);
            // 注意：ViewPager的setCurrentItem()呼叫時，若與設定上的相同時不會重新刷新ViewPager, 所以要補上下面
            mPager.setCurrentItem(currentItem);
            mAdapter.notifyDataSetChanged();
            // The title uses the start position directly; for example currentItem 0 with three
            // files shows "1/3".
            mToolbar.setTitle(String.valueOf(currentItem + 1) + "/" + files.size());
        }
    }

    @Override
    public void onLoaderReset(Loader<HeaderFile> loader) {

    }

    /**
     * Each page is a plain view inflated for its position, added in instantiateItem and removed in
     * destroyItem with no reuse.
     */
    public class ImageAdapter extends PagerAdapter {
        final Context context;

        public ImageAdapter(Context context) {
            this.context = context;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = getLayoutInflater().inflate(R.layout.item_pager_image, container, false);
            {
                final FileInfo fileInfo = files.get(position);
                PhotoView imageView = (PhotoView) view.findViewById(R.id.image_view);
                ImageView video = (ImageView) view.findViewById(R.id.video);
                final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

                // type 2: video
                if (fileInfo.type == BaseConstants.Video) {
                    video.setVisibility(View.VISIBLE);
                    video.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(context, VideoActivity.class);
                            intent.putExtra("extra_video", fileInfo.path);
                            startActivity(intent);
                        }
                    });
                } else {
                    video.setVisibility(View.GONE);
                    video.setOnClickListener(null);
                }

                // type 1: image
                if (fileInfo.type == BaseConstants.Image) {
                    // Loads the image from its path with the source data cached on disk and fitted
                    // inside the view.
                    Glide.with(context)
                            .load(fileInfo.path)
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                            .fitCenter()
                            .error(R.drawable.image_error)
                            .into(new GlideDrawableImageViewTarget(imageView) {
                                @Override
                                public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> animation) {
                                    super.onResourceReady(resource, animation);
                                    // The spinner is hidden on both success and failure, so a
                                    // failed page shows the error image with no spinner.
                                    progressBar.setVisibility(View.GONE);
                                    Log.v("finish time = ", "true");
                                }

                                @Override
                                public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                    super.onLoadFailed(e, errorDrawable);
                                    progressBar.setVisibility(View.GONE);
                                    Log.d("---", "", e);
                                }
                            });
                } else {
                    // Non-image pages have no async load, so the spinner goes at once; the
                    // MediaStore thumbnail is looked up by baseID, and if none is found one is
                    // built from the file path.
                    progressBar.setVisibility(View.GONE);
                    Bitmap thumbnail = MediaStore.Video.Thumbnails.getThumbnail(
                            context.getContentResolver(), fileInfo.baseID, MediaStore.Images.Thumbnails.MINI_KIND, null);
                    if (thumbnail == null) {
                        thumbnail = ThumbnailUtils.createVideoThumbnail(
                                fileInfo.path, MediaStore.Images.Thumbnails.MINI_KIND);
                    }
                    // If both thumbnail sources return null, the page is left blank.
                    imageView.setImageBitmap(thumbnail);
                }
            }

            container.addView(view);
            // Tags the page as "android:switcher:<container id>:<position>"; for example a
            // container id of 7 and position 2 gives "android:switcher:7:2".
            view.setTag(makeFragmentName(container.getId(), position));
            return view;
        }


        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return files.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // The object returned by instantiateItem is the page view itself, so a plain equality
            // check matches them.
            return view.equals(o);
        }

        @Override
        public Parcelable saveState() {
            return null; // 釋放此頁面時，不要儲存狀態
        }

        private String makeFragmentName(int viewId, long id) {
            return "android:switcher:" + viewId + ":" + id;
        }
    }


}
