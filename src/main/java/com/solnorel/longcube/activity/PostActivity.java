/*
 * Lets the user write a post with optional images and send it to a cube. The grid adapter lists
 * the chosen image paths plus an add tile that opens an image picker, and the picker's result
 * replaces the path list. Sending goes through attemptPost. A post with no images and a cube id
 * goes straight to createPost. Images are first re-encoded and uploaded on a background task, and
 * the returned file ids go either into createPost or, when no cube id was given, to
 * SelectCubeActivity. The send button stays disabled and a progress dialog shows while a request
 * runs.
 */
package com.solnorel.longcube.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.solnorel.longcube.LongCubeApplication;
import com.solnorel.longcube.R;
import com.solnorel.longcube.retrofit.HttpCallback;
import com.solnorel.longcube.retrofit.model.CreatePost;
import com.solnorel.longcube.retrofit.model.CreatePostResponse;
import com.solnorel.longcube.retrofit.model.FileItem;
import com.solnorel.longcube.retrofit.model.FileItemResponse;
import com.solnorel.longcube.util.HashUtils;
import com.solnorel.longcube.util.UIUtil;
import com.solnorel.longcube.view.SquaredImageView;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.MultipartTypedOutput;
import retrofit.mime.TypedFile;
import retrofit.mime.TypedString;

public class PostActivity extends BaseActivity {
  public final static String TAG = "PostActivity";
  /**
   * Request codes that onActivityResult uses to tell the cube picker's result from the image
   * picker's result.
   */
  private final static int REQUEST_SELECT_CUBE = 0;
  private final static int REQUEST_IMAGE = 1;
  public static final String EXTRA_PATH = "extra_path";
  public static final String SELECTED_IMAGE = "selected_image";
  public static final String EXTRA_CUBEID = "extra_cubeid";
  public static final String EXTRA_CUBENAME = "extra_cubename";
  /**
   * Target cube taken from the intent. When it is null, the cube is chosen in SelectCubeActivity
   * after any upload.
   */
  private String cubeId;

