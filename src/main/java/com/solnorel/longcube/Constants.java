/*
 * Extends BaseConstants and redeclares DATABASE_VERSION, API_VERSION, ACCOUNT_URL, API_URL and
 * FILE_URL, which hides the base values from any code that names Constants. It also adds the
 * account type and the user token key.
 */
package com.solnorel.longcube;

/**
 * Application wide constants.
 */
public final class Constants extends BaseConstants{

    public static final int DATABASE_VERSION = 8;
    public static final String ACCOUNT_TYPE = "com.longcube";

    public static final String ACCOUNT_URL = "https://accounts.cloudapp.example";
    public static final String API_URL = "https://cloud.cloudapp.example";
    public static final String FILE_URL = "https://filestore.cloudapp.example";


    public static final String API_VERSION = "303";

    public static final String USER_TOKEN = "user_token";
}
