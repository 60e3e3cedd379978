/*
 * Base login screen that connects Facebook, Weibo, Google and QQ sign-in buttons to a
 * GeneralSsoHandler. onCreate obtains the handler and registers this activity as its callback.
 * initViews then wires the buttons, and it needs a layout holding the expected ids to be set
 * first. Sign-in results come back through onActivityResult to each provider's handler. The
 * handler's callbacks show a progress dialog, dismiss it, and on success open MainActivity and
 * close this screen.
 */
package com.solnorel.longcube.activity;

import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import com.solnorel.longcube.R;
import com.solnorel.longcube.auth.GeneralSsoHandler;
import com.solnorel.longcube.auth.GoogleHandler;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.List;

public abstract  class AbsSsoActivity extends BaseActivity implements GeneralSsoHandler.SsoHandlerCallback, View.OnClickListener {
    /**
     * mClickCount climbs from 0 to 5 over the first five background taps. The sixth tap shows
     * every button and resets the count to 0, so the buttons appear on every sixth tap.
     */
    protected static final int MAX_CLICK_COUNT = 5;
    protected static final int REQUEST_CODE = 0;

    protected GeneralSsoHandler mSsoHandler;
    protected ProgressDialog mDialog;
    protected int mClickCount;
    protected List<View> mSsoButtons;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSsoHandler = GeneralSsoHandler.getInstance(this);
        mSsoHandler.setSsoHandlerCallback(this);
        // The list is created here, so initViews must run after this onCreate, or its add calls
        // would hit null.
        mSsoButtons = new ArrayList<View>();
    }

    protected void initViews() {
        LoginButton facebookBtn = (LoginButton) findViewById(R.id.login_facebook);
        facebookBtn.setOnClickListener(this);
        facebookBtn.setBackgroundResource(R.drawable.btn_fb_signin);
        facebookBtn.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        facebookBtn.setCompoundDrawablePadding(0);
        Drawable d = getResources().getDrawable(R.drawable.btn_fb_signin_normal);
        // Centres the label vertically within the drawable's height. For example, a 96 px drawable
        // with 40 px text gives (96 - 40) / 2 = 28 px top and bottom, truncated to int.
        float padding = (d.getIntrinsicHeight() - facebookBtn.getTextSize()) / 2.0f;
        facebookBtn.setPadding(0, (int) padding, 0, (int) padding);

        mSsoButtons.add(facebookBtn);

        View weiboBtn = findViewById(R.id.login_weibo);
        weiboBtn.setOnClickListener(this);
        // Weibo is hidden when its app is absent, and Google when Play services does not report
        // SUCCESS. Facebook and QQ keep the visibility the layout gives them. All four go into
        // mSsoButtons, so the background taps can show any of them.
        if (!mSsoHandler.getWeiboHandler().isWeiboAppInstalled())
            weiboBtn.setVisibility(View.GONE);
        else
            weiboBtn.setVisibility(View.VISIBLE);
        mSsoButtons.add(weiboBtn);

        View googleBtn = findViewById(R.id.login_google);

        googleBtn.setOnClickListener(this);
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (status != ConnectionResult.SUCCESS)
            googleBtn.setVisibility(View.GONE);
        mSsoButtons.add(googleBtn);

        View qqBtn = findViewById(R.id.login_qq);
        qqBtn.setOnClickListener(this);

        mSsoButtons.add(qqBtn);

        View v = findViewById(R.id.sign_background);
        if (v != null)
            v.setOnClickListener(this);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        // Facebook, QQ and Weibo receive every result, even with null data (a cancel carries
        // none). Google is reached only when data is non-null.
        if (mSsoHandler == null)
            return;
        mSsoHandler.getmFacebookHandler().callbackManager.onActivityResult(requestCode, resultCode, data);
        mSsoHandler.getTencentHandler().onActivityResult(requestCode, resultCode, data);
        mSsoHandler.getWeiboHandler().authorizeCallBack(requestCode, resultCode, data);

        if (data == null)
            return;

        // 1000: Google account picked, 1002: Google re-authorization
        if (requestCode == GoogleHandler.REQUEST_PICK_ACCOUNT) {
            if (resultCode == RESULT_OK) {
                String email = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                // Only a successful pick passes the chosen account name on. A cancelled pick does
                // nothing further here.
                mSsoHandler.getGoogleHandler().getUsername(email);
            }

        } else if (requestCode == GoogleHandler.REQUEST_AUTHORIZE) {
            if (resultCode == RESULT_OK) {
                data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                mSsoHandler.getGoogleHandler().handleAuthorizeResult(resultCode, data);
            }
        }
    }

    public void showProgressDialog() {
        mDialog = new ProgressDialog(this);
        mDialog.setMessage(getString(R.string.login_msg));
        mDialog.setCancelable(false);
        // The user cannot cancel the dialog, so it stays until onSsoComplete dismisses it. A
        // second call replaces mDialog, and only the latest dialog is dismissed there.
        mDialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_facebook:
                mSsoHandler.getmFacebookHandler().login();
                break;
            case R.id.login_google:
                mSsoHandler.getGoogleHandler().pickUserAccount();
                break;

            case R.id.login_weibo:
                mSsoHandler.getWeiboHandler().authorizeClientSso();
                break;
            case R.id.login_qq:
                mSsoHandler.getTencentHandler().login(this);
                break;
            case R.id.sign_background:
                if (mClickCount < MAX_CLICK_COUNT) {
                    mClickCount++;
                } else {
                    for (View btn : mSsoButtons) {
                        btn.setVisibility(View.VISIBLE);
                    }
                    mClickCount = 0;  //restart counting for later clicks
                }
                break;
        }
    }


    @Override
    public void onSsoPreExcute() {
        // runOnUiThread runs the Runnable at once when already on the UI thread and posts it there
        // otherwise, so the dialog is created on the UI thread whatever thread the handler calls
        // from.
        AbsSsoActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AbsSsoActivity.this.showProgressDialog();
            }
        });
    }

    @Override
    public void onSsoComplete() {
        // The null check covers a completion that arrives before any dialog was created.
        if (mDialog != null)
            mDialog.dismiss();
    }

    @Override
    public void onSsoSuccessfully() {
        Intent i = new Intent(AbsSsoActivity.this, MainActivity.class);
        AbsSsoActivity.this.startActivity(i);
        // finish removes the login screen, so Back from MainActivity does not return to it.
        finish();
    }
}
