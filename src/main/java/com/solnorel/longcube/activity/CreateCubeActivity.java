/*
 * A form screen for creating a cube: the user enters a name, description, follow switch, type,
 * display name, and optionally picks a cover image and a portrait image through
 * SelectSingleImageActivity. Tapping create uploads the picked images one after another to the
 * file service, keeps the returned file ids in fields, then sends a CreateCube request carrying
 * those ids. On success the request object, with the server's cube id added, goes back to the
 * caller as JSON and the screen finishes. The picked paths, the uploaded ids, the progress dialog
 * and the create button are shared by the click handler, the upload callbacks and createCube, so
 * the chain depends on those fields staying set while it runs.
 */
package com.solnorel.longcube.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.solnorel.longcube.BaseConstants;
import com.solnorel.longcube.LongCubeApplication;
import com.solnorel.longcube.R;
import com.solnorel.longcube.retrofit.HttpCallback;
import com.solnorel.longcube.retrofit.model.CreateCube;
import com.solnorel.longcube.retrofit.model.CreateCubeResponse;
import com.solnorel.longcube.retrofit.model.FileItemResponse;
import com.solnorel.longcube.util.FileUtils;
import com.solnorel.longcube.util.HashUtils;
import com.solnorel.longcube.util.UIUtil;
import com.solnorel.longcube.view.CubeTypeSelector;
import com.solnorel.longcube.view.RatioImageView;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.MultipartTypedOutput;
import retrofit.mime.TypedFile;
import retrofit.mime.TypedString;

/**
 * Implements the selector's listener so that type changes made in CubeTypeSelector arrive in
 * onCubeTypeSelected and update cubeType.
 */
public class CreateCubeActivity extends BaseActivity implements CubeTypeSelector.CubeTypeSelectedListener {

    /**
     * Bundle key for the cover path, so a picked cover survives recreation. The portrait path is
     * not saved under any key.
     */
    private static final String KEY_PATH = "key_path";

    public static final String CREATE_CUBE = "create_cube";
    /**
     * The caller reads this extra from the result Intent; it holds the Gson JSON of the CreateCube
     * that was sent, including cubeId.
     */
    public static final String EXTRA_CUBEGSON = "extra_cubegson";
    /**
     * Read from the launching Intent in onCreate; when it is absent the type defaults to
     * BaseConstants.CubeType.general.
     */
    public static final String EXTRA_CUBETYPE = "extra_cubetype";
    private static final String GroupKey_College = "College";
    private static final String GroupKey_Lesson = "Lesson";
    private static final String GroupKey_School = "School";
    private static final String GroupKey_Teacher = "Teacher";
    /**
     * Request code for picking the portrait; onActivityResult tells the two picks apart by this
     * value and CUBE_COVER.
     */
    private static final int PORTRAIT_IMAGE = 0;
    public static final int CUBE_COVER = 1;

    /**
     * Local path of the chosen cover. While it is null, the cover view shows a type-dependent
     * default drawable and attemptCreate skips the cover upload.
     */
    private String photoPath;
    private String myPortraitPath;
    private int cubeType;
    private CubeTypeSelector mCubeTypeSelector;
    private RelativeLayout rlMyPortrait;

    // UI references.
    private EditText mCubeView;
    private EditText mDescriptionView;

    private EditText mTeacherView;
    private EditText mSchoolView;
    private EditText mCollegeView;
    private EditText mLessonView;
    private Switch mFollowable;
    private Button createButton;
    private ProgressDialog progressDialog;

