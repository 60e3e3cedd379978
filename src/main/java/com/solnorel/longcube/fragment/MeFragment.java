/*
 * Shows the signed-in user's profile screen: the nickname and portrait, plus rows that open the
 * friend, settings, feedback, portrait-picker and name-change screens. The nickname is first
 * filled from the stored account, then getUserProfile asks the user service for the current
 * profile. On success it writes the name and photo back into the account and, if the fragment is
 * still added, redraws both views. onActivityResult applies results from the portrait picker and
 * the name screen, matched by request code, so each new value shows without another request.
 */
package com.solnorel.longcube.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.solnorel.longcube.LongCubeApplication;
import com.solnorel.longcube.R;
import com.solnorel.longcube.activity.ChangeUserNameActivity;
import com.solnorel.longcube.activity.FriendActivity;
import com.solnorel.longcube.activity.SelectSingleImageActivity;
import com.solnorel.longcube.activity.SettingsActivity;
import com.solnorel.longcube.activity.WebActivity;
import com.solnorel.longcube.retrofit.HttpCallback;
import com.solnorel.longcube.retrofit.model.UserProfileResponse;
import com.solnorel.longcube.util.LongCubeAccount;

import java.util.Locale;

import retrofit.client.Response;

public class MeFragment extends Fragment {

    /**
     * Key under which the current name goes to ChangeUserNameActivity and under which
     * onActivityResult reads the new name back.
     */
    public static final String EXTRA_NAME = "extra_name";

    private static final String TAG = "MeFragment";
    // Request codes
    private static final int REQUEST_CHANGE_NAME = 0;
    /**
     * REQUEST_CHANGE_NAME is used for both the settings screen and the name screen, so a RESULT_OK
     * from either is read as a new nickname under EXTRA_NAME.
     */
    private static final int REQUEST_IMAGE = 1;

    private ImageView imageView_Portrait;
    private TextView tvName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_me, container, false);

        tvName = (TextView) view.findViewById(R.id.textView_Name);

        // This stored value shows at once and is overwritten when the profile request started at
        // the end of this method succeeds.
        tvName.setText(LongCubeApplication.getAccount().getNickname());
        imageView_Portrait = (ImageView) view.findViewById(R.id.imageView_Portrait);

        RelativeLayout friend = (RelativeLayout) view.findViewById(R.id.friend);
        friend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), FriendActivity.class));
            }
        });

        RelativeLayout setting = (RelativeLayout) view.findViewById(R.id.setting);
        setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started through the host activity, so the result is delivered to the activity's
                // onActivityResult rather than straight to this fragment's.
                getActivity().startActivityForResult(new Intent(getActivity(), SettingsActivity.class), REQUEST_CHANGE_NAME);
            }
        });

        View feedback = view.findViewById(R.id.feedback);
        feedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LongCubeAccount account = LongCubeApplication.getAccount();
                // With this TAG the subject becomes "Android_MeFragment". The type is inserted as
                // it is; the name, an e-mail address, is URL-encoded, as it may hold '+' or '&'.
                String url = String.format(
                        "https://%s/feedback.php?app_name=%s&app_email=%s&app_subject=Android_%s",
                        getString(R.string.server),
                        account.getAccount().type,
                        Uri.encode(account.getName()),
                        TAG
                );
                Intent i = new Intent(getActivity().getApplicationContext(), WebActivity.class);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });

        RelativeLayout rlPortraitImage = (RelativeLayout) view.findViewById(R.id.relativeLayout_Portrait);
        rlPortraitImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), SelectSingleImageActivity.class);
                // The picker's RESULT_OK reply must carry the image path under "extra_path", which
                // onActivityResult loads into the portrait.
                intent.putExtra("EXTRA_UPLOAD", true);
                startActivityForResult(intent, REQUEST_IMAGE);
            }
        });

        RelativeLayout rlUserInfo = (RelativeLayout) view.findViewById(R.id.relativeLayout_UserInfo);
        rlUserInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ChangeUserNameActivity.class);
                // getText returns a CharSequence, so the extra is stored as a CharSequence, not a
                // String.
                intent.putExtra(EXTRA_NAME, tvName.getText());
                startActivityForResult(intent, REQUEST_CHANGE_NAME);
            }
        });
        // Runs on every view creation, so each return to this screen refreshes the profile from
        // the server.
        getUserProfile();
        return view;
    }

    /**
     * Each branch acts only on RESULT_OK, when data is expected to hold the extra; a cancelled
     * result leaves the views unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_IMAGE) {
            if (resultCode == Activity.RESULT_OK) {
                String portraitUrl = data.getStringExtra("extra_path");
                // Loads the returned path directly, without the error drawable or disk cache
                // setting used for the server portrait.
                Glide.with(this).load(portraitUrl).centerCrop().into(imageView_Portrait);
            }
        } else if (requestCode == REQUEST_CHANGE_NAME){
            if (resultCode == Activity.RESULT_OK) {
                String nickname = data.getStringExtra(EXTRA_NAME);
                tvName.setText(nickname);
            }
        }
    }

    /**
     * Sends the user ID, token, the fixed "303" and the device language code, for example "en" or
     * "de". The callback is built with the activity current at call time.
     */
    public void getUserProfile() {
        LongCubeApplication.getUserService().getUserProfile(
                LongCubeApplication.getAccount().getUserID(),
                LongCubeApplication.getAccount().getUserToken(),
                "303",
                Locale.getDefault().getLanguage(),
                new HttpCallback<UserProfileResponse>(getActivity()) {
                    @Override
                    public void onResultSuccess(UserProfileResponse userProfileResponse, Response response) {
                        String userName = userProfileResponse.displayName;
                        String photoId  = userProfileResponse.profilePic;
                        // The account is updated before the isAdded check, so even a reply that
                        // arrives after the fragment left its screen feeds the nickname shown at
                        // the next view creation.
                        LongCubeApplication.getAccount().setNicknameAndPhoto(userName ,photoId);
                        // A fragment that has left its screen meanwhile has nothing to show them.
                        if (!isAdded()) {
                            return;
                        }
                        tvName.setText(userName);
                        // The photo value is appended as is after "type=1&". SOURCE caches the
                        // downloaded original on disk, and the grey person icon is shown if the
                        // load fails.
                        Glide.with(MeFragment.this)
                                .load("https://filestore.example/filestorage/get?" + "type=1&" + photoId)
                                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                .centerCrop()
                                .error(R.drawable.ic_person_grey600_48dp)
                                .into(imageView_Portrait);

                    }
                });

    }
}
