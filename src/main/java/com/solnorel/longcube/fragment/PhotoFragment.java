/*
 * Shows the account's remote files as a grid of thumbnails grouped under sticky date headers,
 * fetched a page at a time from the account's host. On creation the cached list is shown at once
 * and page 1 is requested. Pull-to-refresh asks for page 1 again, and drawing the last header
 * while pages remain asks for the next page. One FileListAsyncTask runs at a time: it posts the
 * page request, builds the merged list and headers off the UI thread, stores them in the shared
 * FileHolder, and its onPostExecute swaps them into the fields the adapter reads. Tapping a cell
 * opens the pager, whose result may bring back extra pages through FileHolder; connection events
 * and fetch outcomes switch the status views and the activity title.
 */
package com.solnorel.longcube.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.solnorel.longcube.BaseConstants;
import com.solnorel.longcube.LongCubeApplication;
import com.solnorel.longcube.R;
import com.solnorel.longcube.activity.PCActivity;
import com.solnorel.longcube.activity.PhotoPagerActivity;
import com.solnorel.longcube.event.ConnectEvent;
import com.solnorel.longcube.model.DateHeader;
import com.solnorel.longcube.model.FileHolder;
import com.solnorel.longcube.model.FileListRequest;
import com.solnorel.longcube.model.FileResponse;
import com.solnorel.longcube.model.ormlite.FileInfo;
import com.solnorel.longcube.util.AccountHttpPost;
import com.solnorel.longcube.util.ConnectionUtils;
import com.solnorel.longcube.util.FileUtils;
import com.solnorel.longcube.util.HeaderUtils;
import com.solnorel.longcube.util.LogUtils;
import com.solnorel.longcube.util.LongCubeAccount;
import com.solnorel.longcube.view.PhotoItemLayout;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapter;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class PhotoFragment extends Fragment {

    private static final String TAG                  = "PhotoFragment";

    /**
     * Date groups shown as grid sections; each one owns count consecutive entries of files, and it
     * is null until the first data arrives.
     */
    private List<DateHeader>    headers;

    /**
     * Flat list in display order, where adapter position i is index i. It is always replaced
     * whole, never changed in place, since appending builds a new list.
     */
    private List<FileInfo>      files;
    private LongCubeAccount     longCubeAccount;
    /**
     * Starts as the thumbnail dimension; on API 16 and up getView overwrites it with the grid's
     * column width.
     */
    private int                 imageThumbSize;
    private ImageAdapter        imageAdapter;
    /**
     * Non-null while a fetch runs. loadImage checks it so only one fetch exists at a time, and
     * item taps are ignored while it is set; onPostExecute or onCancelled clears it.
     */
    private FileListAsyncTask   fileListAsyncTask;
    private SwipeRefreshLayout  swipeRefreshLayout;
    private StickyGridHeadersGridView   gridView;
    /**
     * Page counters from the last applied response; currentPage < totalPage means more pages
     * remain, which turns the last header into a load-more spinner.
     */
    private int                 currentPage          = 0;
    private int                 totalPage            = 0;
    private ProgressBar         progressBar;
    private LinearLayout        connection_failed;
    private LinearLayout        empty_list;
    private LinearLayout        no_connection;

    /**
     * Matched in onActivityResult to pick out the pager's reply.
     */
    private static final int    REQUEST_CODE         = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered here and unregistered in onDestroy; ConnectEvent posts reach
        // onEventMainThread.
        EventBus.getDefault().register(this);

        longCubeAccount = LongCubeApplication.getAccount();

        imageThumbSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);

        // Show the cached file list until the first page arrives
        FileResponse fileResponse = FileUtils.getFileList(getActivity());
        // FileHolder is seeded even when no cache exists (null), so the pager starts from the same
        // data as the grid.
        FileHolder.getInstance().setData(fileResponse);

        if (fileResponse != null) {
            // Runs before the views exist; the adapter made in onCreateView reads these fields
            // when the grid first draws.
            updateData(fileResponse);
        }
        // Page-1 fetch; the task's constructor shows the loading toast at once.
        loadImage(1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_photo, container, false);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.refresh_progress_1, R.color.refresh_progress_2, R.color.refresh_progress_3);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadImage(1);
            }
        });

        gridView = (StickyGridHeadersGridView) view.findViewById(R.id.gridView);
        imageAdapter = new ImageAdapter();
        gridView.setAdapter(imageAdapter);
        // The empty view is shown while getCount returns 0, which includes the time before any
        // data arrives.
        gridView.setEmptyView(view.findViewById(R.id.emptyView));

        empty_list = (LinearLayout) view.findViewById(R.id.empty_list);
        no_connection = (LinearLayout)view.findViewById(R.id.no_connection);

        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Pull-to-refresh only when the grid is scrolled to the top
                swipeRefreshLayout.setEnabled(totalItemCount <= 0 || firstVisibleItem == 0);
            }

        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The tapped position goes out as extra_position; getItemId returns the position
                // too, so onActivityResult can match the pager's reply to a cell.
                if (fileListAsyncTask == null) {
                    Intent intent = new Intent(getActivity(), PhotoPagerActivity.class);
                    intent.putExtra("extra_position", i);
                    startActivityForResult(intent, REQUEST_CODE);
                }
            }
        });

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        // Tints the progress bar's drawable with the primary color.
        progressBar.getProgressDrawable().setColorFilter(
                getResources().getColor(R.color.primary), PorterDuff.Mode.SRC_IN);

        connection_failed = (LinearLayout)view.findViewById(R.id.connection_failed);
        // Stays hidden until a ConnectEvent reports a lost connection.
        connection_failed.setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Clears Glide's in-memory image cache; the disk cache is untouched.
        Glide.get(getActivity()).clearMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Glide.get(getActivity()).trimMemory(level);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // A fetch still running would reach this fragment's views after it has left.
        if (fileListAsyncTask != null) {
            fileListAsyncTask.cancel(true);
        }
    }

    /**
     * A request made while another fetch runs is dropped, not queued: a refresh for page 1 during
     * a page-3 fetch does nothing. The parameter shadows the field of the same name.
     */
    private void loadImage(int currentPage) {
        if (fileListAsyncTask == null) {
            fileListAsyncTask = new FileListAsyncTask(getActivity());
            fileListAsyncTask.execute(currentPage);
        }
    }

    /**
     * Rebuilds headers from nothing (null previous list), passing whether more pages remain. The
     * adapter is not notified here, so callers do that themselves.
     */
    private void updateData(FileResponse response) {
        currentPage = response.current_page;
        totalPage = response.total_page;
        files = response.files;
        headers = HeaderUtils.getDateHeader(getActivity(), null, response.files, currentPage < totalPage);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {

            case REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    // The pager may have loaded more pages meanwhile
                    FileResponse response = FileHolder.getInstance().getData();
                    // The pager shares FileHolder and may have fetched further pages; when its
                    // page differs, its list and its own headers replace those rebuilt by
                    // updateData.
                    if (response.current_page != currentPage) {
                        updateData(response);
                        headers = FileHolder.getInstance().getHeader();
                        imageAdapter.notifyDataSetChanged();
                    }
                    // Scans forward from the returned position for the cell whose id equals it and
                    // smooth-scrolls there; it stops at the first match and does nothing if none
                    // is found.
                    int itemId = data.getIntExtra("extra_position", 0);
                    for (int i = itemId; i < gridView.getCount(); i++) {
                        if (gridView.getItemIdAtPosition(i) == itemId) {
                            gridView.smoothScrollToPosition(i);
                            break;
                        }
                    }
                }
                break;
        }
    }

    /**
     * Connected shows the empty-list view; disconnected shows the failure and no-connection views
     * instead and marks the title.
     */
    public void onEventMainThread(ConnectEvent event) {
        connection_failed.setVisibility(event.isConnected ? View.GONE : View.VISIBLE);
        empty_list.setVisibility(event.isConnected ? View.VISIBLE : View.GONE);
        no_connection.setVisibility(event.isConnected ? View.GONE : View.VISIBLE);
        updateTitle(event.isConnected);
    }

    private void updateTitle(boolean isConnected) {
        // The host activity is cast to PCActivity, so the fragment relies on being placed in one.
        PCActivity pcActivity = (PCActivity)getActivity();
        pcActivity.getSupportActionBar().setTitle(getString(R.string.title_activity_pc) + (isConnected ? "" :getString(R.string.not_connected)));
    }

    /**
     * Inner task that reads and writes the fragment's fields. Its constructor runs on the caller's
     * thread, the UI thread here, which is why it can show a toast.
     */
    public class FileListAsyncTask extends AsyncTask<Integer, Void, Boolean> {

        final Context context;
        /**
         * Background results held for onPostExecute; they are only set when doInBackground returns
         * true.
         */
        private FileResponse loaded;
        private List<DateHeader> loadedHeaders;

        public FileListAsyncTask(Context context) {

            super();
            LogUtils.LOGD(TAG, "FileListAsyncTask Start");
            this.context = context;
            Toast.makeText(context, getString(R.string.loading), Toast.LENGTH_SHORT).show();
        }

        @Override
        protected Boolean doInBackground(Integer... integers) {

            try {

                // Offline, no request is made and the task reports failure.
                if (ConnectionUtils.isConnected(context)) {

                    Gson gson = new Gson();
                    HttpClient httpClient = new DefaultHttpClient();
                    HttpPost httpPost = new AccountHttpPost(longCubeAccount.getHost() + "/api/pc_file_list", longCubeAccount);

                    FileListRequest fileListRequest = new FileListRequest();
                    // The page comes from the execute argument; page size is a fixed constant.
                    fileListRequest.page_number = integers[0];
                    fileListRequest.items_per_page = BaseConstants.ITEMS_PER_PAGE;

                    StringEntity stringEntity = new StringEntity(gson.toJson(fileListRequest));

                    httpPost.setEntity(stringEntity);

                    HttpResponse httpResponse = httpClient.execute(httpPost);

                    // Only a 200 reply is parsed; any other status falls through to failure.
                    if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

                        FileResponse response = gson.fromJson(EntityUtils.toString(httpResponse.getEntity()), FileResponse.class);

                        if (response != null && response.response_code == BaseConstants.RESPONSECODE_OK) {
                            // Page 1 replaces the list and is saved as the offline cache. Any
                            // later page is appended, so its result must follow the page already
                            // held. The new list and headers are built aside, as the grid's
                            // adapter reads files and headers on the UI thread; onPostExecute
                            // hands them over.
                            loaded = response;
                            if (response.current_page == 1) {
                                FileUtils.saveFileList(context, response);
                                // More pages exist when 1 < total_page: with total_page 3 the
                                // headers are built expecting more, and with 1 they are not.
                                loadedHeaders = HeaderUtils.getDateHeader(context, null, response.files, 1 < response.total_page);

                            } else {
                                // Append the next page to what is already loaded
                                loadedHeaders = HeaderUtils.getDateHeader(context, new ArrayList<>(headers), response.files,
                                        response.current_page < response.total_page);
                                // Copies the held list before appending, so the adapter's list
                                // stays untouched until handover: 60 held files plus a page of 30
                                // gives a new list of 90.
                                List<FileInfo> all = new ArrayList<>(files);
                                all.addAll(response.files);
                                response.files = all;
                            }

                            // Written in the background so the pager sees the merged data as soon
                            // as it opens.
                            FileHolder.getInstance().setData(response);
                            FileHolder.getInstance().setHeader(loadedHeaders);

                            return true;
                        }
                    }
                }
            } catch (IOException | JsonParseException e) {
                // Logged and then falls through to the failure result.
                Log.e(TAG, e.getMessage(), e);
            }
            // Reached with no connection, a non-200 status, a null, unreadable or non-100 body, or
            // an IOException. onPostExecute then shows the no-connection state.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // The progress bar and the refresh spinner are stopped on both success and failure.
            if(progressBar.getVisibility() == View.VISIBLE){
                progressBar.setVisibility(View.GONE);
            }
            if(swipeRefreshLayout.isRefreshing()){
                swipeRefreshLayout.setRefreshing(false);
            }
            // Success shows the empty-list view and hides the no-connection view; failure does the
            // reverse.
            empty_list.setVisibility(aBoolean ? View.VISIBLE : View.GONE);
            no_connection.setVisibility(aBoolean ? View.GONE : View.VISIBLE);
            updateTitle(aBoolean);
            if(aBoolean){
                // Handover on the UI thread, then a single notify redraws cells and headers from
                // the new data.
                currentPage = loaded.current_page;
                totalPage = loaded.total_page;
                files = loaded.files;
                headers = loadedHeaders;
                imageAdapter.notifyDataSetChanged();
            } else {
                Toast.makeText(context, context.getString(R.string.connection_failed_pc), Toast.LENGTH_LONG).show();
            }
            // Clearing this lets loadImage start new fetches and lets taps open the pager again.
            fileListAsyncTask = null;
            LogUtils.LOGD(TAG, currentPage + "/" + totalPage);
            LogUtils.LOGD(TAG,"FileListAsyncTask Finish");
        }

        @Override
        protected void onCancelled() {
            // A cancelled task leaves the data as it was; it only clears the running marker and
            // hides the progress bar.
            fileListAsyncTask = null;
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Tag on real header views; a view without one must be a recycled load-more spinner.
     */
    class HeaderViewHolder {
        public TextView textView;
    }

    /**
     * Feeds the sticky grid: cells come from files by position, and sections come from headers,
     * with each header covering count consecutive cells.
     */
    public class ImageAdapter extends BaseAdapter implements StickyGridHeadersBaseAdapter {

        final LayoutInflater layoutInflater;
        final Context context;

        public ImageAdapter() {
            layoutInflater = LayoutInflater.from(getActivity());
            context = getActivity();
        }

        @Override
        public int getCount() {
            // Before any data, files is null and the grid shows zero cells.
            return files == null ? 0 : files.size();
        }

        @Override
        public Object getItem(int i) {
            return files.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The id is the position, which onActivityResult relies on to find the returned cell.
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup container) {

            FileInfo fileInfo = files.get(i);

            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.item_grid_photo, container, false);
            }

            PhotoItemLayout photoItemLayout = (PhotoItemLayout)convertView;
            // Type 2 is a video
            photoItemLayout.video.setVisibility(fileInfo.type == BaseConstants.Video ? View.VISIBLE : View.GONE);

            // getColumnWidth exists only from API 16, so older devices keep the dimension value.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                imageThumbSize = gridView.getColumnWidth();
            }
            photoItemLayout.setImageSize(imageThumbSize);
            photoItemLayout.hideForPhoto();

            // Thumbnail URL built from the host and fileid. SOURCE caching keeps the downloaded
            // data on disk, a gray placeholder shows while loading, and the error drawable appears
            // on failure.
            Glide.with(getActivity())
                    .load(longCubeAccount.getHost() + "/api/download?fileid=" + fileInfo.fileid + "&is_thumbnail=1")
                    .asBitmap()
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .centerCrop()
                    .placeholder(new ColorDrawable(Color.GRAY))
                    .error(R.drawable.image_error)
                    .into(photoItemLayout.imageView);

            return convertView;
        }

        @Override
        public int getCountForHeader(int i) {
            // Number of cells in section i.
            return headers.get(i).count;
        }

        @Override
        public int getNumHeaders() {
            return headers == null ? 0 : headers.size();
        }

        @Override
        public View getHeaderView(int i, View convertView, ViewGroup container) {

            //LoadMore
            if(currentPage < totalPage && i + 1 == headers.size()){
                // Reached when more pages remain and the last header is drawn. It becomes a
                // centered spinner, and drawing it asks for the next page: on page 2 of 5 with 4
                // headers, header index 3 requests page 3. Redraws while that fetch runs are
                // dropped by loadImage.
                ProgressBar progressBar = new ProgressBar(context);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.gravity = Gravity.CENTER;
                progressBar.setLayoutParams(layoutParams);
                convertView = progressBar;
                loadImage(currentPage + 1);
            } else {
                HeaderViewHolder holder;
                // A recycled load-more progress bar has no holder, so a header is made anew.
                if (convertView == null || convertView.getTag() == null) {
                    convertView = layoutInflater.inflate(R.layout.item_grid_header, container, false);
                    holder = new HeaderViewHolder();
                    holder.textView = (TextView) convertView.findViewById(R.id.textView);
                    convertView.setTag(holder);
                } else {
                    holder = (HeaderViewHolder) convertView.getTag();
                }
                DateHeader header = headers.get(i);

                // Shows the header label followed by its cell count in parentheses.
                holder.textView.setText(header.header + "(" + header.count + ")");
            }
            return convertView;
        }
    }
}
