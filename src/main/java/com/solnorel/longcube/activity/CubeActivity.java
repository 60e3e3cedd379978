/*
 * Shows the posts of one cube, given as a JSON extra, in a list that is always loaded from the
 * local post table rather than straight from a server reply. refresh() asks for up to 100 posts
 * newer than the newest stored modifiedTime, and more() asks for up to 10 older than the oldest.
 * Both save the reply to the table, removing posts marked deleted, then reload the adapter through
 * updateData(). The role decides whether the footer with the note and camera buttons shows. Those
 * buttons lead to PostActivity, whose successful return triggers another refresh.
 */
package com.solnorel.longcube.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.solnorel.longcube.BaseConstants;
import com.solnorel.longcube.DatabaseHelper;
import com.solnorel.longcube.LongCubeApplication;
import com.solnorel.longcube.R;
import com.solnorel.longcube.adapter.PostAdapter;
import com.solnorel.longcube.model.ormlite.Cube;
import com.solnorel.longcube.model.ormlite.Post;
import com.solnorel.longcube.retrofit.HttpCallback;
import com.solnorel.longcube.retrofit.model.PostList;
import com.solnorel.longcube.retrofit.model.PostListResponse;
import com.solnorel.longcube.util.CameraUtils;
import com.solnorel.longcube.util.MediaStoreUtils;
import com.solnorel.longcube.util.NetUtils;
import com.google.gson.Gson;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.sql.SQLException;

import retrofit.RetrofitError;
import retrofit.client.Response;

import rx.Observer;

public class CubeActivity extends BaseActivity{

    /**
     * Result extra for the caller. It stays null until a PostActivity started from here returns,
     * whatever its result code.
     */
    public static final String EXTRA_VIEWED_CUBE_ID = "extra_viewed_cube_id";

    public static final String EXTRA_CUBEGSON = "extra_cubegson";
    public static final String EXTRA_ROLE = "extra_role";
    public static final String EXTRA_FROM = "extra_from";

    private static final String TAG = "CubeActivity";

    /**
     * Bundle key that keeps photoPath across a recreation, which can happen while the camera app
     * is in front.
     */
    public static final String KEY_PATH = "key_path";

    /**
     * Request codes that onActivityResult switches on.
     */
    private static final int REQUEST_POST = 0;
    public static final int REQUEST_FORWARD = 1;
    private static final int REQUEST_CUBEDETAILS = 2;
    private static final int REQUEST_TAKE_PHOTO = 3;
    public static final int REQUEST_COMMENTS = 4;

    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressBar more;
    private Cube cube;
    private PostAdapter postAdapter;
    private LinearLayoutManager linearLayoutManager;
    private RuntimeExceptionDao<Post, Integer> mPostDao;
    private RuntimeExceptionDao<Cube, Integer> mCubeDao;
    /**
     * Read from EXTRA_ROLE, apart from cube.myRole, with none as the default. It sets footer
     * visibility, is passed to PostAdapter and CubeDetailsActivity, and becomes follower after a
     * successful follow.
     */
    private int role;
    /**
     * When true, the cube is flagged searchable before it is sent to the details screen.
     */
    private boolean find;
    /**
     * Path that CameraUtils.takePhoto returned. It is read again when the camera result arrives.
     */
    private String photoPath;
    private String mViewedCubeId;


    @Override
    public void onBackPressed() {
        // Same result as the toolbar up button, so the caller gets the viewed cube id whichever
        // way the user leaves.
        Intent i = new Intent();
        i.putExtra(EXTRA_VIEWED_CUBE_ID, mViewedCubeId);
        setResult(RESULT_OK, i);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cube);

        if (savedInstanceState != null) {
            // On a fresh start photoPath stays null until the camera button is used.
            photoPath = savedInstanceState.getString(KEY_PATH, null);
        }

