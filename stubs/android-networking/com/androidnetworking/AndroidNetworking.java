/*
 * Stand-in for Fast Android Networking (com.androidnetworking), which no registry here serves: only
 * the members ApiService calls, doing real HTTP on OkHttp and Gson.
 */
package com.androidnetworking;

import android.content.Context;

import com.androidnetworking.common.ANRequest;

import okhttp3.OkHttpClient;

public class AndroidNetworking {

    static OkHttpClient client = new OkHttpClient();

    public static void initialize(Context context, OkHttpClient okHttpClient) {
        client = okHttpClient;
    }

    public static ANRequest get(String url) {
        return new ANRequest(client, "GET", url, false);
    }

    public static ANRequest post(String url) {
        return new ANRequest(client, "POST", url, false);
    }

    public static ANRequest upload(String url) {
        return new ANRequest(client, "POST", url, true);
    }
}
