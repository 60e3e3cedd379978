package com.solnorel.longcube.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.solnorel.longcube.BaseConstants;
import com.solnorel.longcube.LongCubeApplication;
import com.solnorel.longcube.R;
import com.solnorel.longcube.adapter.FriendPublicCubeAdapter;
import com.solnorel.longcube.model.ormlite.Cube;
import com.solnorel.longcube.retrofit.HttpCallback;
import com.solnorel.longcube.retrofit.model.InvitaionRequest;
import com.solnorel.longcube.retrofit.model.InvitationResponse;
import com.solnorel.longcube.retrofit.model.UserPublicCubesRequest;
import com.solnorel.longcube.retrofit.model.UserPublicCubesResponse;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Someone met in a cube: name, photo and public cubes, and a button that sends a friend request.
 * extra_user_id is an in-cube id from the adapters and the creator's id from CubeDetailsActivity;
 * either equal to my own hides the button.
 */
public class UserProfileActivity extends BaseActivity {
    private String userId;
    private String nickname;
    private String photoId;
    private Cube cube;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);
        userId = getIntent().getStringExtra("extra_user_id");
        nickname = getIntent().getStringExtra("extra_friend_nickname");
        photoId = getIntent().getStringExtra("extra_friend_photo_id");
        cube = new Gson().fromJson(getIntent().getStringExtra("extra_cube"), Cube.class);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(nickname);
        toolbar.setNavigationIcon(R.drawable.ic_up);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ((TextView) findViewById(R.id.name)).setText(nickname);
        Glide.with(this).load("https://filestore.example/filestorage/get?type=1&" + photoId)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .centerCrop()
                .error(R.drawable.ic_person_grey600_48dp)
                .into((ImageView) findViewById(R.id.imageView_Portrait));

        final Button addFriend = (Button) findViewById(R.id.add_friend);
        if (userId.equals(cube.userIdInCube) || userId.equals(LongCubeApplication.getAccount().getUserID())) {
            addFriend.setVisibility(View.GONE);
        }
        addFriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addFriend.setEnabled(false);
                sendInvitation(addFriend);
            }
        });

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView_PublicCube);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        final FriendPublicCubeAdapter adapter = new FriendPublicCubeAdapter(this);
        recyclerView.setAdapter(adapter);
        LongCubeApplication.getRestClient().getCubeService().getUserPublicCubes(new UserPublicCubesRequest(userId),
                new HttpCallback<UserPublicCubesResponse>(this) {
                    @Override
                    public void onResultSuccess(UserPublicCubesResponse userPublicCubesResponse, Response response) {
                        adapter.updateData(userPublicCubesResponse.cubes);
                    }
                });
    }

    private void sendInvitation(final Button addFriend) {
        InvitaionRequest request = new InvitaionRequest(userId, nickname, photoId, cube.cubeId, InvitaionRequest.TYPE_FRIEND);
        LongCubeApplication.getRestClient().getFriendService().sendInvitation(request, new HttpCallback<InvitationResponse>(this) {
            @Override
            public void onResultSuccess(InvitationResponse invitationResponse, Response response) {
                Toast.makeText(UserProfileActivity.this, R.string.friend_request_sent, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResultFailed(InvitationResponse invitationResponse, Response response) {
                if (invitationResponse.responseCode == BaseConstants.ErrorCode.error_add_friend) {
                    Toast.makeText(UserProfileActivity.this, R.string.friend_request_refused, Toast.LENGTH_SHORT).show();
                } else {
                    super.onResultFailed(invitationResponse, response);
                    addFriend.setEnabled(true);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                super.failure(error);
                addFriend.setEnabled(true);
            }
        });
    }
}
