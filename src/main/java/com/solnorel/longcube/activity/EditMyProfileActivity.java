/*
 * Lets the user set the nickname and portrait under which they join a cube, then sends either a
 * follow request or an acceptance of a member invitation, chosen by the action string in the
 * launching intent. onCreate decodes the cube from JSON, reads the invitation id and position,
 * fills the name field from the current account and wires the one button for the chosen action.
 * Picking a portrait opens SelectSingleImageActivity, and its result stores a portrait id in
 * myPortraitId, which both requests send with the edited name. On server success the screen
 * returns RESULT_OK with either the new in-cube user id or the invitation's list position, then
 * finishes.
 */
package com.solnorel.longcube.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.solnorel.longcube.LongCubeApplication;
import com.solnorel.longcube.R;
import com.solnorel.longcube.event.RefreshCubeEvent;
import com.solnorel.longcube.model.ormlite.Cube;
import com.solnorel.longcube.retrofit.HttpCallback;
import com.solnorel.longcube.retrofit.model.BaseResponse;
import com.solnorel.longcube.retrofit.model.FollowCubeResponse;
import com.solnorel.longcube.retrofit.model.MemberInvitation;
import com.solnorel.longcube.retrofit.model.RequestCube;
import com.solnorel.longcube.util.UIUtil;
import com.google.gson.Gson;