  /**
   * Paths of the chosen images. The grid adapter holds this same list object, so a removal in the
   * grid changes what gets uploaded and whether send is enabled.
   */
  private ArrayList<String> imageUrl;
  private GridView gridView;
  private EditText editText;
  private Button btn_send;
  private GridViewAdapter gvAdapter;
  private ProgressDialog progressDialog;
  private AlertDialog.Builder alertDialogBuilder;
  private AlertDialog alertDialog;
  /**
   * Value carried to and from SelectImageActivity and kept across recreation. This class only
   * passes it along.
   */
  private int mCurrentBytes;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_post);

    // The listener given to the leave-confirmation dialog sends the post instead of discarding it.
    onClickListenerDialog = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        attemptPost();
      }
    };

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    toolbar.setTitle(getIntent().getStringExtra(EXTRA_CUBENAME));
    toolbar.setNavigationIcon(R.drawable.ic_action_arrow_left);
    setSupportActionBar(toolbar);
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Leaving with typed text asks first. With no text the screen closes at once, even when
        // images were chosen.
        if (!TextUtils.isEmpty(editText.getText().toString())) {
          alertDialog = UIUtil.getAlertDialogWithoutTitle(PostActivity.this,
              getResources().getString(R.string.create_post_alert), onClickListenerDialog);
          alertDialog.show();
        } else {
          finish();
        }
      }
    });

    cubeId = getIntent().getStringExtra(EXTRA_CUBEID);
    imageUrl = new ArrayList<String>();

    // The saved list replaces the fresh one before the adapter is built on it at the grid setup
    // below, so the grid shows the restored images.
    if (savedInstanceState != null) {
      imageUrl = savedInstanceState.getStringArrayList(SELECTED_IMAGE);
      mCurrentBytes = savedInstanceState.getInt("current_bytes");
    }

    editText = (EditText) findViewById(R.id.editText);
    editText.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void afterTextChanged(Editable s) {
        // Re-evaluated on every edit so send follows the text as it is typed.
        toggleSendButton();
      }
    });

    gridView = (GridView) findViewById(R.id.gridView);
    gvAdapter = new GridViewAdapter(this, imageUrl);
    gridView.setAdapter(gvAdapter);

    btn_send = (Button) findViewById(R.id.button_send);
    btn_send.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        attemptPost();
      }
    });

    // A photo path passed in from the camera is added as the first image. Send is then enabled
    // even if no text has been typed. A restored list holds it already.
    String cameraImageUrl = getIntent().getStringExtra(EXTRA_PATH);
    if (cameraImageUrl != null && savedInstanceState == null) {
      imageUrl.add(cameraImageUrl);
      toggleSendButton();
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // onCreate restores the chosen images from here after a recreation such as a rotation.
    outState.putStringArrayList(SELECTED_IMAGE, imageUrl);
    outState.putInt("current_bytes", mCurrentBytes);
  }

  @Override
  public void onBackPressed() {
    if (!TextUtils.isEmpty(editText.getText().toString())) {
      alertDialog = UIUtil.getAlertDialogWithoutTitle(PostActivity.this,
          getResources().getString(R.string.create_post_alert), onClickListenerDialog);
      alertDialog.show();
    } else {
      finish();
    }
  }

  /**
   * Assigned at the start of onCreate, before the toolbar or back handling can show a dialog that
   * uses it.
   */
  private DialogInterface.OnClickListener onClickListenerDialog;

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_IMAGE) {
      if (resultCode == RESULT_OK) {
        // The picker's result holds the earlier images as well, so it replaces the list. If the
        // result has no "current_bytes" extra, the previous byte count is kept.
        imageUrl.clear();
        imageUrl.addAll(data.getExtras().getStringArrayList("selectedImage"));
        mCurrentBytes = data.getIntExtra("current_bytes", mCurrentBytes);
        gvAdapter = new GridViewAdapter(this, imageUrl);
        gridView.setAdapter(gvAdapter);
        toggleSendButton();
      }
    } else if (requestCode == REQUEST_SELECT_CUBE) {
      // An OK result from cube selection means the post was created there, so this screen closes
      // too. Otherwise the picker was left without a post, and the dialog from attemptPost goes.
      if (resultCode == RESULT_OK) {
        finish();
      } else if (progressDialog != null) {
        progressDialog.dismiss();
      }
    }
  }

  /**
   * Enabled when the trimmed text is non-empty or at least one image is chosen. For example, text
   * of two spaces with no images disables send, and the same text with one image enables it.
   */
  private void toggleSendButton() {
    boolean enable = !TextUtils.isEmpty(editText.getText().toString().trim())
        || imageUrl.size() != 0;
    btn_send.setEnabled(enable);
  }

  /**
   * Re-enables send without checking text or images. It is called when a request ends.
   */
  private void resetSend() {
    btn_send.setEnabled(true);
  }

  private void attemptPost() {
    // Without a cube id, a text-only post goes to the cube picker, as uploaded images do.
    if (cubeId == null && imageUrl.size() == 0) {
      startActivityForResult(new Intent(this, SelectCubeActivity.class)
          .putExtra(SelectCubeActivity.EXTRA_TEXT, editText.getText().toString()), REQUEST_SELECT_CUBE);
      return;
    }
    // Disabled before the request so a second tap cannot start another send while this one runs.
    btn_send.setEnabled(false);
    progressDialog =
        UIUtil.showProgressDialog(this, getResources().getString(R.string.creating_post));

    // With no images, cubeId is non-null here because of the check above, so the post can be
    // created directly.
    if (imageUrl.size() == 0) {
      createPost(null);
    } else {
      uploadFile();
    }
  }

  private void uploadFile() {
    AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... params) {
        MultipartTypedOutput multipartTypedOutput = new MultipartTypedOutput();

        // Re-encode each image as JPEG into the cache dir and attach it with its SHA-256 digest
        for (String url : imageUrl) {
          File file = new File(url);
          Bitmap bmp = BitmapFactory.decodeFile(url);
          // The cache copy is named after the source file, in a folder of its own per image, so two
          // images of the same name in different folders stay apart. Any existing file with that
          // name is deleted before it is rewritten.
          File newFile = new File(getExternalCacheDir().getPath(), imageUrl.indexOf(url) + "/" + file.getName());
          // Creates the numbered folder so the FileOutputStream below can open the file inside it.
          newFile.getParentFile().mkdirs();
          if (newFile.exists()) {
            newFile.delete();
            Log.e("newFile exist", newFile + ",Bitmap= " + newFile.getName());
          }
          // Files that cannot be decoded or written are skipped, so fewer images may be uploaded
          // than were selected.
          if (bmp == null) {
            Log.e(TAG, "bmp == null");
            continue;
          }
          try {
            FileOutputStream out = new FileOutputStream(newFile);
            // Re-encoded as JPEG at quality 80 whatever the source format, which matches the
            // image/jpeg type of the part added below.
            bmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.flush();
            out.close();
          } catch (FileNotFoundException e) {
            Log.e(TAG, "uploadFile error:", e);
            continue;
          } catch (IOException e) {
            Log.e(TAG, "uploadFile error:", e);
            continue;
          }

          // Each image adds two parts in order: one named after the cache file carrying the
          // SHA-256 digest from HashUtils, then the file itself under the name "file".
          TypedString typedString = new TypedString(
              HashUtils.getDigestForFile(newFile.getPath(), "SHA-256"));
          multipartTypedOutput.addPart(newFile.getName(), typedString);
          multipartTypedOutput.addPart("file", new TypedFile("image/jpeg", newFile));
        }

        // The upload carries the account's user id and token and the device language code
        // alongside the multipart body.
        LongCubeApplication.getFileService()
            .uploadFile(LongCubeApplication.getAccount().getUserID(),
                LongCubeApplication.getAccount().getUserToken(),
                Locale.getDefault().getLanguage(), multipartTypedOutput,
                new HttpCallback<FileItemResponse>(PostActivity.this) {
                  @Override
                  public void onResultSuccess(FileItemResponse fileItemResponse, Response response) {
                    // With a cube id, the post is created here with the returned file ids.
                    // Otherwise the ids are sent as JSON to the cube picker, and onActivityResult
                    // handles its answer.
                    if (cubeId != null) {
                      createPost(fileItemResponse.fileIds);
                    } else {
                      progressDialog.dismiss();
                      Intent intent = new Intent(PostActivity.this, SelectCubeActivity.class);
                      intent.putExtra(SelectCubeActivity.EXTRA_TEXT,
                          editText.getText().toString());
                      intent.putExtra(SelectCubeActivity.EXTRA_IMAGE,
                          new Gson().toJson(fileItemResponse.fileIds));
                      startActivityForResult(intent, REQUEST_SELECT_CUBE);
                    }
                  }

                  @Override
                  public void success(FileItemResponse fileItemResponse, Response response) {
                    // Send is re-enabled before the base class handles any successful HTTP
                    // response, whether the result is OK or failed.
                    resetSend();
                    super.success(fileItemResponse, response);
                  }

                  @Override
                  public void onResultFailed(FileItemResponse fileItemResponse, Response response) {
                    super.onResultFailed(fileItemResponse, response);
                    // A failed result ends the flow, so the progress dialog from attemptPost is
                    // closed.
                    progressDialog.dismiss();
                  }

                  @Override
                  public void failure(RetrofitError error) {
                    super.failure(error);
                    progressDialog.dismiss();
                    resetSend();
                  }
                });
        return null;
      }
    };
    task.execute();

  }

  /**
   * Sends the text with the uploaded file ids to cubeId, with null ids when there are no images.
   * The title is always the fixed string "title". On an OK result this screen returns RESULT_OK
   * and closes.
   */
  private void createPost(List<FileItem> photos) {
    LongCubeApplication.getRestClient().getPostService().createPost(new CreatePost(cubeId, "title",
        editText.getText().toString(), photos), new HttpCallback<CreatePostResponse>(this) {
      @Override
      public void onResultSuccess(CreatePostResponse createPostResponse, Response response) {
        setResult(RESULT_OK);
        finish();
      }

      @Override
      public void success(CreatePostResponse createPostResponse, Response response) {
        // The dialog is closed and send re-enabled before the base handling of the response.
        progressDialog.dismiss();
        resetSend();
        super.success(createPostResponse, response);
      }

      @Override
      public void failure(RetrofitError error) {
        super.failure(error);
        progressDialog.dismiss();
        resetSend();
      }
    });
  }

  /**
   * Caches the two child views of a grid cell so recycled cells skip findViewById.
   */
  class ViewHolder {
    SquaredImageView imageView;
    ImageButton imageCancel;
  }

  /**
   * Shows one cell per image path plus a trailing add tile, so getCount is size + 1. For example,
   * three images give four cells, and the fourth is the add tile.
   */
  public class GridViewAdapter extends BaseAdapter {
    private Context context;
    private List<String> imageUrl;
    private LayoutInflater mInflater;
    public Integer mThumbIds = R.drawable.add;
    public ImageView imageView;

    public GridViewAdapter(Context c, List<String> imageUrl) {
      this.context = c;
      this.imageUrl = imageUrl;
      this.mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
      return imageUrl.size() + 1;
    }

    @Override
    public Object getItem(int i) {

      return null;
    }

    @Override
    public long getItemId(int i) {
      return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
      ViewHolder holder;
      if (convertView == null) {
        holder = new ViewHolder();
        convertView = mInflater.inflate(R.layout.post_photo_item, parent, false);
        holder.imageView = (SquaredImageView) convertView.findViewById(R.id.thumbImage);
        holder.imageCancel = (ImageButton) convertView.findViewById(R.id.button_delete);
        convertView.setTag(holder);
      } else {
        holder = (ViewHolder) convertView.getTag();
      }

      // Cells below the list size show an image with its delete button. The one remaining cell is
      // the add tile.
      if (position < imageUrl.size()) {
        Glide.with(context).load(imageUrl.get(position)).centerCrop()
            .placeholder(new ColorDrawable(Color.GRAY)).crossFade().into(holder.imageView);

        holder.imageCancel.setVisibility(View.VISIBLE);
      } else {
        holder.imageCancel.setVisibility(View.GONE);
        holder.imageView.setImageResource(mThumbIds);
        // The add tile is hidden when it falls at index 9, that is, when nine images are listed.
        holder.imageView.setVisibility(position == 9 ? View.GONE : View.VISIBLE);
      }

      holder.imageView.setOnClickListener(new View.OnClickListener() {
        public void onClick(View view) {
          if (position < imageUrl.size()) {
            Intent intent = new Intent();
            intent.setAction(android.content.Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse("file://" + imageUrl.get(position)), "image/*");
            startActivity(intent);
          } else {
            Intent i = new Intent(context, SelectImageActivity.class);
            // The same list is sent as both extras. It is kept until the picker returns OK, so a
            // cancelled picker leaves the selection as it was.
            i.putStringArrayListExtra("imageUrl", (ArrayList<String>) imageUrl);
            i.putStringArrayListExtra("prepareUrl", (ArrayList<String>) imageUrl);
            i.putExtra("current_bytes", mCurrentBytes);
            startActivityForResult(i, REQUEST_IMAGE);
          }
        }
      });

      holder.imageCancel.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Removes the path from the list shared with the activity. The overridden
          // notifyDataSetChanged then refreshes the grid and the send button.
          imageUrl.remove(position);
          gvAdapter.notifyDataSetChanged();
        }
      });

      return convertView;
    }

    @Override
    public void notifyDataSetChanged() {
      super.notifyDataSetChanged();
      toggleSendButton();
    }
  }

}
