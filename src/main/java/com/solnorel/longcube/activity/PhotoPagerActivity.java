/*
 * Shows the file list held by FileHolder as a swipeable full-screen pager: images can be zoomed,
 * and video pages show a thumbnail with a play button. onCreate takes the shared FileResponse and
 * the starting position from the intent. The adapter builds each page from getUrl, which prefers a
 * local path recorded in the database for the same md5 over a server download URL. When the last
 * loaded item is instantiated and the server has more pages, a single FileListAsyncTask fetches
 * the next page, updates the shared counters and headers, and appends the files on the UI thread.
 * Back and Up both return the current position as the activity result.
 */
package com.solnorel.longcube.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.solnorel.longcube.BaseConstants;
import com.solnorel.longcube.DatabaseHelper;
import com.solnorel.longcube.LongCubeApplication;
import com.solnorel.longcube.R;
import com.solnorel.longcube.model.DateHeader;
import com.solnorel.longcube.model.FileHolder;
import com.solnorel.longcube.model.FileListRequest;
import com.solnorel.longcube.model.FileResponse;
import com.solnorel.longcube.model.ormlite.FileInfo;
import com.solnorel.longcube.task.ImageDownloadTask;
import com.solnorel.longcube.util.AccountHttpPost;
import com.solnorel.longcube.util.ConnectionUtils;
import com.solnorel.longcube.util.DateTimeUtils;
import com.solnorel.longcube.util.HeaderUtils;
import com.solnorel.longcube.util.LogUtils;
import com.solnorel.longcube.util.LongCubeAccount;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import uk.co.senab.photoview.PhotoView;

@SuppressWarnings("deprecation")
public class PhotoPagerActivity extends BaseActivity {
    /**
     * Read in onCreate as the starting page (default 0) and written back by onBackPressed as the
     * page the user ended on.
     */
    public static final String EXTRA_POSITION = "extra_position";
    private static final String TAG = "PhotoPagerActivity";
    private LongCubeAccount longCubeAccount;
    /**
     * Shared list state read by the adapter, the title and the menu. FileListAsyncTask updates its
     * page counters, stores it back through FileHolder.setData and grows its files list.
     */
    private FileResponse fileResponse;
    private ImageAdapter imageAdapter;
    /**
     * Non-null only while a page fetch is running. loadImage checks it so that at most one fetch
     * runs, and onPostExecute clears it.
     */
    private FileListAsyncTask fileListAsyncTask;
    private TextView nameView, pageView;
    private ViewPager viewPager;
    /**
     * Used only by getUrl to look up a local copy by md5. Its helper is released in onDestroy.
     */
    private RuntimeExceptionDao<FileInfo, Integer> dao;

