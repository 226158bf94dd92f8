/*
 * Stand-in for Fast Android Networking's request and its builders in one class: collects the path,
 * query, form and multipart parameters, sends the request asynchronously on OkHttp and delivers
 * every callback on the main thread.
 */
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.OkHttpResponseAndParsedRequestListener;
import com.androidnetworking.interfaces.OkHttpResponseListener;
import com.androidnetworking.interfaces.ParsedRequestListener;
import com.androidnetworking.interfaces.StringRequestListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ANRequest {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final OkHttpClient client;
    private final String method;
    private final boolean multipart;
    private String url;
    private final Map<String, String> queryParameters = new LinkedHashMap<>();
    private final Map<String, String> bodyParameters = new LinkedHashMap<>();
    private final Map<String, File> files = new LinkedHashMap<>();

    public ANRequest(OkHttpClient client, String method, String url, boolean multipart) {
        this.client = client;
        this.method = method;
        this.url = url;
        this.multipart = multipart;
    }

    public ANRequest addPathParameter(String key, String value) {
        try {
            url = url.replace("{" + key + "}", URLEncoder.encode(value, "UTF-8").replace("+", "%20"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return this;
    }

    public ANRequest addQueryParameter(String key, String value) {
        queryParameters.put(key, value);
        return this;
    }

    public ANRequest addBodyParameter(String key, String value) {
        if (value != null) {
            bodyParameters.put(key, value);
        }
        return this;
    }

    public ANRequest addMultipartFile(String key, File file) {
        files.put(key, file);
        return this;
    }

    /**
     * The priority is ignored here and every request is queued on OkHttp alike, whereas Fast
     * Android Networking uses the priority to order requests in its executor.
     */
    public ANRequest setPriority(Priority priority) {
        return this;
    }

    public ANRequest getResponseOnlyFromNetwork() {
        return this;
    }

    public ANRequest build() {
        return this;
    }

    public <T> void getAsObject(Class<T> type, ParsedRequestListener<T> listener) {
        this.<T>execute(type, listener::onError, (response, parsed) -> listener.onResponse(parsed));
    }

    public void getAsOkHttpResponse(OkHttpResponseListener listener) {
        execute(null, listener::onError, (response, body) -> listener.onResponse(response));
    }

    public <T> void getAsOkHttpResponseAndParsed(TypeToken<T> type, OkHttpResponseAndParsedRequestListener<T> listener) {
        execute(type.getType(), listener::onError, listener::onResponse);
    }

    public void getAsString(StringRequestListener listener) {
        this.<String>execute(String.class, listener::onError, (response, body) -> listener.onResponse(body));
    }

    private interface Delivery<T> {
        void deliver(Response response, T body);
    }

    private interface ErrorDelivery {
        void deliver(ANError error);
    }

    /**
     * A null type hands over every HTTP response. Otherwise a transport failure, a status of 400 or
     * more and a body that does not parse go to the error callback.
     */
    @SuppressWarnings("unchecked")
    private <T> void execute(Type type, ErrorDelivery onError, Delivery<T> onResponse) {
        client.newCall(request()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                MAIN.post(() -> onError.deliver(new ANError("connectionError", 0, null, e)));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                response.close();
                if (type == null) {
                    MAIN.post(() -> onResponse.deliver(response, null));
                    return;
                }
                if (response.code() >= 400) {
                    MAIN.post(() -> onError.deliver(new ANError("responseFromServerError", response.code(), body, null)));
                    return;
                }
                T parsed;
                try {
                    parsed = type == String.class ? (T) body : new Gson().fromJson(body, type);
                } catch (RuntimeException e) {
                    parsed = null;
                }
                if (parsed == null) {
                    MAIN.post(() -> onError.deliver(new ANError("parseError", response.code(), body, null)));
                } else {
                    T result = parsed;
                    MAIN.post(() -> onResponse.deliver(response, result));
                }
            }
        });
    }

    private Request request() {
        HttpUrl.Builder httpUrl = HttpUrl.get(url).newBuilder();
        for (Map.Entry<String, String> parameter : queryParameters.entrySet()) {
            httpUrl.addQueryParameter(parameter.getKey(), parameter.getValue());
        }
        RequestBody body = null;
        if (multipart) {
            MultipartBody.Builder form = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (Map.Entry<String, String> parameter : bodyParameters.entrySet()) {
                form.addFormDataPart(parameter.getKey(), parameter.getValue());
            }
            for (Map.Entry<String, File> file : files.entrySet()) {
                form.addFormDataPart(file.getKey(), file.getValue().getName(),
                        RequestBody.create(MediaType.get("application/octet-stream"), file.getValue()));
            }
            body = form.build();
        } else if (method.equals("POST")) {
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, String> parameter : bodyParameters.entrySet()) {
                form.add(parameter.getKey(), parameter.getValue());
            }
            body = form.build();
        }
        return new Request.Builder().url(httpUrl.build()).method(method, body).build();
    }
}
