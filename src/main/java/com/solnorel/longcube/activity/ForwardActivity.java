package com.solnorel.longcube.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.solnorel.longcube.DatabaseHelper;
import com.solnorel.longcube.LongCubeApplication;
import com.solnorel.longcube.R;
import com.solnorel.longcube.adapter.ForwardCubeAdapter;
import com.solnorel.longcube.model.ormlite.Cube;
import com.solnorel.longcube.retrofit.HttpCallback;
import com.solnorel.longcube.retrofit.model.CreatePostResponse;
import com.solnorel.longcube.retrofit.model.ForwardPost;

import retrofit.client.Response;

/**
 * Lists my cubes from the cube table. After a confirm, the chosen cube receives the post
 * extra_postid through /post/forwardToCube, and RESULT_OK makes CubeActivity refresh.
 */
public class ForwardActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forward);
        final String postId = getIntent().getStringExtra("extra_postid");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.send_to);
        toolbar.setNavigationIcon(R.drawable.ic_up);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ForwardCubeAdapter adapter = new ForwardCubeAdapter(this, new ForwardCubeAdapter.OnItemClickListener() {
            @Override
            public void OnItemClick(final Cube cube) {
                new AlertDialog.Builder(ForwardActivity.this).setTitle(R.string.send_to).setMessage(cube.name)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                forward(cube.cubeId, postId);
                            }
                        }).show();
            }
        });
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        adapter.updateData(OpenHelperManager.getHelper(this, DatabaseHelper.class).getCubeDao().queryForAll());
    }

    private void forward(String cubeId, String postId) {
        LongCubeApplication.getRestClient().getPostService().forwardPost(new ForwardPost(cubeId, postId),
                new HttpCallback<CreatePostResponse>(this) {
                    @Override
                    public void onResultSuccess(CreatePostResponse createPostResponse, Response response) {
                        setResult(RESULT_OK);
                        finish();
                    }
                });
    }
}
