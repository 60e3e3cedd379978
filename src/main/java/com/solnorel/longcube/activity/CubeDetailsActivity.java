/*
 * Shows one cube's profile, passed in as JSON, and lets the caller's role decide what can be
 * edited: the creator can change the cube photo, name, description and the followable and
 * searchable switches, while the in-cube portrait and name fields are open to every role. onCreate
 * builds the views and starts two background loads, the member list through an Rx observable and
 * the cube details through a callback. Saving is a chain of requests in which each success starts
 * the next: an optional cube photo upload, an optional portrait upload, the per-user profile
 * update, then the cube profile update for a creator. The fields photoPath, myPortraitPath, fileId
 * and myPortraitId carry state between the steps. The outcome goes back to the caller through
 * setResult, either as the updated cube in JSON or as RESULT_FOLLOW_SUCCESS after a follow.
 */
package com.solnorel.longcube.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.solnorel.longcube.BaseConstants;
import com.solnorel.longcube.LongCubeApplication;
import com.solnorel.longcube.R;
import com.solnorel.longcube.event.RefreshCubeEvent;
import com.solnorel.longcube.model.ormlite.Cube;
import com.solnorel.longcube.retrofit.HttpCallback;
import com.solnorel.longcube.retrofit.model.BaseResponse;
import com.solnorel.longcube.retrofit.model.CubeProfile;
import com.solnorel.longcube.retrofit.model.CubeProfileResponse;
import com.solnorel.longcube.retrofit.model.CubeUserProfileRequest;
import com.solnorel.longcube.retrofit.model.CubeUsersRequest;
import com.solnorel.longcube.retrofit.model.CubeUsersResponse;
import com.solnorel.longcube.retrofit.model.FileItemResponse;
import com.solnorel.longcube.retrofit.model.FollowCubeResponse;
import com.solnorel.longcube.retrofit.model.MemeberQuitRequest;
import com.solnorel.longcube.retrofit.model.RequestCube;
import com.solnorel.longcube.retrofit.model.User;
import com.solnorel.longcube.util.DateTimeUtils;
import com.solnorel.longcube.util.FileUtils;
import com.solnorel.longcube.util.HashUtils;
import com.solnorel.longcube.util.NetUtils;
import com.google.gson.Gson;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.Arrays;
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

/**
 * 管理员可编辑cube profile，非管理员只能查看profile
 */
public class CubeDetailsActivity extends BaseActivity {
    /**
     * Cube photo view; it only reacts to clicks when the role is creator.
     */
    private ImageView imageView;
    private EditText name;
    private EditText description;
    private TextView creator;
    private Switch mFollowable;
    private Switch search;
    private Button mFollowBtn;
    private LinearLayout ll_CubePrivacy;
    /**
     * Local path of a newly picked cube photo, or null while the photo is unchanged. When it is
     * set, the save button shows and attemptUpdate starts with uploadFile. It is kept across
     * recreation under KEY_PATH.
     */
    private String photoPath;
    public static final String EXTRA_CUBEGSON = "extra_cubegson";
    public static final String EXTRA_ROLE = "extra_role";
    public static final String EXTRA_USER_ID_IN_CUBE = "extra_user_id_in_cube";
    private static final String KEY_PATH = "key_path";
    /**
     * Request codes that tell onActivityResult which picker or screen returned; REQUEST_CUBE_USER
     * below is the third.
     */
    private static final int REQUEST_IMAGE = 0;
    private static final int REQUEST_PORTRAIT_IMAGE = 1;
    /**
     * Result code handed back to the caller after a follow succeeds, together with
     * EXTRA_USER_ID_IN_CUBE.
     */
    public static final int RESULT_FOLLOW_SUCCESS = 4;

    private Button btn_Reccommend;
    private Button btn_InviteMember;
    private RelativeLayout rlMyPortrait;