        String cubeGson = getIntent().getStringExtra(EXTRA_CUBEGSON);
        cube = new Gson().fromJson(cubeGson, Cube.class);
        // Detached cube: take the user id in the cube from the local database
        if (cube.myRole == BaseConstants.UserRole.follower) {
            RuntimeExceptionDao<Cube,Integer> mDao = OpenHelperManager.getHelper(this, DatabaseHelper.class).getCubeDao();
            try {
                // Only the first row with this cubeId is used. With no row, userIdInCube keeps
                // whatever the JSON held.
                Cube db = mDao.queryBuilder().where().eq(Cube.FIELD_CUBEID, cube.cubeId).queryForFirst();
                if (db != null) {
                    cube.userIdInCube = db.userIdInCube;
                }
            } catch (SQLException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        role = getIntent().getIntExtra(EXTRA_ROLE, BaseConstants.UserRole.none);
        find = getIntent().getBooleanExtra(EXTRA_FROM, false);
        mPostDao = OpenHelperManager.getHelper(this, DatabaseHelper.class).getPostDao();
        mCubeDao = OpenHelperManager.getHelper(this,DatabaseHelper.class).getCubeDao();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(cube.name);
        toolbar.setNavigationIcon(R.drawable.ic_up);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.putExtra(EXTRA_VIEWED_CUBE_ID, mViewedCubeId);
                setResult(RESULT_OK, i);
                finish();
            }
        });

        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.refresh_progress_1, R.color.refresh_progress_2, R.color.refresh_progress_3);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
        more = (ProgressBar) findViewById(R.id.more);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);

        linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {


            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                // Pull-to-refresh works only when the list is empty or its first item is fully
                // visible, so the swipe doesn't fight normal scrolling up the list.
                swipeRefreshLayout.setEnabled(
                        linearLayoutManager.getItemCount() <= 0 ||
                                linearLayoutManager.findFirstCompletelyVisibleItemPosition() == 0);
                // With 20 items, seeing position 19 fully starts more(). With no items both sides
                // are -1, because RecyclerView reports NO_POSITION, so the loader also shows.
                if (linearLayoutManager.findLastCompletelyVisibleItemPosition() == linearLayoutManager.getItemCount() - 1) {
                    more.setVisibility(View.VISIBLE);
                    more();
                } else {
                    more.setVisibility(View.GONE);
                }
            }
        });

        postAdapter = new PostAdapter(this, role, cube);
        recyclerView.setAdapter(postAdapter);

        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.footer);
        // Only creators and members get the posting footer. Any other role value leaves the
        // layout's own visibility.
        switch (role) {
            case BaseConstants.UserRole.creator:
            case BaseConstants.UserRole.member:
                linearLayout.setVisibility(View.VISIBLE);
                break;
            case BaseConstants.UserRole.none:
            case BaseConstants.UserRole.follower:
                linearLayout.setVisibility(View.GONE);
                break;
        }

        ImageButton note = (ImageButton) findViewById(R.id.note);
        note.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CubeActivity.this, PostActivity.class);
                intent.putExtra("extra_cubeid", cube.cubeId);
                intent.putExtra("extra_cubename", cube.name);
                startActivityForResult(intent, REQUEST_POST);
            }
        });
        ImageButton camera = (ImageButton) findViewById(R.id.camera);
        camera.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The path is kept so the camera result can add the picture to the media store and
                // pass it on to PostActivity.
                photoPath = CameraUtils.takePhoto(CubeActivity.this, REQUEST_TAKE_PHOTO);
            }
        });

        refresh();

        // Opening the cube counts as reading it: the unread count is zeroed and written to the
        // local cube table right away, whatever the refresh returns.
        cube.newPostsCount = 0;
        mCubeDao.update(cube);

    }

    private void refresh() {
        // If the stored posts for this cube have modifiedTime 100, 200 and 300, refresh sends 300
        // and more() sends 100. With none stored, both send 0.
        LongCubeApplication.getRestClient().getPostService().afterPostList(new PostList(cube.cubeId, true, getModifiedTime(false), 100), new HttpCallback<PostListResponse>(this) {
            @Override
            public void onResultSuccess(PostListResponse postListResponse, Response response) {

                for (Post post : postListResponse.posts) {
                    // cubeId is set from this screen's cube before saving, because updateData and
                    // getModifiedTime find rows by their cubeId.
                    post.cubeId = cube.cubeId;
                    // status 0 marks a deleted post
                    if (post.status == BaseConstants.PostStatus.delete) {
                        // Deleting a post that was never stored here changes no rows.
                        mPostDao.delete(post);
                    } else {
                        mPostDao.createOrUpdate(post);
                    }
                }

                // Reloading from the table merges newly fetched and older stored posts into one
                // list in modifiedTime order.
                updateData();
            }

            @Override
            public void success(PostListResponse postListResponse, Response response) {
                // The spinners are hidden after super.success, so all three stop once the reply
                // has been handled.
                super.success(postListResponse, response);
                hideProgress();
            }

            @Override
            public void failure(RetrofitError error) {
                super.failure(error);
                // A failed request still loads the list from the table, so posts stored earlier
                // show without a connection.
                updateData();
                hideProgress();
            }
        });
    }

    private void more() {
        // Same saving path as refresh(), but anchored at the oldest stored modifiedTime and
        // limited to 10 posts per call.
        LongCubeApplication.getRestClient().getPostService().beforePostList(new PostList(cube.cubeId, false, getModifiedTime(true), 10), new HttpCallback<PostListResponse>(this) {
            @Override
            public void onResultSuccess(PostListResponse postListResponse, Response response) {
                for (Post post : postListResponse.posts) {
                    post.cubeId = cube.cubeId;
                    if (post.status == BaseConstants.PostStatus.delete) {
                        mPostDao.delete(post);
                    } else {
                        mPostDao.createOrUpdate(post);
                    }
                }

                updateData();
            }


            @Override
            public void success(PostListResponse postListResponse, Response response) {
                super.success(postListResponse, response);
                hideProgress();
            }

            @Override
            public void failure(RetrofitError error) {
                super.failure(error);
                updateData();
                hideProgress();
            }
        });
    }

    private void updateData() {
        try {
            // Posts are shown newest first and limited to this cube. An SQL error keeps the
            // adapter's current list.
            postAdapter.updateData(mPostDao.queryBuilder().orderBy("modifiedTime", false).where().eq("cubeId", cube.cubeId).query());
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    private void hideProgress() {
        // All three indicators are cleared at once, whichever request finished.
        progressBar.setVisibility(View.GONE);
        swipeRefreshLayout.setRefreshing(false);
        more.setVisibility(View.GONE);
    }

    private Observer<PostListResponse> observer = new Observer<PostListResponse>() {
        @Override
        public void onCompleted() {
            progressBar.setVisibility(View.GONE);
            swipeRefreshLayout.setRefreshing(false);
        }

        @Override
        public void onError(Throwable e) {
            if (e instanceof RetrofitError) {
                NetUtils.showError(CubeActivity.this, (RetrofitError) e);
            }
        }

        @Override
        public void onNext(PostListResponse postListResponse) {
            postAdapter.updateData(postListResponse.posts);
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_cube, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        int id = item.getItemId();
        if (id == R.id.action_details) {
            Intent intent = new Intent(this, CubeDetailsActivity.class);
            // The flag is set on the shared cube object, so it also stays on this screen's copy.
            if (find) {
                cube.isSearchable = 1;
            }
            intent.putExtra(EXTRA_CUBEGSON, new Gson().toJson(cube));
            intent.putExtra(EXTRA_ROLE, role);
            startActivityForResult(intent, REQUEST_CUBEDETAILS);
        } else {
            ret =  super.onOptionsItemSelected(item);
        }

        return ret;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_PATH, photoPath);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case REQUEST_POST:
                // This is set whatever PostActivity returned, so even a cancelled post still marks
                // the cube as viewed.
                mViewedCubeId = cube.cubeId;
                // falls through
            case REQUEST_FORWARD:
                if (resultCode == RESULT_OK) {
                    refresh();
                }
                break;

            case REQUEST_TAKE_PHOTO:
                if (resultCode == RESULT_OK) {

                    // The photo is registered with the media store first. The post screen opened
                    // next reports back as REQUEST_POST, which also refreshes.
                    MediaStoreUtils.addToMedia(this, photoPath);

                    Intent intent = new Intent(this, PostActivity.class);
                    intent.putExtra("extra_cubeid", cube.cubeId);
                    intent.putExtra("extra_cubename", cube.name);
                    intent.putExtra("extra_path", photoPath);
                    startActivityForResult(intent, REQUEST_POST);
                }
                break;
            case REQUEST_CUBEDETAILS:
                if (resultCode == RESULT_OK) {
                    // The details screen sends back the possibly edited cube as JSON. It replaces
                    // the local cube here and in the adapter before posts are fetched again.
                    String cubeGson = data.getStringExtra(EXTRA_CUBEGSON);
                    cube = new Gson().fromJson(cubeGson, Cube.class);
                    postAdapter.setCube(cube);
                    refresh();

                } else if (resultCode == 1) {
                    // A result code of 1 is passed up unchanged and this screen closes.
                    setResult(1);
                    finish();
                } else if (resultCode == CubeDetailsActivity.RESULT_FOLLOW_SUCCESS) {
                    // A follow updates both role fields and userIdInCube without a refresh. The
                    // footer visibility chosen in onCreate is not recomputed.
                    cube.myRole = BaseConstants.UserRole.follower;
                    role = BaseConstants.UserRole.follower;
                    cube.userIdInCube = data.getStringExtra("extra_user_id_in_cube");
                    postAdapter.setCube(cube);
                    postAdapter.notifyDataSetChanged();
                }

                break;
            case REQUEST_COMMENTS:
                // The list reloads from the table for any result code from the comments screen.
                updateData();
                break;
        }

    }

    /**
     * With min true, sorting is ascending and returns the oldest post's time; with false it
     * returns the newest. It returns 0 when this cube has no stored posts or the query fails.
     */
    private long getModifiedTime(boolean min) {
        try {
            Post post = mPostDao.queryBuilder().orderBy("modifiedTime", min).where().eq("cubeId", cube.cubeId).queryForFirst();
            if (post != null) {
                return post.modifiedTime;
            }
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage(),e);
        }

        return 0;
    }
}
