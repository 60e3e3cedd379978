/*
 * Stores the login name in the app's private "<package>_preferences" file, shared through one
 * process-wide instance.
 */
package com.solnorel.longcube.util;

import android.content.Context;
import android.content.SharedPreferences;

public class MyPreference {
    // login name
    private static final String LOGIN_NAME = "loginName";
    // password
    private static final String PASSWORD = "password";

    // preference file name
    private String packageName = "";
    // SharedPreferences
    private SharedPreferences sharedPreference;

    private static MyPreference preference = null;

    public MyPreference(Context context) {
        // preference file name derived from the package name
        packageName = context.getPackageName() + "_preferences";
        // access the existing preferences file or create
        sharedPreference = context.getSharedPreferences(packageName, Context.MODE_PRIVATE);
    }

    /**
     * The first caller's Context builds the instance; Contexts passed later are ignored.
     */
    public static synchronized MyPreference getInstance(Context context) {
        if (preference == null) {
            preference = new MyPreference(context);
        }
        return preference;
    }

    public String getLoginName() {
        // Empty string when no login name was saved.
        return sharedPreference.getString(LOGIN_NAME, "");
    }

    public void setLoginName(String loginName) {
        SharedPreferences.Editor preference = sharedPreference.edit();
        preference.putString(LOGIN_NAME, loginName);
        // apply updates memory at once and writes to disk in the background.
        preference.apply();
    }
}
