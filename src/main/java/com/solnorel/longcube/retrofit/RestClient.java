/*
 * Wraps one Retrofit RestAdapter and hands out service interfaces bound to it. Each constructor
 * picks a base URL and HTTP client, and all of them go through build, which sets the endpoint, the
 * OkHttp transport and Gson conversion. Every getter creates a new service proxy on each call, and
 * all proxies share the adapter, its client and, for the Context constructor, its cache.
 */
package com.solnorel.longcube.retrofit;

import android.content.Context;

import com.solnorel.longcube.Constants;
import com.solnorel.longcube.retrofit.service.CubeService;
import com.solnorel.longcube.retrofit.service.FileService;
import com.solnorel.longcube.retrofit.service.FriendService;
import com.solnorel.longcube.retrofit.service.MemberService;
import com.solnorel.longcube.retrofit.service.PostService;
import com.solnorel.longcube.retrofit.service.UserService;
import com.squareup.okhttp.Cache;
import com.squareup.okhttp.OkHttpClient;

import java.io.File;

import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.converter.GsonConverter;

import com.google.gson.Gson;

/**
 * Builds the Retrofit services for one server: (Context) targets Constants.API_URL with an HTTP
 * cache in the "retrofit" cache folder, () targets Constants.FILE_URL, (String) any given URL.
 */
public class RestClient {
    /**
     * Set once by whichever constructor runs; every service getter creates from it.
     */
    private final RestAdapter restAdapter;

    public RestClient(Context context) {
        OkHttpClient client = new OkHttpClient();
        // The cache is capped at 10 * 1024 * 1024 bytes (10 MiB) in a folder under the app's cache
        // directory; only this constructor adds a cache.
        client.setCache(new Cache(new File(context.getCacheDir(), Constants.CACHE), 10 * 1024 * 1024));
        restAdapter = build(Constants.API_URL, client);
    }

    public RestClient() {
        // Delegates, so the file server client is built like any other URL, without a cache.
        this(Constants.FILE_URL);
    }

    public RestClient(String url) {
        restAdapter = build(url, new OkHttpClient());
    }

    private static RestAdapter build(String url, OkHttpClient client) {
        LongCubeEndpoint endpoint = new LongCubeEndpoint();
        endpoint.setEndPoint(url);
        // Gson with default settings converts request and response bodies for every service from
        // this adapter.
        return new RestAdapter.Builder()
                .setEndpoint(endpoint)
                .setClient(new OkClient(client))
                .setConverter(new GsonConverter(new Gson()))
                .build();
    }

    public CubeService getCubeService() {
        // Returns a new proxy on each call; keeping one or asking again both use the same adapter.
        return restAdapter.create(CubeService.class);
    }

    public PostService getPostService() {
        return restAdapter.create(PostService.class);
    }

    public FriendService getFriendService() {
        return restAdapter.create(FriendService.class);
    }

    public MemberService getMemberService() {
        return restAdapter.create(MemberService.class);
    }

    public FileService getFileService() {
        return restAdapter.create(FileService.class);
    }

    public UserService getUserService() {
        return restAdapter.create(UserService.class);
    }
}
