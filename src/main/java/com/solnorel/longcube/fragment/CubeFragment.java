/*
 * Shows the user's cubes in a swipe-to-refresh list, first from the local ORMLite table and then
 * from the server. When the view is first created, the stored cubes are read on a background task.
 * refresh runs on activity creation, on swipe, on RefreshCubeEvent and on return from
 * CubeActivity, and requests the list with the last server time kept in shared preferences. An
 * accepted reply replaces cubes, is merged into the database by updateLocalData and is shown
 * according to cubeFilter. When choosing what to show, the server list is always preferred over
 * the stored mLocalCubes, and the click handlers index the same list the adapter was given.
 */
package com.solnorel.longcube.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.solnorel.longcube.BaseConstants;
import com.solnorel.longcube.DatabaseHelper;
import com.solnorel.longcube.LongCubeApplication;
import com.solnorel.longcube.R;
import com.solnorel.longcube.activity.CubeActivity;
import com.solnorel.longcube.activity.MainActivity;
import com.solnorel.longcube.adapter.CubeAdapter;
import com.solnorel.longcube.adapter.OnClickListener;
import com.solnorel.longcube.event.RefreshCubeEvent;
import com.solnorel.longcube.model.ormlite.Cube;
import com.solnorel.longcube.retrofit.HttpCallback;
import com.solnorel.longcube.retrofit.model.BaseResponse;
import com.solnorel.longcube.retrofit.model.CubeListResponse;
import com.solnorel.longcube.retrofit.model.RequestCube;
import com.solnorel.longcube.util.NetUtils;
import com.google.gson.Gson;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit.RetrofitError;
import retrofit.client.Response;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class CubeFragment extends Fragment {
    /**
     * Request code for CubeActivity; onActivityResult acts only on results that carry it.
     */
    private static final int REQUEST_CUBE = 0;
    /**
     * Cached root view. onCreateView inflates it and reads the database only while this is null,
     * so a recreated view reuses the old widgets and skips the reload.
     */
    private View myView;
    private RecyclerView mRecyclerView;
    private RuntimeExceptionDao<Cube, Integer> mDao;

    private CubeAdapter cubeAdapter;
    // Swipe refresh progress full view
    private SwipeRefreshLayout mEmptyView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressBar progressBar;

    /**
     * Last accepted server list, null until one arrives. It is preferred over mLocalCubes wherever
     * the code chooses which data to show.
     */
    private List<Cube> cubes;
    /**
     * Cubes read from the database. After a merge it refers to the same list object as cubes.
     */
    private List<Cube> mLocalCubes;
    /**
     * Display mode: 2 shows all cubes, 1 shows only cubes where the user is the creator, and any
     * other value shows only cubes where the user is a follower.
     */
    public int cubeFilter = 2;
    /**
     * The list last given to the adapter when cubeFilter is not 2, so click positions index into
     * it.
     */
    private List<Cube> filterCubes;
    /**
     * Cube id returned by CubeActivity. The matching cube's new-post count is reset in the next
     * merge, and then the id is cleared.
     */
    private String mViewedCubeId;

    private SharedPreferences mPrefs;
    private Subscription subscription;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so RefreshCubeEvent keeps reaching the
        // fragment across view recreations.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (myView == null) {
            myView = inflater.inflate(R.layout.fragment_cube, container, false);

            progressBar = (ProgressBar) myView.findViewById(R.id.progressBar);

            mRecyclerView = (RecyclerView) myView.findViewById(R.id.recyclerView);
            mRecyclerView.setHasFixedSize(true);
            // use a linear layout manager
            mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

            // Create adapter with null data
            cubeAdapter = new CubeAdapter(getActivity(), followOnClickListener, rowOnClickListener);
            mRecyclerView.setAdapter(cubeAdapter);

            // Swipe Refresh Progress full view, shown when there are no cubes
            mEmptyView = (SwipeRefreshLayout) myView.findViewById(R.id.empty_view);
            mEmptyView.setColorSchemeResources(R.color.refresh_progress_1,
                    R.color.refresh_progress_2,
                    R.color.refresh_progress_3);
            mEmptyView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refresh();
                }
            });
            swipeRefreshLayout = (SwipeRefreshLayout) myView.findViewById(R.id.swipeRefreshLayout);
            swipeRefreshLayout.setColorSchemeResources(R.color.refresh_progress_1,
                    R.color.refresh_progress_2,
                    R.color.refresh_progress_3);
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refresh();
                }
            });

            // get database dao
            mDao = OpenHelperManager.getHelper(getActivity(), DatabaseHelper.class).getCubeDao();

            // read from database
            new AsyncTask<Void, Void, List<Cube>>() {

                @Override
                protected List<Cube> doInBackground(Void... params) {
                    // Runs off the main thread; the result reaches the fields and views through
                    // onPostExecute on the main thread.
                    return mDao.queryForAll();
                }

                @Override
                protected void onPostExecute(List<Cube> data) {
                    progressBar.setVisibility(View.GONE);
                    mLocalCubes = data;
                    // updateAdapterData shows this stored list only while no server list is held.
                    // updateLocalData likewise acts only once a server list exists.
                    updateAdapterData();
                    updateLocalData();
                }

            }.execute();

        }

        return myView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // get database dao
        mDao = OpenHelperManager.getHelper(getActivity(), DatabaseHelper.class).getCubeDao();

        ((MainActivity) getActivity()).getFloatingButton().attachToRecyclerView(mRecyclerView);

        // This file holds the last server time, sent with the next list
        // request.
        mPrefs = getActivity().getSharedPreferences("user_refresh", Context.MODE_PRIVATE);
        // Reads mPrefs, so this call must stay after the line above.
        refresh();
    }


    private void setRefreshTime(long refreshTime) {
        // if the server gives no time, use the current time instead.
        long time = (refreshTime == 0)? System.currentTimeMillis() : refreshTime;

        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putLong("last_refresh_time", time);
        editor.apply();
    }

    private void refresh() {
        // When nothing has been stored yet, the current time is sent instead of 0.
        long lastRefreshTime = mPrefs.getLong("last_refresh_time", 0);
        if (lastRefreshTime == 0) {
            lastRefreshTime = System.currentTimeMillis();
        }
        // Each call replaces subscription, which onDestroy cancels. The request runs on a new
        // thread and results reach observer on the main thread, which is why observer can update
        // views directly.
        subscription = LongCubeApplication.getRestClient().getCubeService()
                .userCubeList(
                        LongCubeApplication.getAccount().getUserID(),
                        LongCubeApplication.getAccount().getUserToken(),
                        "303",
                        Locale.getDefault().getLanguage(),
                        "1,2,3,4", 1, 0L, lastRefreshTime)
                .cache()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // A list request still in flight would reach the dead views.
        if (subscription != null) {
            subscription.unsubscribe();
        }
    }

