/*
 * Holds the session, API-version and language fields that every request type extending it sends.
 */
package com.solnorel.longcube.retrofit.model;

import com.solnorel.longcube.LongCubeApplication;

import java.util.Locale;

public class BaseRequest {
    /**
     * These initialisers read the current account and default locale each time a request object is
     * built.
     */
    public String userId = LongCubeApplication.getAccount().getUserID();
    public String token = LongCubeApplication.getAccount().getUserToken();
    public String apiVersion = "303";
    public String language = Locale.getDefault().getLanguage();
}
