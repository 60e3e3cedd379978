/*
 * Configures Glide to keep downloaded images in a 250 MiB disk cache under the app's external
 * cache directory, and to fetch every GlideUrl through an OkHttp client. Glide calls applyOptions
 * and registerComponents. A network interceptor on that client rewrites each outgoing request and
 * adds account headers, which it reads from LongCubeApplication each time a request is sent.
 */
package com.solnorel.longcube.glide;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.integration.okhttp.OkHttpUrlLoader;
import com.bumptech.glide.load.engine.cache.DiskCache;
import com.bumptech.glide.load.engine.cache.DiskLruCacheWrapper;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.GlideModule;
import com.solnorel.longcube.LongCubeApplication;
import com.solnorel.longcube.util.HashUtils;
import com.solnorel.longcube.util.LogUtils;
import com.solnorel.longcube.util.NetUtils;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Adds support for OkHttp as a Glide media downloader.
 */
public class OkHttpGlideModule implements GlideModule {

    private static final String TAG = "OkHttpGlideModule";

    @Override
    public void applyOptions(final Context context, GlideBuilder builder) {
        builder.setDiskCache(new DiskCache.Factory() {
            @Override
            public DiskCache build() {
                File cacheLocation = new File(context.getExternalCacheDir(), "glide");
                // mkdirs returns true only when it actually creates the folder, so this logs once,
                // on first use, and stays silent after that.
                if (cacheLocation.mkdirs()) {
                    LogUtils.LOGD(TAG, cacheLocation.getPath() + " Directory create");
                }
                // 250 * 1024 * 1024 = 262,144,000 bytes.
                return DiskLruCacheWrapper.get(cacheLocation, 250 * 1024 * 1024);
            }
        });
    }

    @Override
    public void registerComponents(final Context context, Glide glide) {

        OkHttpClient okHttpClient = new OkHttpClient();
        // As a network interceptor it runs for each request that goes out on the wire, so
        // redirected requests get these headers as well.
        okHttpClient.networkInterceptors().add(new Interceptor() {

            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                Request.Builder requestBuilder = request.newBuilder();

                //文件存储请求：从URL中拆出文件ID，放入特定的头信息
                if (request.urlString().startsWith("https://filestore.photo-service.example/filestorage/get?type=1&")) {
                    // This branch starts a fresh builder and copies only the headers and a new
                    // URL, so nothing else from the original request is carried over.
                    requestBuilder = new Request.Builder();
                    // The URL is split on "&". For "...get?type=1&abc" the URL becomes
                    // "...get?type=1" and the file id becomes "abc". Any later "&" parts are
                    // dropped.
                    String url = request.urlString().split("&")[0];
                    String fileId = request.urlString().split("&")[1];
                    requestBuilder.headers(request.headers())
                            .header("X-TOKEN", LongCubeApplication.getAccount().getUserToken())
                            .header("X-LANGUAGE", Locale.getDefault().getLanguage())
                            .header("X-FILEID", fileId);
                    requestBuilder.url(url);
                } else {
                    // The same millisecond string is sent as X-TIMESTAMP and is also hashed
                    // together with the account token, so the two headers always belong together.
                    String time = Long.toString(System.currentTimeMillis());
                    requestBuilder.header("X-DEVICE-ID", LongCubeApplication.getAccount().getDeviceID())
                            .header("X-TOKEN", HashUtils.getSHA256(LongCubeApplication.getAccount().getToken() + time))
                            .header("X-TIMESTAMP", time);
                }
                // Both branches get these headers. header() replaces an existing value instead of
                // adding a second one.
                requestBuilder
                        .header("User-Agent", NetUtils.getUserAgent(context))
                        .header("X-USER-ID", LongCubeApplication.getAccount().getUserID())
                        .header("X-API-VERSION", "303");
                return chain.proceed(requestBuilder.build());
            }
        });

        // Every Glide load of a GlideUrl as an InputStream now goes through the interceptor above.
        glide.register(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(okHttpClient));
    }
}
