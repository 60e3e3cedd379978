/*
 * Network helpers: a cached user-agent string, a connectivity check and error toasts for Retrofit
 * failures.
 */
package com.solnorel.longcube.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import com.solnorel.longcube.R;

import retrofit.RetrofitError;

public class NetUtils {

    private static final String TAG = "NetUtils";
    private static String userAgent = null;

    /**
     * Built once and kept in a static field as "LongCube-Android (package/versionName)". If the
     * package lookup fails, the bare prefix stays cached and is never retried.
     */
    public static String getUserAgent(Context context) {
        if (userAgent == null) {
            userAgent = "LongCube-Android";

            try {
                String packageName = context.getPackageName();
                String version = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
                userAgent += " (" + packageName + "/" + version + ")";

                LogUtils.LOGD(TAG, "User agent set to: " + userAgent);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "Unable to find self by package name", e);
            }
        }

        return userAgent;
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A connection still being set up counts as online; no active network gives false.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Shows a toast for both outcomes. Returns true only for a network-level failure and false for
     * any other kind.
     */
    public static boolean showError(Context context, RetrofitError error) {
        boolean rc = false;
        if (error.getKind() == RetrofitError.Kind.NETWORK) {
            Toast.makeText(context, R.string.no_connection, Toast.LENGTH_SHORT).show();
            rc = true;
        } else {
            Toast.makeText(context, R.string.connection_failed_server, Toast.LENGTH_SHORT).show();
        }
        return rc;
    }
}