    /**
     * Role from EXTRA_ROLE, which defaults to none when absent. It decides which fields are
     * enabled and what the quit button does. The invite button and the save chain check
     * cube.myRole instead.
     */
    private int role;

    private EditText editText_MyName;
    private String cubeName;
    private String cubeDescription;
    /**
     * File id returned by the cube photo upload; while it is null, updateProfile resends the
     * existing cube.profilePhotoId.
     */
    private String fileId;
    private ImageView imageView_MyPortrait;

    private Button btn_Save;//保存按钮

    /**
     * File id returned by the portrait upload; it stays null unless a portrait was picked and
     * uploaded, and is then sent as null in the user profile request.
     */
    private String myPortraitId;
    /**
     * Local path of a newly picked in-cube portrait, or null while the portrait is unchanged; it
     * is set from the picker result in onActivityResult.
     */
    private String myPortraitPath;
    /**
     * Baseline for the in-cube name in showSaveButton, so that the field's initial text does not
     * count as an edit.
     */
    private String myNameInCube;
    /**
     * Cube parsed from the intent extra. It is updated in place after a successful save and then
     * returned to the caller as JSON.
     */
    private Cube cube;
    private View mOwnerRow;
    private View mCubeUserContainer;
    private static final int REQUEST_CUBE_USER = 2;
    /**
     * Member list. It stays null until loadUsers delivers an OK response or CubeUsersActivity
     * returns one, and clicks on the member container do nothing while it is null.
     */
    private List<User> mCubeUsers;

