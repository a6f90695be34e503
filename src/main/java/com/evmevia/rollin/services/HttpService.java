/*
 * Holds one shared OkHttpClient with a 10 MiB response cache in the app cache directory and an
 * AuthInterceptor whose skip flag the static methods toggle. initialise must run before the other
 * methods, since both fields start null.
 */
package com.evmevia.rollin.services;

import android.content.Context;

import com.evmevia.rollin.utils.AuthInterceptor;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

public abstract class HttpService {

    private static AuthInterceptor interceptor;
    private static OkHttpClient clientInstance;

    public static void initialise(Context context) {
        Cache cache = new Cache(context.getCacheDir(), 10 * 1024 * 1024);
        interceptor = new AuthInterceptor();
        clientInstance = new OkHttpClient.Builder().addInterceptor(interceptor).cache(cache).build();
    }

    public static void enableInterceptor() { interceptor.setSkip(false); }

    public static void disableInterceptor() {
        interceptor.setSkip(true);
    }

    /**
     * Only the client is cleared; the interceptor stays set.
     */
    public static void uninitialize() {
        clientInstance = null;
    }

    public static OkHttpClient getClientInstance() {
        return clientInstance;
    }
}