import de.greenrobot.event.EventBus;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class EditMyProfileActivity extends BaseActivity {

  private ImageView imageView_Portrait;
  private EditText editText_Name;
  private RelativeLayout relImagePortrait;
  private Button btn_follow;
  private ProgressDialog progressDialog;
  /**
   * 用来判断是follow 廣場還是接受成員邀請
   */
  private String actionType;
  private Cube cube;
  /**
   * 接受邀請時使用
   */
  private String invitationId;
  /**
   * Position of the invitation in the caller's list, sent back unchanged under EXTRA_POSITION so
   * the caller can find the accepted row.
   */
  private int invitationPos;
  /**
   * Stays null until a portrait is picked, so a request sent before any pick carries a null
   * portrait id.
   */
  private String myPortraitId;//my photo Id

  /**
   * Request code that onActivityResult matches to recognise the portrait picker's result.
   */
  private static final int PORTRAIT_IMAGE = 1;
  /**
   * Expected values are "follow_cube" or "accept_member"; any other value leaves the button with
   * its layout text and no click listener.
   */
  public static final String EXTRA_ACTION = "extra_action";
  /**
   * Only the decoded cube's cubeId is used, in followCube.
   */
  public static final String EXTRA_CUBEGSON = "extra_cubegson";
  public static final String EXTRA_INVITATION_ID = "extra_invitation_id";
  public static final String EXTRA_POSITION = "extra_position";
  /**
   * Result extra carrying the userIdInCube that the follow request returns.
   */
  public static final String EXTRA_USERID_INCUBE="extra_userid_incube";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.edit_my_profile);

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    toolbar.setTitle(R.string.title_edit_profile);
    toolbar.setNavigationIcon(R.drawable.ic_up);
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });
    cube = new Gson().fromJson(getIntent().getStringExtra(EXTRA_CUBEGSON), Cube.class);
    actionType = getIntent().getStringExtra(EXTRA_ACTION);
    invitationId = getIntent().getStringExtra(EXTRA_INVITATION_ID);
    // Defaults to 0 when the caller sends no position, as the follow flow from FindCubeActivity
    // does.
    invitationPos = getIntent().getIntExtra(EXTRA_POSITION, 0);

    imageView_Portrait = (ImageView) findViewById(R.id.imageView_Portrait);
    Glide.with(this).load("https://files.example/filestorage/get?type=1&" + LongCubeApplication.getAccount().getPhoto())
        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
        .centerCrop()
        .error(R.drawable.ic_person_grey600_48dp)
        .into(imageView_Portrait);

    editText_Name = (EditText) findViewById(R.id.editText_Name);
    editText_Name.setText(LongCubeApplication.getAccount().getNickname());
    // Puts the cursor after the prefilled nickname so typing extends it.
    editText_Name.setSelection(editText_Name.getText().length());

    relImagePortrait = (RelativeLayout) findViewById(R.id.relativeLayout_MyPortrait);
    relImagePortrait.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent i = new Intent(EditMyProfileActivity.this, SelectSingleImageActivity.class);
        // The picker's result is read back in onActivityResult for a portrait id and a local image
        // path.
        i.putExtra("extra_upload_myportrait", true);
        startActivityForResult(i, PORTRAIT_IMAGE);
      }
    });
    btn_follow = (Button) findViewById(R.id.btn_follow);
    // The caller must supply EXTRA_ACTION, since equals is called on the value read from the
    // intent.
    if (actionType.equals("follow_cube")) {
      btn_follow.setText(getResources().getString(R.string.follow));
      btn_follow.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          followCube();
          // The dialog is kept in a field so both the success and failure callbacks can dismiss
          // it.
          progressDialog = UIUtil
              .showProgressDialog(EditMyProfileActivity.this, getResources().getString(R.string.following));
        }
      });
    }
    else if (actionType.equals("accept_member")) {
      btn_follow.setText(getResources().getString(R.string.accept_invite));
      btn_follow.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          acceptMember();
          progressDialog = UIUtil
              .showProgressDialog(EditMyProfileActivity.this, getResources().getString(R.string.please_wait));
        }
      });
    }
  }

  private void followCube() {
    // The request carries the cube id, the name as typed at click time and the picked portrait id.
    LongCubeApplication.getRestClient().getCubeService().followCube(
        new RequestCube(cube.cubeId, editText_Name.getText().toString(), myPortraitId),
        new HttpCallback<FollowCubeResponse>(this) {
          @Override
          public void onResultSuccess(FollowCubeResponse followCubeResponse, Response response) {
            // RefreshCubeEvent lets other subscribers reload their cube lists after the follow.
            EventBus.getDefault().post(new RefreshCubeEvent());
            Intent intent=new Intent();
            intent.putExtra(EXTRA_USERID_INCUBE,followCubeResponse.userIdInCube);

            setResult(Activity.RESULT_OK,intent);
            finish();
          }

          @Override
          public void success(FollowCubeResponse followCubeResponse, Response response) {
            // Dismissal happens here and in failure rather than in onResultSuccess, so the dialog
            // closes on any server reply and on network errors alike.
            super.success(followCubeResponse, response);
            progressDialog.dismiss();
          }

          @Override
          public void failure(RetrofitError error) {
            super.failure(error);
            progressDialog.dismiss();
          }
        });
  }

  private void acceptMember() {
    LongCubeApplication.getRestClient().getMemberService().acceptMemberInvitation(
        new MemberInvitation(invitationId, editText_Name.getText().toString(), myPortraitId),
        new HttpCallback<BaseResponse>(this) {
          @Override
          public void onResultSuccess(BaseResponse baseResponse, Response response) {
            Intent intent=new Intent();
            // The invitation's position goes back so the caller can update or remove that row.
            intent.putExtra(EXTRA_POSITION,invitationPos);

            setResult(Activity.RESULT_OK,intent);
            finish();
          }

          @Override
          public void success(BaseResponse baseResponse, Response response) {
            super.success(baseResponse, response);
            progressDialog.dismiss();
          }

          @Override
          public void failure(RetrofitError error) {
            super.failure(error);
            progressDialog.dismiss();
          }
        });
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    // Only a successful pick for the portrait request is handled; a cancelled pick keeps the
    // previous portrait id and image.
    if (requestCode == PORTRAIT_IMAGE && resultCode == Activity.RESULT_OK) {
            myPortraitId=data.getStringExtra("extra_portrait_id");
            String photoPath=data.getStringExtra("extra_path");
            // Shows the chosen local file at once, with the same fallback icon as the account
            // photo.
            Glide.with(this).load(photoPath).centerCrop().error(R.drawable.ic_person_grey600_48dp).into(imageView_Portrait);
    }
  }
}