// -------------------- Event Bus and Rx handler ----------------------------

    public void onEventMainThread(RefreshCubeEvent event) {
        // Any code posting RefreshCubeEvent reloads the list; EventBus delivers it on the main
        // thread, as the method name asks.
        refresh();
    }

// --------------------- UI handler & update UI ---------------------------

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Refreshes on any result code; the viewed id is taken only when CubeActivity returned
        // data.
        if (requestCode == REQUEST_CUBE) {
            if (data != null) {
                mViewedCubeId = data.getStringExtra("extra_viewed_cube_id");
            }

            // reload from server
            refresh();
        }
    }

    private final OnClickListener rowOnClickListener = new OnClickListener() {
        @Override
        public void onClick(final View v, final int position) {
            Cube cube;
            if (cubeFilter == 2) {
                // position indexes the list the adapter was last given, which depends on
                // cubeFilter: the server list, or the stored one until the server's arrives.
                cube = (cubes != null ? cubes : mLocalCubes).get(position);
            } else {
                cube = filterCubes.get(position);
            }
            Intent intent = new Intent(getActivity(), CubeActivity.class);
            // The whole cube is sent as Gson JSON along with its role. startActivityForResult
            // brings control back to onActivityResult with REQUEST_CUBE.
            intent.putExtra("extra_cubegson", new Gson().toJson(cube));
            intent.putExtra("extra_role", cube.myRole);
            startActivityForResult(intent, REQUEST_CUBE);
        }
    };

    private final OnClickListener followOnClickListener = new OnClickListener() {
        @Override
        public void onClick(final View v, final int position) {
            Cube cube;
            if (cubeFilter == 2) {
                cube = (cubes != null ? cubes : mLocalCubes).get(position);
            } else {
                cube = filterCubes.get(position);
            }
            // Copied to a final local so the dialog's listener can capture it together with
            // position.
            final Cube selectedCube = cube;

            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.unfollow)
                    .setMessage(R.string.delete_and_leave_message)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Quits the chosen cube on the server; the list changes only after the
                            // call succeeds.
                            RequestCube requestCube = new RequestCube(selectedCube.cubeId);
                            LongCubeApplication
                                    .getRestClient()
                                    .getCubeService()
                                    .quitCube(requestCube,
                                            new HttpCallback<BaseResponse>(getActivity()) {
                                                @Override
                                                public void onResultSuccess(BaseResponse baseResponse, Response response) {
                                                    // Removes the adapter row at the position captured
                                                    // when the dialog opened. Once no rows remain, the
                                                    // empty view replaces the list.
                                                    cubeAdapter.removeItem(position);
                                                    if (cubeAdapter.getItemCount() == 0) {
                                                        swipeRefreshLayout.setVisibility(View.GONE);
                                                        mEmptyView.setVisibility(View.VISIBLE);
                                                    } else {
                                                        swipeRefreshLayout.setVisibility(View.VISIBLE);
                                                        mEmptyView.setVisibility(View.GONE);
                                                    }
                                                }
                                            });
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // do nothing
                        }
                    }).show();
        }
    };

    /**
     * Receives refresh results on the main thread. Rx delivers onNext for the reply and then
     * either onCompleted or onError, never both.
     */
    private final Observer<CubeListResponse> observer = new Observer<CubeListResponse>() {
        @Override
        public void onCompleted() {
            // Runs after onNext; the empty view replaces the list when no cubes came back. cubes is
            // still null when no reply has been accepted.
            if (cubes != null && cubes.size() == 0) {
                swipeRefreshLayout.setVisibility(View.GONE);
                mEmptyView.setVisibility(View.VISIBLE);
            } else {
                swipeRefreshLayout.setVisibility(View.VISIBLE);
                mEmptyView.setVisibility(View.GONE);
            }
            progressBar.setVisibility(View.GONE);
            swipeRefreshLayout.setRefreshing(false);
            mEmptyView.setRefreshing(false);
        }

        @Override
        public void onError(Throwable e) {
            // Only a RetrofitError shows a message and stops the spinners. Any error still falls
            // back to whichever list is already held.
            if (e instanceof RetrofitError) {
                NetUtils.showError(getActivity(), (RetrofitError) e);
                progressBar.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);
                mEmptyView.setRefreshing(false);
            }
            updateAdapterData();
        }

        @Override
        public void onNext(CubeListResponse cubeListResponse) {
            // Replies with any other code are ignored: cubes, the stored time and the adapter stay
            // as they were, and onCompleted still sets visibility.
            if (cubeListResponse.responseCode == BaseConstants.RESPONSECODE_OK) {
                progressBar.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);

                // set server system time to preference
                setRefreshTime(cubeListResponse.systemTime);

                // Order matters: updateLocalData reads mViewedCubeId, so the id is cleared only
                // after the merge.
                cubes = cubeListResponse.cubes;
                updateLocalData();
                mViewedCubeId = null;

                // Gives the adapter the list that matches the current mode, so click positions
                // line up with it.
                if (cubeFilter == 2) {
                    updateAdapterData();
                } else if (cubeFilter == 1) {
                    updateAdaperForMyCubes();
                } else {
                    updateAdaperForFollowingCubes();
                }
            }
        }
    };

    /**
     * update data.
     */
    public void updateAdapterData() {
        // Shows the server list if one is held, otherwise the stored one. With neither, the
        // adapter keeps its current data.
        if (cubes != null) {
            cubeAdapter.updateData(cubes);
        } else if (mLocalCubes != null) {
            cubeAdapter.updateData(mLocalCubes);
        }
    }

    public void updateAdaperForMyCubes() {
        // A new list is built on each call. If neither list exists, it stays empty and the adapter
        // is left unchanged.
        filterCubes = new ArrayList<>();
        if (cubes != null) {
            for (int i = 0; i < cubes.size(); i++) {
                if (cubes.get(i).myRole == BaseConstants.UserRole.creator) {
                    filterCubes.add(cubes.get(i));
                }
            }
            cubeAdapter.updateData(filterCubes);
        } else if (mLocalCubes != null) {
            for (int i = 0; i < mLocalCubes.size(); i++) {
                if (mLocalCubes.get(i).myRole == BaseConstants.UserRole.creator) {
                    filterCubes.add(mLocalCubes.get(i));
                }
            }
            cubeAdapter.updateData(filterCubes);
        }
    }

    public void updateAdaperForFollowingCubes() {
        // Same scheme as updateAdaperForMyCubes, but it keeps follower cubes instead of creator
        // cubes.
        filterCubes = new ArrayList<>();
        if (cubes != null) {
            for (int i = 0; i < cubes.size(); i++) {
                if (cubes.get(i).myRole == BaseConstants.UserRole.follower) {
                    filterCubes.add(cubes.get(i));
                }
            }
            cubeAdapter.updateData(filterCubes);
        } else if (mLocalCubes != null) {
            for (int i = 0; i < mLocalCubes.size(); i++) {
                if (mLocalCubes.get(i).userRole  == BaseConstants.UserRole.follower) {
                    filterCubes.add(mLocalCubes.get(i));
                }
            }
            cubeAdapter.updateData(filterCubes);
        }
    }

    /**
     * Merges the server list into the database and does nothing until a server list exists.
     * Example: the server sends A with 3 new posts and B with 1; the stored rows are A with 2 and
     * C with 5; no id was viewed. A becomes 3+2=5 and B stays 1. A and B are written, and C is
     * deleted. Had A been the viewed cube, its server count would be zeroed first, giving 0+2=2.
     */
    private void updateLocalData() {
        if (cubes != null) {
            // Re-read from the database, so the merge compares against the stored rows rather than
            // the list in memory.
            mLocalCubes = mDao.queryForAll();
            List<Cube> cubeList = cubes;

            // build a table for fast query
            Map<String, Cube> newCubeMap = new HashMap<>();
            for (Cube cb : cubeList) {
                if (mViewedCubeId != null && mViewedCubeId.equals(cb.cubeId)) {
                    cb.newPostsCount = 0;
                }
                newCubeMap.put(cb.cubeId, cb);
            }

            // delete local cubes that are no longer in the server list.
            List<Cube> cubesToDelete = new ArrayList<>();
            for (Cube c : mLocalCubes) {
                Cube newCube = newCubeMap.get(c.cubeId);
                // A stored cube missing from the server list is removed. A cube that is kept adds
                // its stored count into the server copy before that copy is saved.
                if (newCube == null) {
                    cubesToDelete.add(c);
                } else {
                    // calculate the sum of posts.
                    newCube.newPostsCount += c.newPostsCount;
                }
            }

            // update cubes in database.
            for (Cube cb : cubeList) {
                // createOrUpdate inserts or updates by id, so server cubes that are new to this
                // device are added as well.
                mDao.createOrUpdate(cb);
            }

            mDao.delete(cubesToDelete);

            // keep to local
            mLocalCubes = cubeList;
        }
    }
}
