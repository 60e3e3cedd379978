/*
 * Shows the app's media files in a grid with sticky date headers. A tap opens a pager, and a long
 * press starts multi-selection for deletion. onCreate registers on EventBus, gets the FileInfo
 * DAO, starts loader 0 (a FileListLoader) and runs a ConnectTask. Each load result replaces files
 * and headers, which ImageAdapter reads. Sync, scan, add and connect events restart that loader or
 * switch the spinner and the status views. The selection is a list of file ids in checkedItemIds,
 * shared by the click handlers, the footer buttons and the adapter. mMode decides whether a tap
 * opens an item or toggles it. Deletion runs on a worker thread, which then restarts the loader on
 * the UI thread.
 */
package com.solnorel.longcube.fragment;

import android.app.Fragment;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.solnorel.longcube.BaseConstants;
import com.solnorel.longcube.DatabaseHelper;
import com.solnorel.longcube.R;
import com.solnorel.longcube.activity.FreeupPagerActivity;
import com.solnorel.longcube.activity.MobileActivity;
import com.solnorel.longcube.event.ConnectEvent;
import com.solnorel.longcube.event.FileAddEvent;
import com.solnorel.longcube.event.ScanUpdateEvent;
import com.solnorel.longcube.event.SyncFinishEvent;
import com.solnorel.longcube.event.SyncStartEvent;
import com.solnorel.longcube.model.DateHeader;
import com.solnorel.longcube.model.HeaderFile;
import com.solnorel.longcube.model.ormlite.FileInfo;
import com.solnorel.longcube.task.ConnectTask;
import com.solnorel.longcube.util.FileListLoader;
import com.solnorel.longcube.util.LogUtils;
import com.solnorel.longcube.util.MediaStoreUtils;
import com.solnorel.longcube.view.PhotoItemLayout;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapter;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class ManagerFragment extends Fragment implements LoaderManager.LoaderCallbacks<HeaderFile> {
    private static final String TAG = "ManagerFragment";
    /**
     * getInstance creates this object once and returns the same fragment on every later call.
     */
    private static ManagerFragment instance = null;
    private LinearLayout empty_list, no_connection, connection_failed, footer;
    private List<FileInfo> files;
    private List<DateHeader> headers;
    private StickyGridHeadersGridView gridView;
    private ImageAdapter imageAdapter;
    private int imageThumbSize;
    /**
     * Holds the ids of the selected files as Long values. contains and remove compare them by
     * value, and the adapter uses this list to draw each cell's checked state.
     */
    private final List<Long> checkedItemIds = new ArrayList<Long>();
    private RuntimeExceptionDao<FileInfo, Integer> dao;
    private ProgressBar progressBar;
    private Button delete, all, revert;
    /**
     * Set only by SyncFinishEvent. It lets onLoadFinished hide the spinner once a sync has ended.
     */
    private boolean isSyncFinish = false;
    private Context context;
    private MODE mMode = MODE.NORMAL;

    public static ManagerFragment getInstance() {
        if (instance == null) {
            instance = new ManagerFragment();
        }
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        // The delete thread uses this DAO to look up each selected file's path by id.
        dao = OpenHelperManager.getHelper(getActivity(), DatabaseHelper.class).getFileInfoDao();
        // Fallback thumbnail size. getView replaces it with the grid's column width on API 16 and
        // later.
        imageThumbSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
        // Loader id 0 is the one every event handler and the delete flow restart.
        getLoaderManager().initLoader(0, null, this);
        ConnectTask connectTask = new ConnectTask(getActivity());
        connectTask.execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_manager, container, false);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.primary), PorterDuff.Mode.SRC_IN);
        footer = (LinearLayout) view.findViewById(R.id.footer);
        // The footer holding the delete, all and revert buttons stays hidden until at least one
        // item is selected.
        footer.setVisibility(View.GONE);
        gridView = (StickyGridHeadersGridView) view.findViewById(R.id.gridView);
        imageAdapter = new ImageAdapter();
        gridView.setAdapter(imageAdapter);
        gridView.setEmptyView(view.findViewById(R.id.emptyView));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> view, final View imageView, final int position, final long id) {
                switch (mMode) {
                    case NORMAL: {
                        Intent intent = new Intent(getActivity(), FreeupPagerActivity.class);
                        // The tapped grid position is passed on to the pager under
                        // "extra_position".
                        intent.putExtra("extra_position", position);
                        startActivity(intent);
                        break;
                    }
                    case MULTI_SELECTION: {
                        // The grid position is used directly as the index into files.
                        FileInfo fileInfo = files.get(position);
                        long id1 = fileInfo.id;
                        PhotoItemLayout photoItemLayout = (PhotoItemLayout) imageView.findViewById(R.id.photoItemLayout);
                        // Sets the checkbox to the state it will have after the toggle below. If
                        // the id is already selected the box is cleared, and otherwise it is
                        // checked.
                        photoItemLayout.setChecked(!checkedItemIds.contains(id1));
                        if (checkedItemIds.contains(id1)) {
                            checkedItemIds.remove(id1);
                        } else {
                            checkedItemIds.add(id1);
                        }
                        // Unselecting the last item leaves multi-selection, which hides the
                        // checkboxes in every cell.
                        if (checkedItemIds.size() == 0) {
                            footer.setVisibility(View.GONE);
                            setMode(MODE.NORMAL);
                        } else {
                            footer.setVisibility(View.VISIBLE);
                            updateButtons();
                        }
                    }
                }
            }
        });
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // A long press during multi-selection returns false, so the event is left
                // unconsumed.
                if (mMode != MODE.MULTI_SELECTION) {
                    // The mode changes first, so the adapter refresh makes every checkbox visible
                    // before this cell is marked.
                    setMode(MODE.MULTI_SELECTION);
                    FileInfo fileInfo = files.get(position);
                    long id1 = fileInfo.id;
                    PhotoItemLayout photoItemLayout = (PhotoItemLayout) view.findViewById(R.id.photoItemLayout);
                    if (!checkedItemIds.contains(id1)) {
                        checkedItemIds.add(id1);
                        photoItemLayout.setChecked(true);
                    }
                    // By this point the pressed id is always in the list, so the size is at least
                    // one and the footer is shown.
                    if (checkedItemIds.size() == 0) {
                        footer.setVisibility(View.GONE);
                    } else {
                        footer.setVisibility(View.VISIBLE);
                        updateButtons();
                    }
                    return true;
                }
                return false;
            }
        });
        empty_list = (LinearLayout) view.findViewById(R.id.empty_list);
        no_connection = (LinearLayout) view.findViewById(R.id.no_connection);
        delete = (Button) view.findViewById(R.id.delete);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The count is captured once, so the confirm message, the progress maximum and the
                // loop bound all use the same number.
                final int size = checkedItemIds.size();
                // getQuantityString chooses the plural form for size and also formats size into
                // it, e.g. 3 picks the form for three and inserts 3.
                new AlertDialog.Builder(getActivity()).setTitle(R.string.delete).setMessage(getResources().getQuantityString(R.plurals.delete_info, size, size)).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                        progressDialog.setTitle(getString(R.string.delete));
                        progressDialog.setMessage(getString(R.string.processing));
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        progressDialog.setProgress(0);
                        progressDialog.setMax(size);
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                        // Database lookups and media deletes run off the UI thread while the
                        // non-cancelable progress dialog stays up.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                for (int i = 0; i < size; i++) {
                                    // The DAO is keyed by Integer, so the Long id is narrowed with
                                    // intValue.
                                    FileInfo fileInfo = dao.queryForId(checkedItemIds.get(i).intValue());
                                    // A file that a sync has meanwhile found gone has no row left.
                                    if (fileInfo != null) {
                                        MediaStoreUtils.deleteItem(getActivity(), fileInfo.path);
                                    }
                                    // Reports i, the number of items handled before this one. Once
                                    // the loop ends the bar is set to size, which fills it.
                                    progressDialog.setProgress(i);
                                }
                                progressDialog.setProgress(size);
                                // Clearing the selection here means updateButtons, run next on the
                                // UI thread, sees zero items and disables delete and revert.
                                checkedItemIds.clear();
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The reload rebuilds files and headers without the
                                        // deleted items.
                                        getLoaderManager().restartLoader(0, null, ManagerFragment.this);
                                        updateButtons();
                                        // With nothing selected, taps open items again.
                                        setMode(MODE.NORMAL);
                                        progressDialog.dismiss();
                                        Toast.makeText(getActivity(), getResources().getQuantityString(R.plurals.deleted_info, size, size), Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }).start();
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                    }
                }).show();
            }
        });
        all = (Button) view.findViewById(R.id.all);
        all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Clearing before refilling keeps each id in the list only once.
                checkedItemIds.clear();
                for (FileInfo fileInfo : files) {
                    checkedItemIds.add((long) fileInfo.id);
                }
                // Redraws every cell so its checkbox matches the new selection.
                imageAdapter.notifyDataSetChanged();
                updateButtons();
            }
        });
        revert = (Button) view.findViewById(R.id.revert);
        revert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Inverts the selection: copy it, select every file, then drop the copied ids.
                // With files 1, 2, 3 and only 2 selected, the result is 1 and 3.
                List<Long> clone = new ArrayList<Long>(checkedItemIds);
                checkedItemIds.clear();
                for (FileInfo fileInfo : files) {
                    checkedItemIds.add((long) fileInfo.id);
                }
                checkedItemIds.removeAll(clone);
                imageAdapter.notifyDataSetChanged();
                updateButtons();
            }
        });
        connection_failed = (LinearLayout) view.findViewById(R.id.connection_failed);
        return view;
    }

    /**
     * Each cell's checkbox visibility depends on mMode, so every mode change refreshes the
     * adapter.
     */
    private void setMode(MODE mode) {
        mMode = mode;
        imageAdapter.notifyDataSetChanged();
    }

    /**
     * With nothing selected, only "all" can be enabled, and only if the grid has items. When every
     * item is selected, "all" is disabled. A partial selection enables all three buttons.
     */
    private void updateButtons() {
        if (checkedItemIds.size() == 0) {
            delete.setEnabled(false);
            all.setEnabled(imageAdapter.getCount() != 0);
            revert.setEnabled(false);
        } else {
            // The adapter count equals files.size(), so this test means every file is selected.
            if (checkedItemIds.size() == imageAdapter.getCount()) {
                delete.setEnabled(true);
                all.setEnabled(false);
                revert.setEnabled(true);
            } else {
                delete.setEnabled(true);
                all.setEnabled(true);
                revert.setEnabled(true);
            }
        }
        if (checkedItemIds.size() == 0) {
            delete.setText(getString(R.string.delete));
            footer.setVisibility(View.GONE);
        } else {
            // The label is the delete string followed by the count in parentheses, e.g. with 3
            // selected it gets "(3)" appended.
            delete.setText(String.format("%s(%d)", getString(R.string.delete), checkedItemIds.size()));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate, so a destroyed fragment gets no more events.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onTrimMemory(final int level) {
        super.onTrimMemory(level);
        // Passes the system's trim level on to Glide so it can shrink its caches.
        Glide.get(getActivity()).trimMemory(level);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Glide.get(getActivity()).clearMemory();
    }

    /**
     * greenrobot EventBus delivers methods named onEventMainThread on the main thread, so these
     * handlers can change views directly.
     */
    public void onEventMainThread(FileAddEvent event) {
        LogUtils.LOGD(TAG, "restartLoader FileAddEvent");
        getLoaderManager().restartLoader(0, null, this);
    }

    public void onEventMainThread(SyncStartEvent event) {
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * A scan that changed nothing does not reload the list.
     */
    public void onEventMainThread(ScanUpdateEvent event) {
        if (event.isUpdate) {
            LogUtils.LOGD(TAG, "restartLoader ScanUpdateFinishEvent");
            getLoaderManager().restartLoader(0, null, this);
        }
    }

    /**
     * With an update, the reload triggered here hides the spinner in onLoadFinished because
     * isSyncFinish is now true. Without one, the spinner is hidden at once.
     */
    public void onEventMainThread(SyncFinishEvent event) {
        isSyncFinish = true;
        if (event.isUpdate) {
            LogUtils.LOGD(TAG, "restartLoader SyncFinishEvent");
            getLoaderManager().restartLoader(0, null, this);
        } else {
            if (progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * When connected, the empty-list view is shown and both failure views are hidden. When not
     * connected, the reverse is true.
     */
    public void onEventMainThread(final ConnectEvent event) {
        connection_failed.setVisibility(event.isConnected ? View.GONE : View.VISIBLE);
        empty_list.setVisibility(event.isConnected ? View.VISIBLE : View.GONE);
        no_connection.setVisibility(event.isConnected ? View.GONE : View.VISIBLE);
        updateTitle(event.isConnected);
    }

    /**
     * Appends the not-connected string to the title. The host must be a MobileActivity for this
     * cast to succeed.
     */
    private void updateTitle(final boolean isConnected) {
        ((MobileActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.title_activity_mobile) + (isConnected ? "" : getString(R.string.not_connected)));
    }

    @Override
    public Loader<HeaderFile> onCreateLoader(final int id, final Bundle args) {
        return new FileListLoader(getActivity());
    }

    @Override
    public void onLoadFinished(final Loader<HeaderFile> loader, final HeaderFile data) {
        // A null result leaves the previous list and headers on screen.
        if (data != null) {
            files = data.files;
            headers = data.headers;
            imageAdapter.notifyDataSetChanged();
            // Loads that finish during a sync, such as those from FileAddEvent or ScanUpdateEvent,
            // leave the spinner visible until the sync has finished.
            if (progressBar.getVisibility() == View.VISIBLE && isSyncFinish) {
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onLoaderReset(final Loader<HeaderFile> loader) {
    }

    enum MODE {
        NORMAL, MULTI_SELECTION
    }

    public class ImageAdapter extends BaseAdapter implements StickyGridHeadersBaseAdapter {
        /**
         * Created when onCreateView builds the adapter, from the activity attached at that time.
         */
        final LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

        @Override
        public int getCount() {
            return files == null ? 0 : files.size();
        }

        @Override
        public Object getItem(final int position) {
            return files.get(position);
        }

        @Override
        public long getItemId(final int position) {
            return files.get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FileInfo fileInfo = files.get(position);
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.item_grid_photo, parent, false);
            }
            PhotoItemLayout photoItemLayout = (PhotoItemLayout) convertView;
            // The video badge follows the file type, the gif badge follows the MIME type, and the
            // backup marker shows when backup is 0.
            photoItemLayout.video.setVisibility(fileInfo.type == BaseConstants.Video ? View.VISIBLE : View.GONE);
            photoItemLayout.gif.setVisibility(fileInfo.mimeType.equals("image/gif") ? View.VISIBLE : View.GONE);
            photoItemLayout.backup.setVisibility(fileInfo.backup == 0 ? View.VISIBLE : View.GONE);
            photoItemLayout.setChecked(checkedItemIds.contains((long) fileInfo.id));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // On API 16 and later, each bind overwrites the shared size field with the current
                // column width.
                imageThumbSize = gridView.getColumnWidth();
            }
            photoItemLayout.setImageSize(imageThumbSize);
            // Loads the file path as a center-cropped bitmap, and shows gray if the load fails.
            Glide.with(getActivity()).load(fileInfo.path).asBitmap().centerCrop().error(R.color.gray).into(photoItemLayout.imageView);
            View checkbox = photoItemLayout.getCheckbox();
            switch (mMode) {
                case NORMAL:
                    checkbox.setVisibility(View.GONE);
                    break;
                case MULTI_SELECTION:
                    checkbox.setVisibility(View.VISIBLE);
                    break;
            }
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            // Stable ids are the file ids that getItemId returns.
            return true;
        }

        @Override
        public int getCountForHeader(final int header) {
            // Tells the grid how many consecutive items belong under this header.
            return headers.get(header).count;
        }

        @Override
        public int getNumHeaders() {
            // Reports no headers while the header list is missing or the file list is empty.
            return headers == null || files.size() == 0 ? 0 : headers.size();
        }

        @Override
        public View getHeaderView(final int position, final View convertView, final ViewGroup parent) {
            HeaderViewHolder holder;
            View view = convertView;
            if (view == null) {
                view = layoutInflater.inflate(R.layout.item_grid_header, parent, false);
                holder = new HeaderViewHolder();
                holder.textView = (TextView) view.findViewById(R.id.textView);
                view.setTag(holder);
            } else {
                holder = (HeaderViewHolder) view.getTag();
            }
            // The first header shows only its label. Later ones append their count, e.g. a label X
            // with count 5 reads "X(5)".
            holder.textView.setText(headers.get(position).header + (position == 0 ? "" : "(" + headers.get(position).count + ")"));
            return view;
        }
    }

    /**
     * Kept as the header view's tag, so a reused view skips findViewById.
     */
    class HeaderViewHolder {
        public TextView textView;
    }
}