    /**
     * Created by showProgressDialog on each save click; the save chain's callbacks dismiss it when
     * the chain ends or fails.
     */
    public ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cube_details);
        // The whole screen reads from this cube, so the extra must hold a serialized Cube.
        String cubeJson = getIntent().getStringExtra(EXTRA_CUBEGSON);
        cube = new Gson().fromJson(cubeJson, Cube.class);
        // With the default role none, the follow button shows and initQuitButton hides the quit
        // button.
        role = getIntent().getIntExtra(EXTRA_ROLE, BaseConstants.UserRole.none);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.cube_details);
        toolbar.setNavigationIcon(R.drawable.ic_up);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        imageView = (ImageView) findViewById(R.id.imageView);
        // Restoring the picked photo path lets a recreated screen keep showing the local pick
        // instead of the server photo.
        if (savedInstanceState != null) {
            photoPath = savedInstanceState.getString(KEY_PATH);
        }
        // Loads the server photo by profilePhotoId unless a local photo was picked. If loading
        // fails, the fallback drawable depends on whether the template is classnote.
        Glide.with(this).load(photoPath == null ?
                "https://files.app.example/filestorage/get?type=1&"
                        + cube.profilePhotoId
                : photoPath
        ).centerCrop().error(
                cube.templateId == BaseConstants.CubeType.classnote ? R.drawable.class_cube : R.drawable.life_cube
        ).into(imageView);

        if (role == BaseConstants.UserRole.creator) {
            // Only the creator can pick a new cube photo; the chosen path comes back under
            // REQUEST_IMAGE.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(CubeDetailsActivity.this, SelectSingleImageActivity.class);
                    startActivityForResult(intent, REQUEST_IMAGE);
                }
            });
        }
        name = (EditText) findViewById(R.id.name);
        name.setText(cube.name);

        if (role == BaseConstants.UserRole.creator) {
            name.setEnabled(true);
            // This watcher only rebuilds the options menu; onEditTextListner adds a second watcher
            // that refreshes the save button.
            name.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    invalidateOptionsMenu();
                }
            });
        } else {
            name.setEnabled(false);
        }

        mOwnerRow = findViewById(R.id.owner_row);
        // Opens the creator's profile, passing the creator's id, nickname and photo id plus the
        // whole cube as JSON.
        mOwnerRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CubeDetailsActivity.this, UserProfileActivity.class);
                intent.putExtra("extra_user_id", cube.creatorId);
                intent.putExtra("extra_cube", new Gson().toJson(cube));
                intent.putExtra("extra_friend_nickname", cube.creator);
                intent.putExtra("extra_friend_photo_id", cube.creatorProfilePhotoId);
                startActivity(intent);
            }
        });
        creator = (TextView) findViewById(R.id.creator);
        creator.setText(cube.creator);
        TextView time = (TextView) findViewById(R.id.time);
        // Shows only the year and month of the creation time, as formatted by DateTimeUtils.
        time.setText(DateTimeUtils.getYearMonth(cube.createdTime));
        description = (EditText) findViewById(R.id.descrpition);
        if (role == BaseConstants.UserRole.creator) {
            description.setEnabled(true);
            description.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    invalidateOptionsMenu();
                }
            });
        } else {
            description.setEnabled(false);
        }

        mFollowable = (Switch) findViewById(R.id.followable);
        // The server keeps both flags as 1 or 0, and a checked switch maps to 1. A toggle only
        // rebuilds the menu, and the change is weighed in showSaveButton the next time it runs.
        mFollowable.setChecked(cube.isFollowable == 1);

        if (role == BaseConstants.UserRole.creator) {
            mFollowable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    invalidateOptionsMenu();
                }
            });
        } else {
            mFollowable.setEnabled(false);
        }

        search = (Switch) findViewById(R.id.search);
        search.setChecked(cube.isSearchable == 1);

        if (role == BaseConstants.UserRole.creator) {
            search.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    invalidateOptionsMenu();
                }
            });
        } else {
            search.setEnabled(false);
        }

        initQuitButton();
        rlMyPortrait = (RelativeLayout) findViewById(R.id.relativeLayout_MyPortrait);
        // The portrait row is clickable for every role; the picked path comes back under
        // REQUEST_PORTRAIT_IMAGE.
        rlMyPortrait.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(CubeDetailsActivity.this, SelectSingleImageActivity.class);
                startActivityForResult(i, REQUEST_PORTRAIT_IMAGE);
            }
        });

        editText_MyName = (EditText) findViewById(R.id.editText_Name);
        // With no in-cube name, the account nickname is shown. myNameInCube gets the same value,
        // so the unedited field matches the baseline and the save button stays hidden.
        if (cube.userNameInCube != null) {
            editText_MyName.setText(cube.userNameInCube);
            myNameInCube = cube.userNameInCube;
        } else {
            editText_MyName.setText(LongCubeApplication.getAccount().getNickname());
            myNameInCube = LongCubeApplication.getAccount().getNickname();
        }
        editText_MyName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                invalidateOptionsMenu();
            }
        });
        imageView_MyPortrait = (ImageView) findViewById(R.id.imageView_Portrait);
        // Loads the in-cube portrait by its photo id and caches the original source data on disk.
        // A grey person icon shows if loading fails.
        Glide.with(this).load(
                "https://files.app.example/filestorage/get?type=1&"
                        + cube.userProfilePhotoIdInCube
        ).diskCacheStrategy(DiskCacheStrategy.SOURCE).centerCrop().error(R.drawable.ic_person_grey600_48dp).into(imageView_MyPortrait);

        btn_Reccommend = (Button) findViewById(R.id.button_Recommand);
        // Opens the friend list in recommend mode for this cube.
        btn_Reccommend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(CubeDetailsActivity.this, FriendActivity.class);
                i.putExtra("extra_cubeid", cube.cubeId);
                i.putExtra("recommend_cube", true);
                startActivity(i);
            }
        });
        btn_InviteMember = (Button) findViewById(R.id.button_InviteMember);
        // Visibility follows cube.myRole, not the role extra, so a creator only sees the invite
        // button if the parsed cube says so.
        if (cube.myRole == BaseConstants.UserRole.creator) {
            btn_InviteMember.setVisibility(View.VISIBLE);
        } else {
            btn_InviteMember.setVisibility(View.GONE);
        }
        btn_InviteMember.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(CubeDetailsActivity.this, FriendActivity.class);
                i.putExtra("extra_cubeid", cube.cubeId);
                i.putExtra("invite_member", true);
                startActivity(i);
            }
        });

        mFollowBtn = (Button) findViewById(R.id.button_follow);
        // Following is offered only to users with no role in the cube.
        mFollowBtn.setVisibility(role == BaseConstants.UserRole.none ? View.VISIBLE : View.GONE);
        mFollowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                followCube();
            }
        });

        mCubeUserContainer = findViewById(R.id.cube_user_container);
        // Opens the member list once it has loaded. The screen may return an edited list under
        // REQUEST_CUBE_USER, which then replaces mCubeUsers.
        mCubeUserContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCubeUsers != null) {
                    Intent intent = new Intent(CubeDetailsActivity.this, CubeUsersActivity.class);
                    intent.putExtra("extra_cube_users", new Gson().toJson(mCubeUsers));
                    intent.putExtra("extra_cube", new Gson().toJson(cube));
                    startActivityForResult(intent, REQUEST_CUBE_USER);
                }
            }
        });

        ll_CubePrivacy = (LinearLayout) findViewById(R.id.ll_cubePrivacy);
        // The privacy switches are shown only to the creator.
        if (role == BaseConstants.UserRole.creator) {
            ll_CubePrivacy.setVisibility(View.VISIBLE);
        } else {
            ll_CubePrivacy.setVisibility(View.GONE);
        }

        btn_Save = (Button) findViewById(R.id.button_save);
        btn_Save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // attemptUpdate only starts asynchronous requests. The dialog is created next, and
                // the chain's callbacks dismiss it when they finish or fail.
                attemptUpdate();
                showProgressDialog();
            }
        });

        // The member list and the cube details load in parallel. The details result overwrites the
        // description and creator shown from the intent.
        loadUsers();

        getCubeDetail();

        // Adds the watchers that keep the save button in step with the text fields; they also fire
        // when getCubeDetail sets the description.
        onEditTextListner();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-evaluates the save button after returning from a picker, because onActivityResult may
        // have set photoPath or myPortraitPath.
        showSaveButton();
    }

    /**
     * Chooses the quit button's label and request by role. One callback serves all three requests,
     * and on success it returns result code 1, which differs from RESULT_OK (-1), then closes.
     */
    private void initQuitButton() {
        Button button = (Button) findViewById(R.id.quit_button);
        DialogInterface.OnClickListener onClickListener;
        HttpCallback<BaseResponse> callback = new HttpCallback<BaseResponse>(this) {
            @Override
            public void onResultSuccess(BaseResponse baseResponse, Response response) {
                setResult(1);
                finish();
            }

            // Transport errors are shown, and the screen stays as it was.
            @Override
            public void failure(RetrofitError error) {
                super.failure(error);
            }
        };
        switch (role) {
            // The creator deletes the cube through the cube service.
            case BaseConstants.UserRole.creator:
                button.setText(R.string.delete_and_leave);
                onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LongCubeApplication.getRestClient().
                                getCubeService().
                                deleteCube(
                                        new RequestCube(cube.cubeId),
                                        callback);
                    }
                };
                break;
            // A member leaves through the member service.
            case BaseConstants.UserRole.member:
                button.setText(R.string.leave);
                onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LongCubeApplication.getRestClient().
                                getMemberService().
                                quitCube(new MemeberQuitRequest(cube.cubeId), callback);
                    }
                };
                break;
            // A follower leaves through the cube service's quitCube.
            case BaseConstants.UserRole.follower:
                button.setText(R.string.unfollow);
                onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LongCubeApplication.getRestClient().
                                getCubeService().
                                quitCube(new RequestCube(cube.cubeId), callback);
                    }
                };
                break;
            // Any other role hides the button and returns before a click listener is set.
            default:
                button.setVisibility(View.GONE);
                return;
        }
        // A final copy is needed so the click listener below can capture the chosen dialog action.
        final DialogInterface.OnClickListener listener = onClickListener;
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for confirmation first. Only the positive button sends the request, and the
                // negative button just closes the dialog.
                new AlertDialog.Builder(CubeDetailsActivity.this).setTitle(role == BaseConstants.UserRole.creator ? R.string.delete_and_leave : R.string.unfollow)
                        .setMessage(R.string.delete_and_leave_message)
                        .setPositiveButton(R.string.ok, listener)
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).show();
            }
        });
    }

    /**
     * 改变保存按钮的显示与否
     */
    private void showSaveButton() {
        //如果相关字段没有编辑或者编辑后的与原来一样，则不显示保存按钮，否则显示
        if (photoPath == null && myPortraitPath == null
                && name.getText().toString().equals(cube.name)
                && description.getText().toString().equals(cube.description)
                && editText_MyName.getText().toString().equals(myNameInCube)
                && (mFollowable.isChecked() ? 1 : 0) == cube.isFollowable
                && (search.isChecked() ? 1 : 0) == cube.isSearchable) {
            // For example, turning on the followable switch while cube.isFollowable is 0 compares
            // 1 with 0, so the button stays visible.
            btn_Save.setVisibility(View.GONE);
        } else {
            btn_Save.setVisibility(View.VISIBLE);
        }
    }

    /**
     * These second watchers call showSaveButton on each change, including programmatic setText
     * calls.
     */
    private void onEditTextListner() {
        name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                showSaveButton();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        description.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                showSaveButton();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        editText_MyName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                showSaveButton();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * 点击follow
     */
    private void followCube() {
        // Sends the cube id with the account's nickname and photo as the follower's identity in
        // the cube.
        LongCubeApplication.getRestClient().getCubeService().followCube(new RequestCube(
                cube.cubeId,
                LongCubeApplication.getAccount().getNickname(),
                LongCubeApplication.getAccount().getPhoto()), new HttpCallback<FollowCubeResponse>(this) {
            @Override
            public void onResultSuccess(FollowCubeResponse followCubeResponse, Response response) {
                Toast.makeText(CubeDetailsActivity.this, R.string.follow_success, Toast.LENGTH_SHORT).show();
                Intent i = new Intent();
                // Hands the new in-cube user id to the caller, then closes; failures fall to
                // HttpCallback's default handling.
                i.putExtra(EXTRA_USER_ID_IN_CUBE, followCubeResponse.userIdInCube);
                setResult(RESULT_FOLLOW_SUCCESS, i);
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_IMAGE:
                if (resultCode == RESULT_OK) {
                    // Setting photoPath makes the save button show on resume, and the next save
                    // upload this file.
                    photoPath = data.getStringExtra("extra_path");
                    Glide.with(this).load(photoPath).centerCrop().error(R.drawable.empty_photo).into(imageView);
                }
                break;
            case REQUEST_PORTRAIT_IMAGE:
                if (resultCode == RESULT_OK) {
                    myPortraitPath = data.getStringExtra("extra_path");
                    Log.v("myPortraitPath = ", myPortraitPath);
                    // Only a non-null path is loaded into the portrait view; the path itself is
                    // assigned either way.
                    if (myPortraitPath != null) {
                        Glide.with(this).load(myPortraitPath).diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                .centerCrop().into(imageView_MyPortrait);
                    }
                }
                break;
            case REQUEST_CUBE_USER:
                if (resultCode == RESULT_OK) {
                    String userJson = data.getStringExtra("extra_cube_users");
                    // Replaces the member list with the returned one. Arrays.asList gives a
                    // fixed-size list backed by the array.
                    User[] users = new Gson().fromJson(userJson, User[].class);
                    mCubeUsers = Arrays.asList(users);
                    mCubeUserContainer.setClickable(true);
                }
                break;
        }
        // The menu is rebuilt after every result, including cancelled ones.
        invalidateOptionsMenu();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the cube photo path is saved; it is read back in onCreate.
        outState.putString(KEY_PATH, photoPath);
    }

    /**
     * Runs the save chain in a fixed order: cube photo upload, then portrait upload, then the user
     * profile, then the cube profile for a creator. With both images picked, the path is
     * uploadFile, uploadUserPortrait, upadateUserProfile and updateProfile. With neither picked,
     * it goes straight to the profile update. The third branch is reached only when photoPath is
     * null.
     */
    private void attemptUpdate() {
        invalidateOptionsMenu();
        if (photoPath == null && myPortraitPath == null) {
            upadateUserProfile();
        } else if (photoPath != null) {
            uploadFile();
        } else if (myPortraitPath != null) {
            uploadUserPortrait();
        }
    }

    private void uploadFile() {
        // The multipart body has a part named after the file that holds its SHA-256 digest,
        // followed by the file itself sent as image/jpeg.
        MultipartTypedOutput multipartTypedOutput = new MultipartTypedOutput();
        File file = new File(photoPath);
        multipartTypedOutput.addPart(file.getName(), new TypedString(HashUtils.getDigestForFile(photoPath, "SHA-256")));
        multipartTypedOutput.addPart("file", new TypedFile("image/jpeg", file));
        // The upload is authorized with the account's user id and token and tagged with the device
        // language.
        LongCubeApplication.getFileService().uploadFile(LongCubeApplication.getAccount().getUserID(), LongCubeApplication.getAccount().getUserToken(),
                Locale.getDefault().getLanguage(), multipartTypedOutput, new UploadCallback() {
                    @Override
                    public void onResultSuccess(FileItemResponse fileItemResponse, Response response) {
                        // Only the first returned file id is used, and the next step runs only
                        // from here, after the upload succeeds.
                        fileId = fileItemResponse.fileIds.get(0).fileId;
                        //如果圈更改头像的同时，也更改了个人头像
                        if (myPortraitPath != null) {
                            uploadUserPortrait();
                        } else {
                            upadateUserProfile();
                        }
                    }
                });
    }

    /**
     * 上传圈内个人头像
     */
    private void uploadUserPortrait() {
        MultipartTypedOutput multipartTypedOutput = new MultipartTypedOutput();
        File file = new File(myPortraitPath);
        multipartTypedOutput.addPart(file.getName(), new TypedString(HashUtils.getDigestForFile(myPortraitPath, "SHA-256")));
        // The portrait's MIME type comes from FileUtils for its path, unlike the fixed JPEG type
        // used for the cube photo.
        multipartTypedOutput.addPart("file", new TypedFile(FileUtils.getMimeType(myPortraitPath), new File(myPortraitPath)));
        LongCubeApplication.getFileService().uploadFile(LongCubeApplication.getAccount().getUserID(), LongCubeApplication.getAccount().getUserToken(),
                Locale.getDefault().getLanguage(), multipartTypedOutput, new UploadCallback() {
                    @Override
                    public void onResultSuccess(FileItemResponse fileItemResponse, Response response) {
                        // Stores the id for the user profile request, which is always the next
                        // step.
                        myPortraitId = fileItemResponse.fileIds.get(0).fileId;
                        Log.v("myPortraitId", myPortraitId);
                        upadateUserProfile();
                    }
                });
    }

    private void updateProfile() {
        // The cube photo id is the new upload's id when one exists, otherwise the current one. The
        // switch states are sent as 1 or 0.
        LongCubeApplication.getRestClient().getCubeService().updateCubeProfile(new CubeProfile(cube.cubeId,
                        name.getText().toString(),
                        editText_MyName.getText().toString(),
                        description.getText().toString(),
                        fileId == null ? cube.profilePhotoId : fileId,
                        mFollowable.isChecked() ? 1 : 0,
                        search.isChecked() ? 1 : 0
                ),
                new HttpCallback<CubeProfileResponse>(this) {
                    @Override
                    public void onResultSuccess(CubeProfileResponse cubeProfileResponse, Response response) {
                        // On success the local cube takes the photo id from the response and the
                        // other values from the form. Listeners get a RefreshCubeEvent, and the
                        // caller gets RESULT_OK with the cube as JSON.
                        cube.profilePhotoId = cubeProfileResponse.profilePhotoId;
                        if (myPortraitId != null) {
                            cube.userProfilePhotoIdInCube = myPortraitId;
                        }
                        cube.userNameInCube = editText_MyName.getText().toString();
                        cube.name = name.getText().toString();
                        cube.description = description.getText().toString();
                        cube.isSearchable = search.isChecked() ? 1 : 0;
                        cube.isFollowable = mFollowable.isChecked() ? 1 : 0;

                        EventBus.getDefault().post(new RefreshCubeEvent());
                        Intent intent = new Intent();
                        intent.putExtra(EXTRA_CUBEGSON, new Gson().toJson(cube));
                        setResult(RESULT_OK, intent);
                        finish();
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onAPINotSupport(CubeProfileResponse cubeProfileResponse, Response response) {
                        // Every non-success outcome dismisses the dialog after the base handling,
                        // and the screen stays open for another try.
                        super.onAPINotSupport(cubeProfileResponse, response);
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onResultFailed(CubeProfileResponse cubeProfileResponse, Response response) {
                        super.onResultFailed(cubeProfileResponse, response);
                        progressDialog.dismiss();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        super.failure(error);
                        progressDialog.dismiss();
                    }
                });
    }

    private void upadateUserProfile() {
        // Updates this user's entry in the cube with the current name field and the uploaded
        // portrait id.
        LongCubeApplication.getRestClient().getCubeService().updateCubeUserProfile(
                new CubeUserProfileRequest(cube.userIdInCube,
                        editText_MyName.getText().toString(), myPortraitId
                ), new HttpCallback<CubeProfileResponse>(this) {
                    @Override
                    public void onResultSuccess(CubeProfileResponse cubeProfileResponse, Response response) {
                        // update user profile 成功后再更新cube profile
                        if (cube.myRole == BaseConstants.UserRole.creator) {
                            updateProfile();
                        } else {
                            // For other roles the chain ends here, and the returned cube carries
                            // just the new in-cube name and any new portrait id.
                            progressDialog.dismiss();
                            Intent intent = new Intent();
                            if (myPortraitId != null) {
                                cube.userProfilePhotoIdInCube = myPortraitId;
                            }
                            cube.userNameInCube = editText_MyName.getText().toString();
                            intent.putExtra(EXTRA_CUBEGSON, new Gson().toJson(cube));
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    }

                    @Override
                    public void onAPINotSupport(CubeProfileResponse cubeProfileResponse, Response response) {
                        // Each failure path ends the chain and removes the dialog.
                        super.onAPINotSupport(cubeProfileResponse, response);
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onResultFailed(CubeProfileResponse cubeProfileResponse, Response response) {
                        super.onResultFailed(cubeProfileResponse, response);
                        progressDialog.dismiss();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        super.failure(error);
                        progressDialog.dismiss();
                    }
                });
    }

    /**
     * get the cube detail info
     */
    private void getCubeDetail() {
        // Fetches the current description and creator name for the cube.
        LongCubeApplication.getRestClient().getCubeService().getCubeDetail(
                new RequestCube(cube.cubeId),
                new HttpCallback<CubeProfileResponse>(this) {
                    @Override
                    public void onResultSuccess(CubeProfileResponse cubeProfileResponse, Response response) {
                        // The server description goes into cube first, so showSaveButton treats
                        // it, not the intent's value, as the unedited baseline.
                        cube.description = cubeProfileResponse.description;
                        if (!cubeProfileResponse.description.isEmpty()) {
                            description.setText(cube.description);
                        } else {
                            // An empty description shows a grey placeholder hint instead of text.
                            description.setHint(getResources().getString(R.string.no_description));
                            description.setHintTextColor(getResources().getColor(R.color.gray));
                        }
                        creator.setText(cubeProfileResponse.creator);
                        // The fresh baseline can change whether the save button should show.
                        showSaveButton();
                    }

                    @Override
                    public void onAPINotSupport(CubeProfileResponse cubeProfileResponse, Response response) {
                        super.onAPINotSupport(cubeProfileResponse, response);
                    }

                    @Override
                    public void onResultFailed(CubeProfileResponse cubeProfileResponse, Response response) {
                        super.onResultFailed(cubeProfileResponse, response);
                    }
                });
    }

    /**
     * 加载所有成员
     */
    private void loadUsers() {
        // The request runs on a new thread, and results are delivered on the main thread so
        // observer can update fields safely. cache() replays the single response to later
        // subscribers.
        LongCubeApplication
                .getRestClient()
                .getCubeService()
                .getCubeUsers(new CubeUsersRequest(cube.cubeId))
                .cache()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }


    /**
     * Result of the column calculation below: the column count per row and each column's width.
     */
    class ColumnInfo {
        public int width = 0;
        public int countInRow = 0;
    }


    /**
     * Fits columns of a target width into the screen width, stretching or shrinking them to use
     * the remainder. With 1080, 200 and 10: 80 is left over, which is under half of 200, so 6
     * columns each shrink by 80/6 = 13 to 187. Padding then takes 7*10/6 = 11, giving 176. With
     * 1000 and 400, the 200 left over is at least half, so 2 columns stretch by 100 to 500. width
     * is a divisor and must not be zero.
     */
    private ColumnInfo calculateColumnWidthAndCountInRow(int screenWidth, int width, int padding) {
        ColumnInfo colInfo = new ColumnInfo();
        int space = screenWidth % width;
        int colCount;

        if (space == 0) {
            colCount = screenWidth / width;
        } else {
            if (space >= width / 2) { // Stretch columns
                colCount = screenWidth / width;
                width += (width - space) / colCount;
            } else {  //Shrink the columns
                colCount = screenWidth / width + 1;
                width -= (space / colCount);
            }
        }
        colInfo.countInRow = colCount;
        // Spreads the padding of colCount+1 gaps over the columns, using integer division.
        colInfo.width = width - ((colCount + 1) * padding / colCount);

        return colInfo;
    }

    /**
     * An upload of the save chain. A refused or failed one ends the chain, and the dialog goes.
     */
    private abstract class UploadCallback extends HttpCallback<FileItemResponse> {
        /**
         * Binds each upload callback to this activity as its context.
         */
        UploadCallback() {
            super(CubeDetailsActivity.this);
        }

        @Override
        public void onResultFailed(FileItemResponse fileItemResponse, Response response) {
            // A refused upload ends the chain here, so later steps never start.
            super.onResultFailed(fileItemResponse, response);
            progressDialog.dismiss();
        }

        @Override
        public void failure(RetrofitError error) {
            super.failure(error);
            progressDialog.dismiss();
        }
    }

    private void showProgressDialog() {
        // A new dialog replaces the field on each save. It cannot be cancelled, so the user cannot
        // leave the screen in the middle of the chain.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.saving));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private Observer<CubeUsersResponse> observer = new Observer<CubeUsersResponse>() {
        @Override
        public void onCompleted() {

        }

        @Override
        public void onError(Throwable e) {
            // Only Retrofit errors are shown to the user, and other errors are ignored.
            if (e instanceof RetrofitError) {
                NetUtils.showError(CubeDetailsActivity.this, (RetrofitError) e);
            }
        }

        @Override
        public void onNext(CubeUsersResponse cubeUsersResponse) {
            // Users are stored only on an OK response code; otherwise mCubeUsers stays null and
            // the member container does nothing.
            if (cubeUsersResponse.responseCode == BaseConstants.RESPONSECODE_OK) {
                mCubeUsers = cubeUsersResponse.users;
            }
        }
    };
}