    @SuppressLint("InflateParams")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pager);

        longCubeAccount = LongCubeApplication.getAccount();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_up);
        // Inflated with no parent because the toolbar becomes its parent through addView, which is
        // why the lint warning is suppressed.
        RelativeLayout titleView =
                (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.pager_title, null);
        nameView = (TextView) titleView.findViewById(R.id.time);
        pageView = (TextView) titleView.findViewById(R.id.page);
        toolbar.addView(titleView);
        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Up hands the page and the loaded files back as Back does.
                onBackPressed();
            }
        });

        // The custom title view shows the date and page counter, so the default title is hidden.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        dao = OpenHelperManager.getHelper(this, DatabaseHelper.class).getFileInfoDao();

        fileResponse = FileHolder.getInstance().getData();

        imageAdapter = new ImageAdapter(this);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        viewPager.setAdapter(imageAdapter);
        // Only page selection matters here: it refreshes the title counter and the menu for the
        // new item.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                setActionBar(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // The position indexes fileResponse.files directly in setActionBar, so it must lie inside
        // the loaded list or get throws.
        int position = getIntent().getIntExtra(EXTRA_POSITION, 0);
        viewPager.setCurrentItem(position);
        // Called directly because moving to position 0 on a fresh pager is no page change, and the
        // title would otherwise stay empty.
        setActionBar(position);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_view_pager, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs after each invalidateOptionsMenu from setActionBar, so it re-checks the item now on
        // screen, including a database lookup through getUrl.
        int position = viewPager.getCurrentItem();
        FileInfo fileInfo = fileResponse.files.get(position);
        // Returning false hides the menu. Download is offered only for images whose URL is a
        // server URL; a local path does not start with "http", and videos never get it.
        return fileInfo.type == BaseConstants.Image && getUrl(position).startsWith("http");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.action_download:
                int position = viewPager.getCurrentItem();
                // The check in onPrepareOptionsMenu means this is a server image URL, not a
                // thumbnail or a local path.
                new ImageDownloadTask(this).execute(getUrl(position));
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Passes the system trim level on to Glide so its caches shrink along with the app.
        Glide.get(this).trimMemory(level);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Glide.get(this).clearMemory();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the getHelper in onCreate.
        OpenHelperManager.releaseHelper();
    }

    /**
     * A request made while a fetch is running is dropped, not queued. The adapter asks again the
     * next time the last item is instantiated.
     */
    private void loadImage(int pageNumber) {
        if (fileListAsyncTask == null) {
            fileListAsyncTask = new FileListAsyncTask(this);
            fileListAsyncTask.execute(pageNumber);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                // Uses the toolbar's support action bar, which can be null here, hence the check;
                // the key is consumed either way.
                ActionBar bar = getSupportActionBar();
                if (bar != null) {
                    if (bar.isShowing()) {
                        bar.hide();
                    } else {
                        bar.show();
                    }
                }
                result = true;
                break;
            default:
                result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        // The caller can use this position to scroll to the same item. Files fetched here were
        // already handed to FileHolder by the task.
        intent.putExtra(EXTRA_POSITION, viewPager.getCurrentItem());
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Shows the item's date and a one-based counter against the server's total_item rather than
     * the loaded count. For example, position 0 with total_item 57 reads "1/57".
     * invalidateOptionsMenu then makes onPrepareOptionsMenu re-check the download action for this
     * item.
     */
    private void setActionBar(int position) {
        FileInfo fileInfo = fileResponse.files.get(position);
        nameView.setText(DateTimeUtils.getDateTime(fileInfo.dateAdded));
        pageView.setText((position + 1) + "/" + fileResponse.total_item);
        invalidateOptionsMenu();
    }

    /**
     * Returns a stored local path when a database record has the same md5 as the item. Otherwise
     * it builds a download URL on the account host. A SQLException is printed and falls through to
     * the server URL.
     */
    private String getUrl(int position) {
        FileInfo fileInfo = fileResponse.files.get(position);
        try {
            FileInfo file =
                    dao.queryBuilder().where().eq("md5", fileInfo.md5).queryForFirst();
            if (file != null) {
                return file.path;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        String url;
        // The pager shows a still image, so for a video only the thumbnail is requested. The video
        // itself is opened by VideoActivity.
        if (fileInfo.type == BaseConstants.Video) {
            url = longCubeAccount.getHost()
                    + "/api/download?fileid=" + fileInfo.fileid + "&is_thumbnail=1";
        } else {
            url = longCubeAccount.getHost() +
                    "/api/download?fileid=" + fileInfo.fileid;
        }
        LogUtils.LOGD(TAG, fileInfo.type + "-" + url);
        return url;
    }

    /**
     * Each page is inflated fresh and removed again in destroyItem. The root view itself is the
     * key object, which is what isViewFromObject compares against.
     */
    private class ImageAdapter extends PagerAdapter {
        final Context context;

        public ImageAdapter(Context context) {
            this.context = context;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // Paired with the "finish time" log in onResourceReady to time a page's image load.
            Log.v("start time = ", "true");
            View root =
                    getLayoutInflater().inflate(R.layout.item_pager_image, container, false);
            final FileInfo fileInfo = fileResponse.files.get(position);
            PhotoView imageView = (PhotoView) root.findViewById(R.id.image_view);
            ImageView video = (ImageView) root.findViewById(R.id.video);
            final ProgressBar progressBar = (ProgressBar) root.findViewById(R.id.progressBar);

            String url = getUrl(position);
            if (fileInfo.type == BaseConstants.Video) {
                video.setVisibility(View.VISIBLE);
                // A local copy is passed as its path. Otherwise the fileid is passed, for
                // VideoActivity to use as its video source.
                final String video_param = url.startsWith("http") ? fileInfo.fileid : url;
                video.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(PhotoPagerActivity.this, VideoActivity.class);
                        intent.putExtra("extra_video", video_param);
                        intent.putExtra("extra_name", fileInfo.name);
                        intent.putExtra("extra_length", fileInfo.size);
                        PhotoPagerActivity.this.startActivity(intent);
                    }
                });
            } else {
                video.setVisibility(View.GONE);
                // Clears the listener as well as hiding the button, so no video action stays
                // attached to an image page.
                video.setOnClickListener(null);
            }

            // SOURCE keeps the downloaded original on disk, so a page that is revisited is not
            // fetched again. The progress bar is hidden on both success and failure, and a failed
            // load shows image_error.
            Glide.with(context).load(url)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .fitCenter()
                    .error(R.drawable.image_error)
                    .into(new GlideDrawableImageViewTarget(imageView) {
                        @Override
                        public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> anim) {
                            super.onResourceReady(resource, anim);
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
            container.addView(root);
            // Fetch the next page once the last loaded item is instantiated
            if (fileResponse.current_page < fileResponse.total_page &&
                    position + 1 == fileResponse.files.size()) {
                // For example, with current_page 2 of 5 and 40 files loaded, instantiating
                // position 39 requests page 3. Because the pager also builds the page next to the
                // current one, this can start before the user reaches the last item.
                loadImage(fileResponse.current_page + 1);
            }
            return root;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            // A null list gives an empty pager instead of throwing.
            return fileResponse.files == null ? 0 : fileResponse.files.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }
    }

    /**
     * The constructor shows a toast, so the task has to be created on the UI thread, as loadImage
     * does. doInBackground does the network work and updates the counters. The new files are held
     * in more until onPostExecute appends them.
     */
    public class FileListAsyncTask extends AsyncTask<Integer, Void, Boolean> {
        final Context context;
        private List<FileInfo> more;

        public FileListAsyncTask(Context context) {
            LogUtils.LOGD(TAG, "FileListAsyncTask Start");
            this.context = context;
            Toast.makeText(this.context, getString(R.string.loading), Toast.LENGTH_SHORT).show();
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            try {
                // When offline, no request is made and the task reports failure.
                if (ConnectionUtils.isConnected(context)) {
                    Gson gson = new Gson();
                    HttpClient httpClient = new DefaultHttpClient();
                    HttpPost httpPost = new AccountHttpPost(longCubeAccount.getHost() + "/api/pc_file_list", longCubeAccount);
                    FileListRequest fileListRequest = new FileListRequest();
                    // params[0] is the page number from loadImage. It is sent as a JSON body with
                    // the fixed page size.
                    fileListRequest.page_number = params[0];
                    fileListRequest.items_per_page = BaseConstants.ITEMS_PER_PAGE;
                    httpPost.setEntity(new StringEntity(gson.toJson(fileListRequest)));
                    HttpResponse httpResponse = httpClient.execute(httpPost);
                    if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        FileResponse response =
                                gson.fromJson(EntityUtils.toString(httpResponse.getEntity()), FileResponse.class);
                        // A page is accepted only when the body parses to a non-null response with
                        // the OK response code. Anything else falls through to the false return.
                        if (response != null && response.response_code == BaseConstants.RESPONSECODE_OK) {
                            // Rebuilds the date headers from the current ones plus the new files.
                            // The last argument tells HeaderUtils whether more pages follow after
                            // this one.
                            List<DateHeader> dateHeaders = FileHolder.getInstance().getHeader();
                            FileHolder.getInstance().setHeader(HeaderUtils
                                    .getDateHeader(context, dateHeaders,
                                            response.files, response.current_page < response.total_page));
                            fileResponse.current_page = response.current_page;
                            fileResponse.total_page = response.total_page;
                            fileResponse.total_item = response.total_item;
                            more = response.files;
                            // Writes the updated counters back to the holder so screens that read
                            // it later see them.
                            FileHolder.getInstance().setData(fileResponse);
                            return true;
                        }
                    }
                }
            } catch (IOException | JsonParseException e) {
                Log.e(TAG, e.getMessage(), e);
            }
            // Reached when offline, on a non-200 status, on an unreadable or rejected response or
            // on an IOException.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // aBoolean is the result of doInBackground: true only when a page was accepted and
            // more was set.
            if (aBoolean) {
                // New files are appended after the loaded ones, so existing pager positions keep
                // their items. The pager sees the grown list only after this call.
                fileResponse.files.addAll(more);
                imageAdapter.notifyDataSetChanged();
            } else {
                // Failure leaves the list unchanged. Another attempt starts only when the last
                // item is instantiated again.
                Toast.makeText(context, getString(R.string.connection_failed_pc), Toast.LENGTH_LONG).show();
            }
            // Cleared on both success and failure so the next loadImage can start a new fetch.
            fileListAsyncTask = null;
            LogUtils.LOGD(TAG, "FileListAsyncTask Finish");
        }
    }
}
