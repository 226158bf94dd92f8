/* Stand-in for Fast Android Networking's listener of the same name; called on the main thread. */
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

import okhttp3.Response;

public interface OkHttpResponseListener {

    void onResponse(Response response);

    void onError(ANError anError);
}
