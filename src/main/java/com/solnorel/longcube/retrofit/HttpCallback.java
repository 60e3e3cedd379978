/*
 * Base Retrofit callback that sorts a successful HTTP reply by the server's responseCode before a
 * subclass sees it. An OK code goes to the abstract onResultSuccess. The API-not-supported code
 * goes to onAPINotSupport, which opens the store listing and closes the activity stack. Any other
 * code goes to onResultFailed, which shows a toast, and transport or parse failures go to
 * NetUtils.showError. Subclasses can override the two non-abstract handlers to change these
 * defaults.
 */
package com.solnorel.longcube.retrofit;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import com.solnorel.longcube.BaseConstants;
import com.solnorel.longcube.R;
import com.solnorel.longcube.retrofit.model.BaseResponse;
import com.solnorel.longcube.util.NetUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public abstract class HttpCallback<T extends BaseResponse> implements Callback<T> {
    private Context mContext;

    public HttpCallback(Context context) {
        this.mContext = context;
    }

    @Override
    public void success(T result, Response response) {
        // HTTP success only means the transport worked, and the application-level outcome is
        // carried in responseCode.
        switch (result.responseCode) {
            case BaseConstants.RESPONSECODE_OK:
                // success status
                onResultSuccess(result, response);
                break;
            case BaseConstants.RESPONSECODE_API_NOT_SUPPORT:
                // API no longer supported: tell people to upgrade the app.
                onAPINotSupport(result, response);
                break;
            default:
                onResultFailed(result, response);
                break;
        }
    }

    public void onAPINotSupport(T result, Response response) {
        Toast.makeText(mContext, R.string.upgrade_required, Toast.LENGTH_SHORT).show();
        try {
            // The market: URI is tried first, and if no app can handle it,
            // ActivityNotFoundException leads to the web fallback.
            mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.solnorel.longcube")));
        } catch (ActivityNotFoundException ex) {
            mContext.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://www.vendor.example/")));
        }
        // finishAffinity needs an Activity, so with any other Context the app stays open after the
        // store or browser is launched.
        if(mContext instanceof Activity){
            ActivityCompat.finishAffinity((Activity)mContext);
        }
    }

    public abstract void onResultSuccess(T result, Response response);

    public void onResultFailed(T result, Response response){
        Toast.makeText(mContext, R.string.action_failed, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void failure(RetrofitError error) {
        NetUtils.showError(mContext, error);
    }
}
