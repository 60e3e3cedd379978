/*
 * Wraps the first Android account of type "com.longcube". It keeps two auth tokens, "com.longcube"
 * and "user_token", plus profile and host fields as AccountManager user data. The account is
 * picked once at construction and replaced by either addAccount; each getter and setter works on
 * that one account, so it must be set. removeAccount undoes sign-in: it cancels the PingService
 * alarm and removes the account. It then clears every row's backup flag and deletes the cached
 * file list and the external cache.
 */
package com.solnorel.longcube.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.solnorel.longcube.DatabaseHelper;
import com.solnorel.longcube.auth.ThirdPartyAccount;
import com.solnorel.longcube.model.ormlite.FileInfo;
import com.solnorel.longcube.service.PingService;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

public class LongCubeAccount {
    private static final String TAG = "LongCubeAccount";
    private static final String HOST = "HOST";
    private static final String TOKEN = "TOKEN";
    private static final String NICKNAME = "NICKNAME";
    private static final String PHOTO = "PHOTO";
    private static final String COMPUTERNAME = "COMPUTERNAME";
    public static final String KEY_3RD_PARTY_TYPE = "key_3rd_party_type";

    private final Context context;
    private final AccountManager accountManager;
    /**
     * Null until an account exists or one is added, and again after removeAccount.
     */
    private Account account;

    public LongCubeAccount(Context context) {
        this.context = context;
        this.accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccountsByType("com.longcube");
        if (accounts.length != 0) {
            this.account = accounts[0];
        }
    }

    /**
     * An account without a stored user token is treated as absent, so null here means signed out.
     */
    public Account getAccount() {
        if (account != null) {
            String token = getUserToken();
            if (token == null) {
                return null;
            }
        }
        return account;
    }

    /**
     * Requires a present account.
     */
    public String getName() {
        return this.account.name;
    }

    /**
     * Reads the cached token only, without asking an authenticator; null when none was stored.
     */
    public String getToken() {
        return accountManager.peekAuthToken(account, "com.longcube");
    }

    public String getUserToken() {
        return accountManager.peekAuthToken(account, "user_token");
    }

    public String getUserID() {
        return accountManager.getUserData(account, "USER_ID");
    }

    public String getDeviceID() {
        return accountManager.getUserData(account, "DEVICE_ID");
    }

    public String getHost() {
        return accountManager.getUserData(account, HOST);
    }

    public String getComputerName() {
        return accountManager.getUserData(account, COMPUTERNAME);
    }

    public String getHostToken() {
        return accountManager.getUserData(account, TOKEN);
    }

    public String getNickname() {
        return accountManager.getUserData(account, NICKNAME);
    }

    public void setNickname(String nickname) {
        accountManager.setUserData(account, NICKNAME, nickname);
    }

    public String getPhoto() {
        return accountManager.getUserData(account, PHOTO);
    }

    public void setPhoto(String photo) {
        accountManager.setUserData(account, PHOTO, photo);
    }

    public void setNicknameAndPhoto(String nickname, String photo) {
        accountManager.setUserData(account, NICKNAME, nickname);
        accountManager.setUserData(account, PHOTO, photo);
    }

    /**
     * Stores the paired host's address, name and token together; getHost supplies the base of the
     * upload URL in FileUtils.uploadFile.
     */
    public void setHost(String host, String computerName, String token) {
        accountManager.setUserData(account, HOST, host);
        accountManager.setUserData(account, COMPUTERNAME, computerName);
        accountManager.setUserData(account, TOKEN, token);
    }

    /**
     * The nickname is the part of userName before the first "@": "user@host" gives "user", and a
     * name without "@" is kept whole.
     */
    public void addAccount(String userName, String accessToken, String userId, String deviceId, String userToken) {
        account = new Account(userName, "com.longcube");
        // it's used when you want to manually add an account without involving AccountManager Authenticator.
        // Password is obviously optional in the API and you should pretty much only call the addAccountExplicitly method
        // from your authenticator to save the newly created account.
        accountManager.addAccountExplicitly(account, null, null);
        // If the account already existed, addAccountExplicitly returns false, yet the tokens and
        // data below are still written to it.
        accountManager.setAuthToken(account, "com.longcube", accessToken);
        accountManager.setAuthToken(account, "user_token", userToken);
        accountManager.setUserData(account, "USER_ID", userId);
        accountManager.setUserData(account, "DEVICE_ID", deviceId);
        accountManager.setUserData(account, NICKNAME, userName.split("@")[0]);
    }

    /**
     * Stores the same fields as the other addAccount, but from a ThirdPartyAccount. The nickname
     * is its user name as given, and the provider type is kept as a string under
     * KEY_3RD_PARTY_TYPE.
     */
    public void addAccount(ThirdPartyAccount thirdPartyAccount) {
        account = thirdPartyAccount.getAccount();
        accountManager.addAccountExplicitly(account, null, null);
        accountManager.setAuthToken(account, "com.longcube", thirdPartyAccount.mAccessToken);
        accountManager.setAuthToken(account, "user_token", thirdPartyAccount.mUserToken);
        accountManager.setUserData(account, "USER_ID", thirdPartyAccount.mUserId);
        accountManager.setUserData(account, "DEVICE_ID", thirdPartyAccount.mDeviceId);
        accountManager.setUserData(account, NICKNAME, thirdPartyAccount.mUserName);
        accountManager.setUserData(account, KEY_3RD_PARTY_TYPE, String.valueOf(thirdPartyAccount.mThirdPartyType));
    }

    public void removeAccount() {
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmMgr != null) {
            Intent i = new Intent(context, PingService.class);
            // cancel removes alarms whose PendingIntent matches this one, that is, an equal
            // service Intent with request code 0.
            PendingIntent pi = PendingIntent.getService(context, 0, i, 0);
            alarmMgr.cancel(pi);
            LogUtils.LOGD(TAG, "Cancel Alarm");
        }
        // Removal runs asynchronously with no callback; the field is cleared at once, so
        // getAccount returns null from here on.
        accountManager.removeAccount(account, null, null);
        account = null;

        try {
            DatabaseHelper dbHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
            RuntimeExceptionDao<FileInfo, Integer> dao = dbHelper.getFileInfoDao();
            // No where clause, so backup becomes 0 on every FileInfo row.
            UpdateBuilder<FileInfo, Integer> ub = dao.updateBuilder();
            ub.updateColumnValue("backup", 0);
            ub.update();
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            // Balances the getHelper above on both the success and the failure path.
            OpenHelperManager.releaseHelper();
        }

        // The same private file that FileUtils.saveFileList writes; if it is missing, only the log
        // is skipped.
        File file = context.getFileStreamPath("files");
        boolean deleted = file.delete();
        if (deleted) {
            LogUtils.LOGD(TAG, "File Delete");
        }

        // clear cache
        File cacheDir = context.getExternalCacheDir();
        if (cacheDir != null) {
            try {
                // Deletes the external cache directory itself along with its contents.
                org.apache.commons.io.FileUtils.deleteDirectory(cacheDir);
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }
}
