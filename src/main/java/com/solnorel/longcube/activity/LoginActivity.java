package com.solnorel.longcube.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.solnorel.longcube.BaseConstants;
import com.solnorel.longcube.LongCubeApplication;
import com.solnorel.longcube.R;
import com.solnorel.longcube.model.AccountRequest;
import com.solnorel.longcube.model.AccountResponse;
import com.solnorel.longcube.util.MyPreference;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Locale;

/**
 * Launcher. With a stored account it goes straight to MainActivity; otherwise it offers the
 * third-party buttons of AbsSsoActivity and e-mail/password sign-in and sign-up.
 */
public class LoginActivity extends AbsSsoActivity {

    private EditText mEmail;
    private EditText mPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (LongCubeApplication.getAccount().getAccount() != null) {
            onSsoSuccessfully();
            return;
        }
        setContentView(R.layout.activity_login);
        initViews();

        mEmail = (EditText) findViewById(R.id.email);
        mEmail.setText(MyPreference.getInstance(this).getLoginName());
        mPassword = (EditText) findViewById(R.id.password);
        findViewById(R.id.sign_in).setOnClickListener(this);
        findViewById(R.id.sign_up).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.sign_in) {
            submit(BaseConstants.S_LOGIN_URL);
        } else if (v.getId() == R.id.sign_up) {
            submit(BaseConstants.S_SIGNUP_URL);
        } else {
            super.onClick(v);
        }
    }

    /**
     * Posts an AccountRequest as JSON to the account server; the reply is handled on the UI
     * thread.
     */
    private void submit(String url) {
        final String email = mEmail.getText().toString().trim();
        String password = mPassword.getText().toString();
        if (TextUtils.isEmpty(email)) {
            mEmail.setError(getString(R.string.error_field_required));
            return;
        }
        if (TextUtils.isEmpty(password)) {
            mPassword.setError(getString(R.string.error_field_required));
            return;
        }
        AccountRequest accountRequest = new AccountRequest();
        accountRequest.identifier = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        accountRequest.email = email;
        accountRequest.password = password;
        accountRequest.language = Locale.getDefault().getLanguage();
        accountRequest.api_version = BaseConstants.API_VERSION;
        accountRequest.device_type = BaseConstants.DEVICE_TYPE;
        accountRequest.device_name = Build.MODEL;

        Request request = new Request.Builder().url(url)
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                        new Gson().toJson(accountRequest)))
                .build();
        showProgressDialog();
        LongCubeApplication.getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                onReply(email, null, R.string.no_connection);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                AccountResponse accountResponse = null;
                try {
                    accountResponse = new Gson().fromJson(response.body().charStream(), AccountResponse.class);
                } catch (JsonParseException ignored) {
                }
                onReply(email, accountResponse, R.string.connection_failed_server);
            }
        });
    }

    private void onReply(final String email, final AccountResponse response, final int error) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onSsoComplete();
                if (response != null && response.response_code == BaseConstants.RESPONSECODE_OK) {
                    LongCubeApplication.getAccount().addAccount(email, response.access_token,
                            response.user_id, response.device_id, response.user_token);
                    MyPreference.getInstance(LoginActivity.this).setLoginName(email);
                    onSsoSuccessfully();
                } else if (response != null && !TextUtils.isEmpty(response.response_message)) {
                    // A reply that was read but refused says why, e.g. a wrong password.
                    Toast.makeText(LoginActivity.this, response.response_message, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(LoginActivity.this, error, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
