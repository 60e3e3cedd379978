package com.solnorel.longcube.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.solnorel.longcube.BaseConstants;
import com.solnorel.longcube.LongCubeApplication;
import com.solnorel.longcube.R;
import com.solnorel.longcube.retrofit.HttpCallback;
import com.solnorel.longcube.retrofit.model.BaseResponse;
import com.solnorel.longcube.retrofit.model.FileItemResponse;
import com.solnorel.longcube.retrofit.model.UserPorfile;
import com.solnorel.longcube.util.FileUtils;
import com.solnorel.longcube.util.HashUtils;
import com.solnorel.longcube.util.LongCubeAccount;
import com.solnorel.longcube.util.UIUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.MultipartTypedOutput;
import retrofit.mime.TypedFile;
import retrofit.mime.TypedString;

/**
 * Shows the picked image (extra_path) and, on done, centre-crops it to a square JPEG in the cache
 * dir. The result carries that file as extra_path. With "extra_upload" the file is uploaded and
 * made the account's profile photo; with extra_upload_myportrait it is uploaded and its id is
 * returned as extra_portrait_id.
 */
public class ModifyImageActivity extends BaseActivity {
    private static final int MAX_SIZE = 1024;
    private String path;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_image);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.select_photo);
        toolbar.setNavigationIcon(R.drawable.ic_up);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        path = getIntent().getStringExtra("extra_path");
        Glide.with(this).load(path).centerCrop().error(R.drawable.image_error).into((ImageView) findViewById(R.id.imageView));
        findViewById(R.id.button_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                done();
            }
        });
    }

    private void done() {
        final String cropped = cropToSquare();
        if (cropped == null) {
            Toast.makeText(this, R.string.action_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        final boolean profilePhoto = getIntent().getBooleanExtra("extra_upload", false);
        if (!profilePhoto && !getIntent().getBooleanExtra(SelectSingleImageActivity.EXTRA_UPLOAD_MYPORTRAIT, false)) {
            finishWith(cropped, null);
            return;
        }
        progressDialog = UIUtil.showProgressDialog(this, getString(R.string.please_wait));
        MultipartTypedOutput output = new MultipartTypedOutput();
        output.addPart(new File(cropped).getName(), new TypedString(HashUtils.getDigestForFile(cropped, "SHA-256")));
        output.addPart("file", new TypedFile(FileUtils.getMimeType(cropped), new File(cropped)));
        final LongCubeAccount account = LongCubeApplication.getAccount();
        final String language = Locale.getDefault().getLanguage();
        LongCubeApplication.getFileService().uploadFile(account.getUserID(), account.getUserToken(), language, output,
                new Step<FileItemResponse>() {
                    @Override
                    public void onResultSuccess(FileItemResponse result, Response response) {
                        final String photoId = result.fileIds.get(0).fileId;
                        if (!profilePhoto) {
                            finishWith(cropped, photoId);
                            return;
                        }
                        LongCubeApplication.getUserService().updateUserPortriat(account.getUserID(), account.getUserToken(), BaseConstants.API_VERSION, language,
                                new UserPorfile(photoId), new Step<BaseResponse>() {
                                    @Override
                                    public void onResultSuccess(BaseResponse result, Response response) {
                                        account.setPhoto(photoId);
                                        finishWith(cropped, photoId);
                                    }
                                });
                    }
                });
    }

    private void finishWith(String croppedPath, String photoId) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        Intent data = new Intent();
        data.putExtra("extra_path", croppedPath);
        data.putExtra("extra_portrait_id", photoId);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Decodes at most about MAX_SIZE pixels on the short side and keeps the centred square.
     * Returns the new file's path, or null when the image cannot be read or written.
     */
    private String cropToSquare() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int shortSide = Math.min(options.outWidth, options.outHeight);
        options.inSampleSize = 1;
        while (shortSide / (options.inSampleSize * 2) >= MAX_SIZE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2, (bitmap.getHeight() - size) / 2, size, size);
        File file = new File(getCacheDir(), "crop_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            square.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            return null;
        }
        return file.getPath();
    }

    /**
     * Dismisses the progress dialog when a step fails; the base class shows the error.
     */
    private abstract class Step<T extends BaseResponse> extends HttpCallback<T> {
        Step() {
            super(ModifyImageActivity.this);
        }

        @Override
        public void onResultFailed(T result, Response response) {
            super.onResultFailed(result, response);
            progressDialog.dismiss();
        }

        @Override
        public void failure(RetrofitError error) {
            super.failure(error);
            progressDialog.dismiss();
        }
    }
}
