/*
 * Creates the process-wide helpers once in onCreate: crash reporting, the account helper, an
 * OkHttpClient, a RestClient, and two services taken from further RestClient instances. Static
 * getters hand them out. Those getters read plain static fields, so they return null until
 * onCreate has run, and the objects last as long as the process.
 */
package com.solnorel.longcube;

import android.app.Application;

import com.solnorel.longcube.retrofit.RestClient;
import com.solnorel.longcube.retrofit.service.FileService;
import com.solnorel.longcube.retrofit.service.UserService;
import com.solnorel.longcube.util.LongCubeAccount;
import com.crashlytics.android.Crashlytics;
import com.squareup.okhttp.OkHttpClient;

import io.fabric.sdk.android.Fabric;

public class LongCubeApplication extends Application {

    private static LongCubeAccount longCubeAccount;
    private static OkHttpClient okHttpClient;
    private static RestClient restClient;
    private static FileService fileService;
    private static UserService userService;

    public static LongCubeAccount getAccount() {
        return longCubeAccount;
    }

    public static RestClient getRestClient() {
        return restClient;
    }

    public static FileService getFileService() {
        return fileService;
    }

    public static UserService getUserService() {
        return userService;
    }

    public static OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Fabric.with(this, new Crashlytics());

        longCubeAccount = new LongCubeAccount(getApplicationContext());
        // No sync runs in a process that is just starting: a running flag left by one that was
        // killed mid-sync would stop every later sync.
        getSharedPreferences(Constants.SYNCSERVICE, MODE_PRIVATE).edit().putBoolean(Constants.SYNCSERVICE, false).apply();

        okHttpClient = new OkHttpClient();
        restClient = new RestClient(getApplicationContext());
        // Three separate RestClient objects are built. The first takes the context. The second
        // uses the default constructor and supplies fileService. The third targets
        // Constants.ACCOUNT_URL, not the BaseConstants value, and supplies userService.
        fileService = new RestClient().getFileService();
        userService = new RestClient(Constants.ACCOUNT_URL).getUserService();
    }
}
