/*
 * Shows one friend received as JSON from the friend list: the avatar, an alias field, the cubes
 * shared with that friend and the friend's public cubes. The two cube lists come from independent
 * requests started in onCreate. The menu toggles an edit mode in which the alias can be changed
 * and a new image picked. Saving uploads a picked image first and passes the returned file id to
 * the profile update; with no image picked, it sends the update directly. The remove button
 * deletes the friend on the server, then from the local table, and closes the screen.
 */
package com.solnorel.longcube.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.solnorel.longcube.BaseConstants;
import com.solnorel.longcube.DatabaseHelper;
import com.solnorel.longcube.LongCubeApplication;
import com.solnorel.longcube.R;
import com.solnorel.longcube.adapter.FriendCubeAdapter;
import com.solnorel.longcube.adapter.FriendPublicCubeAdapter;
import com.solnorel.longcube.layoutmanager.MyLinearLayoutMenager;
import com.solnorel.longcube.model.ormlite.Cube;
import com.solnorel.longcube.model.ormlite.Friend;
import com.solnorel.longcube.retrofit.HttpCallback;
import com.solnorel.longcube.retrofit.model.BaseResponse;
import com.solnorel.longcube.retrofit.model.CubeListResponse;
import com.solnorel.longcube.retrofit.model.CubeRelationRequest;
import com.solnorel.longcube.retrofit.model.FileItemResponse;
import com.solnorel.longcube.retrofit.model.FriendPublicCubesRequest;
import com.solnorel.longcube.retrofit.model.FriendRemoveRequest;
import com.solnorel.longcube.retrofit.model.UploadFriendProfileRequest;
import com.solnorel.longcube.retrofit.model.UserPublicCubesResponse;
import com.solnorel.longcube.util.FileUtils;
import com.solnorel.longcube.util.HashUtils;
import com.solnorel.longcube.util.NetUtils;
import com.google.gson.Gson;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.io.File;
import java.util.List;
import java.util.Locale;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.MultipartTypedOutput;
import retrofit.mime.TypedFile;
import retrofit.mime.TypedString;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class FriendDetailsActivity extends BaseActivity{

    public static final String EXTRA_FRIEND = "extra_friend";
    /**
     * Shared by both cube loads, so whichever response arrives last overwrites it, though each
     * adapter receives its own list.
     */
    private List<Cube> cubes;
    private FriendCubeAdapter friendCubeAdapter;
    private FriendPublicCubeAdapter friendPulicCubeAdapter;
    private Friend friend;
    private ImageView imageView;
    private ImageButton image_edit;
    private Button mRemoveFriend;
    private EditText name;
    /**
     * Request code for the image picker; onActivityResult ignores results with any other code.
     */
    private static final int REQUEST_IMAGE = 0;
    /**
     * Kept from onCreateOptionsMenu so the handlers can toggle the save item; it is null until the
     * menu is created.
     */
    private Menu menu;
    /**
     * Local path of the picked image; when it is set, saving uploads it before the profile update.
     */
    private String photoPath;
    /**
     * Remembers that save should be visible, so a rebuilt menu, for example after
     * invalidateOptionsMenu, shows it again.
     */
    private boolean isShowSaveMenuItem = false;
    private RuntimeExceptionDao<Friend, Integer> mDao;

    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_details);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_up);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // EXTRA_FRIEND must hold a Friend serialized to JSON, as FriendActivity sends it; its
        // groupId keys every request on this screen.
        friend  = new Gson().fromJson(getIntent().getStringExtra(EXTRA_FRIEND), Friend.class);
        imageView = (ImageView) findViewById(R.id.imageView);
        // The avatar is fetched by aliasPhotoId; centerCrop fills the view, and the empty photo
        // drawable is shown if loading fails.
        Glide.with(FriendDetailsActivity.this).load("https://filestore.example/filestorage/get?type=1&" + friend.aliasPhotoId)
                .centerCrop()
                .error(R.drawable.empty_photo)
                .into(imageView);
        image_edit = (ImageButton) findViewById(R.id.image_edit);
        image_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent select = new Intent(FriendDetailsActivity.this, SelectSingleImageActivity.class);
                // The picker's result comes back to onActivityResult under REQUEST_IMAGE.
                startActivityForResult(select, REQUEST_IMAGE);
            }
        });
        name = (EditText) findViewById(R.id.name);
        name.setText(friend.alias);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView_RelationCube);
        recyclerView.setHasFixedSize(true);
        MyLinearLayoutMenager layoutManager = new MyLinearLayoutMenager(FriendDetailsActivity.this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        friendCubeAdapter = new FriendCubeAdapter(FriendDetailsActivity.this);
        recyclerView.setAdapter(friendCubeAdapter);


        RecyclerView recyclerView_CommonCubes = (RecyclerView) findViewById(R.id.recyclerView_PublicCube);
        recyclerView_CommonCubes.setHasFixedSize(true);
        MyLinearLayoutMenager CommoncubesLayoutManager = new MyLinearLayoutMenager(FriendDetailsActivity.this, LinearLayoutManager.VERTICAL, false);
        recyclerView_CommonCubes.setLayoutManager(CommoncubesLayoutManager);
        friendPulicCubeAdapter = new FriendPublicCubeAdapter(FriendDetailsActivity.this);
        recyclerView_CommonCubes.setAdapter(friendPulicCubeAdapter);

        mRemoveFriend = (Button) findViewById(R.id.remove_friend_btn);
        mRemoveFriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeFriend();
            }
        });

        mDao = OpenHelperManager.getHelper(this, DatabaseHelper.class).getFriendDao();
        // Both cube lists start loading in parallel; only loadPublicCubes hides the progress bar.
        load();
        loadPublicCubes();


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present
        getMenuInflater().inflate(R.menu.menu_friend_details, menu);
        this.menu = menu;
        // A rebuilt menu starts from the inflated resource, so the save item is made visible again
        // here while edit mode is still on.
        if(isShowSaveMenuItem) {
            MenuItem save = menu.findItem(R.id.action_save);
            save.setVisible(true);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_edit) {
            // Entering edit mode shows save and unlocks the name and image controls through
            // setEdit.
            isShowSaveMenuItem = true;
            MenuItem save = menu.findItem(R.id.action_save);
            save.setVisible(true);
            setEdit();
            return true;
        } else if(id == R.id.action_save) {
            // Leaving edit mode hides save and the image button before the requests are sent, so
            // another save needs another edit.
            isShowSaveMenuItem = false;
            MenuItem save = menu.findItem(R.id.action_save);
            save.setVisible(false);
            image_edit.setVisibility(View.GONE);
            // With a picked image, the profile update waits for the upload to return a file id;
            // without one, the update is sent at once with an empty photo id.
            if(photoPath != null)
                uploadPortrait();
            else
                UpdateFriendProfile("");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == REQUEST_IMAGE && resultCode == RESULT_OK){
            MenuItem save = menu.findItem(R.id.action_save);
            save.setVisible(true);
            // The picker returns the chosen file under extra_path; the local file is previewed
            // right away, before any upload.
            photoPath = data.getStringExtra("extra_path");
            Glide.with(FriendDetailsActivity.this).load(photoPath).centerCrop().error(R.drawable.empty_photo).into(imageView);
            // Rebuilds the menu, and onCreateOptionsMenu then decides save visibility again from
            // isShowSaveMenuItem.
            invalidateOptionsMenu();
        }
    }

    private void load(){
        // Loads the cubes shared with this friend; the response is observed on the main thread so
        // the observer can update the adapter directly.
        LongCubeApplication.getRestClient().getFriendService().getCommonCubes(new CubeRelationRequest(friend.groupId))
                .cache()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    private void loadPublicCubes() {
        LongCubeApplication.getRestClient().getCubeService().getFriendPublicCubes(new FriendPublicCubesRequest(friend.groupId), new HttpCallback<UserPublicCubesResponse>(FriendDetailsActivity.this) {
            @Override
            public void onResultSuccess(UserPublicCubesResponse userPublicCubesResponse, Response response) {
                cubes = userPublicCubesResponse.cubes;
                updatePublicCubeAdapter(cubes);
            }

            // Both overrides call super first and then hide the progress bar, so it disappears
            // whether the request succeeds or fails.
            @Override
            public void success(UserPublicCubesResponse userPublicCubesResponse, Response response) {
                super.success(userPublicCubesResponse, response);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void failure(RetrofitError error) {
                super.failure(error);
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    private Observer<CubeListResponse> observer = new Observer<CubeListResponse>() {
        @Override
        public void onCompleted() {

        }

        @Override
        public void onError(Throwable e) {
            // Only Retrofit errors are shown; other errors are dropped without a message.
            if (e instanceof RetrofitError) {
                NetUtils.showError(FriendDetailsActivity.this, (RetrofitError) e);
            }
        }

        @Override
        public void onNext(CubeListResponse cubeListResponse) {
            // Any other response code leaves the shared-cube list unchanged.
            if (cubeListResponse.responseCode == BaseConstants.RESPONSECODE_OK) {
                cubes = cubeListResponse.cubes;
                updateAdapter(cubes);//UI更新
            }
        }
    };

    private void updateAdapter(List<Cube> data) {
        cubes = data;
        friendCubeAdapter.updateData(cubes);
    }

    private void updatePublicCubeAdapter(List<Cube> data) {
        cubes = data;
        friendPulicCubeAdapter.updateData(cubes);
    }

    private void setEdit(){
        image_edit.setVisibility(View.VISIBLE);
        name.setEnabled(true);
        // Putting the cursor at the end lets the user append to the alias; for "Ann" the selection
        // goes to position 3.
        int pos = name.getText().length();
        name.setSelection(pos);
    }

    private void uploadPortrait(){
        MultipartTypedOutput multipartTypedOutput = new MultipartTypedOutput();
        File file = new File(photoPath);
        // The part named after the file carries the file's SHA-256 digest, sent next to the file
        // part with its MIME type.
        multipartTypedOutput.addPart((file.getName()), new TypedString(HashUtils.getDigestForFile(photoPath, "SHA-256")));
        multipartTypedOutput.addPart("file", new TypedFile(FileUtils.getMimeType(photoPath), new File(photoPath)));

        // The upload sends the account's user id, token and the device language along with the
        // multipart body.
        LongCubeApplication.getFileService().uploadFile(LongCubeApplication.getAccount().getUserID(),
                LongCubeApplication.getAccount().getUserToken(),
                Locale.getDefault().getLanguage(),
                multipartTypedOutput,
                new HttpCallback<FileItemResponse>(FriendDetailsActivity.this) {
                    @Override
                    public void onResultSuccess(FileItemResponse fileItemResponse, Response response) {
                        // Only the first returned file id is used; the profile update then carries
                        // both the new photo id and the current name.
                        UpdateFriendProfile(fileItemResponse.fileIds.get(0).fileId);
                    }
                });
    }

    private void UpdateFriendProfile(String photoId){
        // The alias sent is whatever the name field holds at save time.
        LongCubeApplication.getRestClient().getFriendService().updateFriendProfile(new UploadFriendProfileRequest(friend.groupId, photoId, name.getText().toString()), new HttpCallback<BaseResponse>(FriendDetailsActivity.this) {
            @Override
            public void onResultSuccess(BaseResponse baseResponse, Response response) {
                Toast.makeText(FriendDetailsActivity.this, getResources().getString(R.string.save_success), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void removeFriend() {
        final FriendRemoveRequest request = new FriendRemoveRequest(friend.groupId);
        LongCubeApplication.getRestClient().getFriendService().removeFriend(request, new HttpCallback<BaseResponse>(this) {


            @Override
            public void onResultSuccess(BaseResponse baseResponse, Response response) {
                Toast.makeText(FriendDetailsActivity.this, R.string.remove_friend_success_msg, Toast.LENGTH_SHORT).show();
                // The local row is removed only after the server confirms, and then the screen
                // closes.
                mDao.delete(friend);
                FriendDetailsActivity.this.finish();
            }
        });
    }
}