    /**
     * Set by the cover upload callback; stays null when no cover was picked, and is passed to
     * CreateCube as is.
     */
    private String photoId; // 封面的id
    private EditText editText_MyName;
    /**
     * Set by the portrait upload callback; null when no portrait was picked.
     */
    private String myPortraitId;
    private RatioImageView imageView_CubeCover;
    private ImageView imageView_MyPortrait;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_cube);

        // A non-null photoPath here means a cover was picked before recreation, so the check
        // further down shows it instead of the default.
        if (savedInstanceState != null) {
            photoPath = savedInstanceState.getString(KEY_PATH, null);
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.title_activity_create_cube);
        toolbar.setNavigationIcon(R.drawable.ic_up);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 默认创建生活圈
        cubeType = getIntent().getIntExtra(EXTRA_CUBETYPE, BaseConstants.CubeType.general);
        mCubeView = (EditText) findViewById(R.id.cube);
        mCubeView.requestFocus();
        mCubeView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Example: a name of "  " trims to empty, so the button is disabled and turns
                // gray. createCube itself checks only the untrimmed text for emptiness.
                createButton.setEnabled(!TextUtils.isEmpty(s.toString().trim()));
                if (!TextUtils.isEmpty(s.toString().trim())) {
                    createButton.setBackgroundResource(R.drawable.button_selector);
                } else {
                    createButton.setBackgroundColor(getResources().getColor(R.color.gray3));
                }
            }
        });

        mDescriptionView = (EditText) findViewById(R.id.descrpition);
        mSchoolView = (EditText) findViewById(R.id.school);
        mCollegeView = (EditText) findViewById(R.id.college);
        mLessonView = (EditText) findViewById(R.id.lesson);
        mTeacherView = (EditText) findViewById(R.id.teacher);

        mFollowable = (Switch) findViewById(R.id.followable);

        createButton = (Button) findViewById(R.id.create);
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is shown before any upload starts and is dismissed when the chain
                // ends, with the cube created or not.
                progressDialog = UIUtil.showProgressDialog(CreateCubeActivity.this,
                        getResources().getString(R.string.creating));
                attemptCreate();
            }
        });

        rlMyPortrait = (RelativeLayout) findViewById(R.id.relativeLayout_MyPortrait);
        rlMyPortrait.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(CreateCubeActivity.this, SelectSingleImageActivity.class);
                startActivityForResult(i, PORTRAIT_IMAGE);
            }
        });
        editText_MyName = (EditText) findViewById(R.id.editText_Name);
        // Prefills the display name with the account nickname and puts the cursor after its last
        // character.
        editText_MyName.setText(LongCubeApplication.getAccount().getNickname());
        editText_MyName.setSelection(editText_MyName.getText().length());
        imageView_MyPortrait = (ImageView) findViewById(R.id.imageView_Portrait);
        Glide.with(CreateCubeActivity.this)
                .load("https://filestore.app.example/filestorage/get?type=1&"
                        + LongCubeApplication.getAccount().getPhoto())
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .centerCrop()
                .error(R.drawable.ic_person_grey600_48dp)
                .into(imageView_MyPortrait);

        // 预留学校信息选项
        LinearLayout schoolInfo = (LinearLayout) findViewById(R.id.school_info);

        imageView_CubeCover = (RatioImageView) findViewById(R.id.imageView_CubeCover);
        schoolInfo.setVisibility(View.GONE);
        // photoPath is non-null here only when it was restored from savedInstanceState.
        if (photoPath == null) {
            setDefaultCubeCover();
            Glide.with(this).load(cubeType == BaseConstants.CubeType.classnote ? R.drawable.class_cover : R.drawable.life_cover).into(imageView_CubeCover);
        } else {
            Glide.with(this).load(photoPath).into(imageView_CubeCover);
        }

        View view_CubeCover = findViewById(R.id.view_CubeCover);
        view_CubeCover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(CreateCubeActivity.this, SelectSingleImageActivity.class);
                startActivityForResult(i, CUBE_COVER);
            }
        });

        // Passing this activity as the listener routes the user's type choices back to
        // onCubeTypeSelected.
        mCubeTypeSelector = new CubeTypeSelector(this, R.id.cube_type_selector, this);
        mCubeTypeSelector.setType(cubeType);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the cover path is written, under KEY_PATH.
        outState.putString(KEY_PATH, photoPath);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The picker returns the path under "extra_path". A cancelled pick or a null path keeps
        // the previous path and the current preview.
        if (requestCode == CUBE_COVER) {
            if (resultCode == RESULT_OK) {
                photoPath = data.getStringExtra("extra_path");
                Log.v("photoPath = ", String.valueOf(photoPath));
                if (photoPath != null) {
                    Glide.with(this).load(photoPath).into(imageView_CubeCover);
                }
            }
        } else if (requestCode == PORTRAIT_IMAGE) {
            if (resultCode == RESULT_OK) {
                // Stored for attemptCreate, which uploads the portrait only when this path is set.
                myPortraitPath = data.getStringExtra("extra_path");
                Log.v("myPortraitPath = ", String.valueOf(myPortraitPath));
                if (myPortraitPath != null) {
                    Glide.with(CreateCubeActivity.this).load(myPortraitPath)
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                            .centerCrop()
                            .into(imageView_MyPortrait);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_create_cube, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs the uploads as a chain: the cover first, then the portrait, then createCube, so the
     * cube request carries the file ids the uploads return. The button stays disabled for the
     * whole chain so a second tap cannot start a parallel one; the createCube callbacks, or a
     * failed upload, enable it again.
     */
    private void attemptCreate() {
        // Disabled before any branch runs, so the chain cannot be started twice while it is in
        // progress.
        createButton.setEnabled(false);
        // The cover goes first; its callback continues with the portrait when one was picked.
        // Example: both picked gives cover, then portrait, then createCube; only a portrait gives
        // portrait, then createCube; neither goes straight to createCube.
        if (photoPath == null && myPortraitPath == null) {
            createCube();
        } else if (photoPath != null) {
            uploadCubeCover();
        } else if (myPortraitPath != null) {
            uploadUserPortrait();
        }
    }

    private void createCube() {
        String description = mDescriptionView.getText().toString();
        String name = mCubeView.getText().toString();
        mSchoolView.getText().toString();
        mCollegeView.getText().toString();
        mLessonView.getText().toString();
        mTeacherView.getText().toString();
        // The follow switch is sent to the server as the integer 1 or 0.
        int follow = mFollowable.isChecked() ? 1 : 0;

        boolean cancel = false;
        View focusView = null;

        // Check for a valid cubeName.
        if (TextUtils.isEmpty(name)) {
            mCubeView.setError(getString(R.string.error_field_required));
            focusView = mCubeView;
            cancel = true;
        }

        if (cancel) {
            // There was an error. Don't attempt create the cube and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {

            // Fields for images that were not uploaded stay null, and the last argument is an
            // empty list.
            final CreateCube createCube = new CreateCube(name, cubeType, follow, photoId, myPortraitId,
                    editText_MyName.getText().toString(),
                    description, new ArrayList<>());

            LongCubeApplication.getRestClient().getCubeService()
                    .createCube(createCube, new HttpCallback<CreateCubeResponse>(CreateCubeActivity.this) {
                        @Override
                        public void onResultSuccess(CreateCubeResponse result, Response response) {
                            progressDialog.dismiss();
                            // The server's id is written into the same object that was sent, so
                            // the JSON handed back is the request plus its new cubeId.
                            createCube.cubeId = result.cubeId;
                            Intent intent = new Intent();
                            intent.putExtra(EXTRA_CUBEGSON, new Gson().toJson(createCube));
                            // RESULT_OK plus the JSON extra is what the launching screen receives
                            // once the cube exists.
                            setResult(RESULT_OK, intent);
                            finish();
                        }

                        @Override
                        public void success(CreateCubeResponse createCubeResponse, Response response) {
                            super.success(createCubeResponse, response);
                            progressDialog.dismiss();
                            createButton.setEnabled(true);
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            super.failure(error);
                            progressDialog.dismiss();
                            createButton.setEnabled(true);
                        }
                    });
        }
    }

    private void uploadCubeCover() {
        MultipartTypedOutput output = new MultipartTypedOutput();

        String photoName;
        File file = new File(photoPath);
        photoName = file.getName();
        // The multipart body has two parts: one named after the file's name that holds its SHA-256
        // digest, then "file" with the content and a MIME type derived from the path.
        output.addPart(photoName, new TypedString(HashUtils.getDigestForFile(photoPath, "SHA-256")));

        file = new File(photoPath);
        output.addPart("file", new TypedFile(FileUtils.getMimeType(photoPath), file));
        // The account's user id, token and the device language go with each upload.
        LongCubeApplication.getFileService()
                .uploadFile(LongCubeApplication.getAccount().getUserID(),
                        LongCubeApplication.getAccount().getUserToken(),
                        Locale.getDefault().getLanguage(), output, new UploadCallback() {
                    @Override
                    public void onResultSuccess(FileItemResponse result, Response nouse) {
                        // Only the first returned file id is used. It is stored before the
                        // portrait upload starts, so both ids are set by the time createCube runs.
                        photoId = result.fileIds.get(0).fileId;
                        if (myPortraitPath != null) {
                            uploadUserPortrait();
                        } else {
                            createCube();
                        }
                    }
                });
    }

    private void uploadUserPortrait() {
        MultipartTypedOutput output = new MultipartTypedOutput();

        String photoName;
        File file = new File(myPortraitPath);
        photoName = file.getName();
        // Built the same way as the cover upload: a digest part named after the file, then the
        // file part.
        output.addPart(photoName, new TypedString(HashUtils.getDigestForFile(myPortraitPath, "SHA-256")));

        file = new File(myPortraitPath);
        output.addPart("file", new TypedFile(FileUtils.getMimeType(myPortraitPath), file));
        LongCubeApplication.getFileService()
                .uploadFile(LongCubeApplication.getAccount().getUserID(),
                        LongCubeApplication.getAccount().getUserToken(),
                        Locale.getDefault().getLanguage(), output, new UploadCallback() {
                    @Override
                    public void onResultSuccess(FileItemResponse result, Response nouse) {
                        myPortraitId = result.fileIds.get(0).fileId;
                        Log.v("myPortraitId",myPortraitId);
                        // The portrait is always the last upload in the chain, so its success
                        // always continues with createCube.
                        createCube();
                    }
                });
    }

    /**
     * An upload of the chain. A refused or failed one ends the chain: the dialog goes and the
     * button can start it again.
     */
    private abstract class UploadCallback extends HttpCallback<FileItemResponse> {
        /**
         * Both upload callbacks are bound to this activity through the HttpCallback constructor.
         */
        UploadCallback() {
            super(CreateCubeActivity.this);
        }

        @Override
        public void onResultFailed(FileItemResponse result, Response nouse) {
            // Calls the base handling first, then ends the chain the same way failure does.
            super.onResultFailed(result, nouse);
            progressDialog.dismiss();
            createButton.setEnabled(true);
        }

        @Override
        public void failure(RetrofitError error) {
            super.failure(error);
            progressDialog.dismiss();
            createButton.setEnabled(true);
        }
    }

    /**
     * A cube of type classnote gets the class cover drawable; every other type gets the life cover
     * drawable.
     */
    private void setDefaultCubeCover() {
        Glide.with(this).load(cubeType == BaseConstants.CubeType.classnote ? R.drawable.class_cover : R.drawable.life_cover).into(imageView_CubeCover);
    }

    @Override
    public void onCubeTypeSelected(Integer which) {
        // The new type is what createCube sends in its next request.
        this.cubeType = which;
        // A picked cover is kept when the type changes; only the default cover is swapped to match
        // the new type.
        if (photoPath == null) {
            setDefaultCubeCover();
        }
    }
}
