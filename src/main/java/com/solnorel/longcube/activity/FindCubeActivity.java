/*
 * Lists cubes from the server for the current account and lets the user filter them with the
 * search box, open one, or follow or unfollow it. Each onStart calls refresh, whose subscription
 * delivers a CubeListResponse to observer on the main thread. onNext stores the full list in cubes
 * and shows it through updateAdapter. Search builds a filtered copy of cubes through the adapter,
 * and queryCubes always holds what the adapter currently shows, so both click listeners index into
 * it by row position. Following goes through EditMyProfileActivity for a result, and the returned
 * in-cube user id updates the remembered row; unfollowing is confirmed in a dialog and then calls
 * quitCube directly.
 */
package com.solnorel.longcube.activity;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solnorel.longcube.BaseConstants;
import com.solnorel.longcube.LongCubeApplication;
import com.solnorel.longcube.R;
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

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit.RetrofitError;
import retrofit.client.Response;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class FindCubeActivity extends BaseActivity {
    /**
     * Full list from the last load; it is null until the first response arrives, and search does
     * nothing until then.
     */
    private List<Cube> cubes;
    /**
     * The list the adapter currently shows, either cubes or a search result; adapter row positions
     * index into this list, not into cubes.
     */
    private List<Cube> queryCubes;
    private ProgressBar progressBar;
    private CubeAdapter cubeAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Request code for the follow screen, checked in onActivityResult.
     */
    public static final int REQUEST_FOLLOW = 0;
    /**
     * The follow label last tapped, kept so the quit callback and the follow result can relabel
     * it.
     */
    private TextView follow;
    /**
     * In-cube user id from the last successful follow, written into the followed row.
     */
    private String userIdInCube;

    /**
     * One observer serves every refresh; each response replaces cubes and the displayed list.
     */
    private Observer<CubeListResponse> observer = new Observer<CubeListResponse>() {
        @Override
        public void onCompleted() {
            // Hides both indicators, whichever one was showing for this load.
            progressBar.setVisibility(View.GONE);
            swipeRefreshLayout.setRefreshing(false);
        }

        @Override
        public void onError(Throwable error) {
            // onCompleted is not called after an error, so stop the loading indicators here
            progressBar.setVisibility(View.GONE);
            swipeRefreshLayout.setRefreshing(false);
            if (error instanceof RetrofitError)
                NetUtils.showError(FindCubeActivity.this, (RetrofitError) error);
        }

        @Override
        public void onNext(CubeListResponse cubeListResponse) {
            // Showing the full list resets queryCubes, so positions again match cubes.
            cubes = cubeListResponse.cubes;
            updateAdapter(cubes);
        }
    };

    /**
     * Reads the follow state from the tapped label: "following" offers to unfollow, and any other
     * text starts the follow flow.
     */
    private OnClickListener followOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View view, final int position) {
            final Cube cube = queryCubes.get(position);
            follow = (TextView) view;
            if (follow.getText().equals(getString(R.string.following))) {
                new AlertDialog.Builder(FindCubeActivity.this)
                        .setTitle(R.string.unfollow)
                        .setMessage(R.string.delete_and_leave_message)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Unfollow sends a RequestCube built from the cube id alone.
                                LongCubeApplication.getRestClient().getCubeService().quitCube(
                                        new RequestCube(cube
                                                .cubeId), new HttpCallback<BaseResponse>(
                                        FindCubeActivity.this) {
                                    @Override
                                    public void onResultSuccess(BaseResponse baseResponse,
                                                                Response response) {
                                        // On success the label, the row's role and its in-cube
                                        // user id are reset; null clears the id.
                                        follow.setText(getString(R.string.follow));
                                        cubeAdapter.updateItem(position,
                                                BaseConstants.UserRole.none, null);
                                        // Other screens holding cube lists are told to reload.
                                        EventBus.getDefault().post(new RefreshCubeEvent());
                                    }
                                });
                            }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
            } else {
                // The row position is kept in a field because onActivityResult gets only the
                // returned intent and needs to know which row to update.
                followPosition = position;
                Intent i = new Intent(FindCubeActivity.this, EditMyProfileActivity.class);
                // The cube travels as JSON, which EditMyProfileActivity decodes with Gson.
                i.putExtra(EditMyProfileActivity.EXTRA_CUBEGSON, new Gson().toJson(cube));
                i.putExtra(EditMyProfileActivity.EXTRA_ACTION, "follow_cube");
                startActivityForResult(i, REQUEST_FOLLOW);
            }
        }
    };
    /**
     * Row in queryCubes whose follow flow is pending; set just before the follow screen starts.
     */
    private int followPosition;
    /**
     * Holds the latest refresh so onStop can unsubscribe it.
     */
    private Subscription subscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_cube);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.find_cube);
        toolbar.setNavigationIcon(R.drawable.ic_up);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter gets two listeners: one for the follow label and one for taps on the rest of
        // the row.
        cubeAdapter = new CubeAdapter(this, followOnClickListener, rowOnClickListener);
        cubeAdapter.setIsShowingPublicCube(true);
        recyclerView.setAdapter(cubeAdapter);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.refresh_progress_1, R.color.refresh_progress_2, R.color.refresh_progress_3);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh runs the same load as onStart.
                refresh();
            }
        });
    }

    private OnClickListener rowOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View view, final int position) {
            final Cube cube = queryCubes.get(position);
            // A cube with isFollowable 0 can still be opened by its creator; for example a
            // follower of such a cube gets the toast, while its creator opens CubeActivity.
            if (cube.isFollowable == 0 && cube.myRole != BaseConstants.UserRole.creator) {
                Toast.makeText(FindCubeActivity.this, getString(R.string.unfollow_message), Toast.LENGTH_LONG).show();
            } else {
                Intent intent = new Intent(FindCubeActivity.this, CubeActivity.class);
                // Extras are keyed by literal strings that CubeActivity reads.
                intent.putExtra("extra_cubegson", new Gson().toJson(cube));
                intent.putExtra("extra_role", cube.myRole);
                intent.putExtra("extra_from", true);
                startActivity(intent);
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The new userIdInCube from the follow screen is stored in the row at the remembered
        // position. A recreated screen remembers no row; its reload in onStart shows the follow.
        if (requestCode == FindCubeActivity.REQUEST_FOLLOW && resultCode == Activity.RESULT_OK && follow != null) {
            userIdInCube=data.getStringExtra(EditMyProfileActivity.EXTRA_USERID_INCUBE);
            follow.setText(getString(R.string.following));
            cubeAdapter.updateItem(followPosition, BaseConstants.UserRole.follower, userIdInCube);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Loading in onStart rather than onCreate reloads the list each time the user returns from
        // CubeActivity or the follow screen.
        refresh();
    }

    /**
     * A load still in flight is dropped; onStart loads again.
     */
    @Override
    public void onStop() {
        super.onStop();
        subscription.unsubscribe();
    }

    private void refresh() {
        // The call takes the account's user id and token, the API version, the device language and
        // a literal 1. cache() replays the emitted result to later subscribers of the same
        // observable, and it is subscribed once here. The network work runs on a new thread, and
        // results come back on the main thread so observer can touch views.
        subscription = LongCubeApplication.getRestClient().getCubeService().cubeList(
                LongCubeApplication.getAccount().getUserID(),
                LongCubeApplication.getAccount().getUserToken(), BaseConstants.API_VERSION,
                Locale.getDefault().getLanguage(), 1)
                .cache()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_select_cube, menu);
        MenuItem menuItem = menu.findItem(R.id.menu_search);

        if (menuItem != null) {
            SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            SearchView searchView = (SearchView) menuItem.getActionView();
            // Ties the search view to this activity's searchable configuration.
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String s) {
                    // Returning false leaves submit to the SearchView's default handling;
                    // filtering already happens as the text changes.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String s) {
                    if(cubes!=null){
                        // Searching works on a copy, so cubes stays the full set and clearing the
                        // query can show everything again.
                        List<Cube> query = new ArrayList<>(cubes);
                        updateAdapter(cubeAdapter.searchQuery(query, s));
                    }
                    // Pull-to-refresh is disabled while the query has text and enabled again once
                    // the box is empty.
                    if (s.length() > 0)
                        swipeRefreshLayout.setEnabled(false);
                    else
                        swipeRefreshLayout.setEnabled(true);
                    return false;
                }
            });
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            // The settings item is consumed and does nothing.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void updateAdapter(List<Cube> update) {
        // queryCubes and the adapter's data are set together, which keeps click positions in step
        // with what is shown.
        queryCubes = update;
        cubeAdapter.updateData(queryCubes);
    }
}
