package com.solnorel.longcube.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.solnorel.longcube.BaseConstants;
import com.solnorel.longcube.LongCubeApplication;
import com.solnorel.longcube.R;
import com.solnorel.longcube.fragment.MeFragment;
import com.solnorel.longcube.retrofit.HttpCallback;
import com.solnorel.longcube.retrofit.model.BaseResponse;
import com.solnorel.longcube.retrofit.model.UserPorfile;
import com.solnorel.longcube.util.LongCubeAccount;

import java.util.Locale;

import retrofit.client.Response;

/**
 * Edits the display name. On success the name is stored in the account and returned under
 * MeFragment.EXTRA_NAME.
 */
public class ChangeUserNameActivity extends BaseActivity {

    private EditText mName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_user_name);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.title_activity_change_user_name);
        toolbar.setNavigationIcon(R.drawable.ic_up);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mName = (EditText) findViewById(R.id.editText_Name);
        // MeFragment sends the TextView's CharSequence.
        CharSequence name = getIntent().getCharSequenceExtra(MeFragment.EXTRA_NAME);
        if (name != null) {
            mName.setText(name);
        }
        findViewById(R.id.button_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private void save() {
        final String name = mName.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            mName.setError(getString(R.string.error_field_required));
            return;
        }
        final LongCubeAccount account = LongCubeApplication.getAccount();
        LongCubeApplication.getUserService().updateUserProfile(account.getUserID(), account.getUserToken(),
                BaseConstants.API_VERSION, Locale.getDefault().getLanguage(), new UserPorfile(name, 0),
                new HttpCallback<BaseResponse>(this) {
                    @Override
                    public void onResultSuccess(BaseResponse baseResponse, Response response) {
                        account.setNickname(name);
                        setResult(RESULT_OK, new Intent().putExtra(MeFragment.EXTRA_NAME, name));
                        finish();
                    }
                });
    }
}
