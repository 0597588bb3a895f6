/*
 * Sends each request through one shared OkHttp client and funnels its outcome into a Callback.
 * get, post, put and delete only choose the method and body for request. request builds the URL,
 * lets the callback add query parameters, attaches the JSON body and access token, and enqueues
 * the call. On OkHttp's worker thread, the outcome is sorted into success, 401, server error or
 * transport failure. The Callback then hands the matching handler to a Handler for the callback's
 * activity to run.
 */
package com.selsara.medicineguide.util;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonParseException;
import com.selsara.medicineguide.Config;
import com.selsara.medicineguide.ui.BaseActivity;
import com.selsara.medicineguide.utils.JsonUtils;
import com.selsara.medicineguide.vo.Error;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Client of the server's REST API. Paths start at Config.SERVER_PATH, bodies travel as JSON and
 * the access token goes in the X-Access-Token header. Results reach the callback on the main
 * thread, and never once its activity is finishing.
 */
public class HttpClient {
    /**
     * Content type of every request body, including the empty one sent for a body-less POST or
     * PUT.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=UTF-8");
    /**
     * One shared instance lets all calls reuse OkHttp's connection pool and dispatcher. A connect
     * taking over 12 s, or a read waiting over 16 s, fails with SocketTimeoutException.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(16, TimeUnit.SECONDS)
            .build();
    /**
     * The single handler through which Callback.post moves every delivery off OkHttp's worker
     * thread.
     */
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    public static <T> void get(String path, Callback<T> callback) {
        request("GET", path, null, callback);
    }

    public static <T> void post(String path, Object body, Callback<T> callback) {
        request("POST", path, body, callback);
    }

    public static <T> void put(String path, Object body, Callback<T> callback) {
        request("PUT", path, body, callback);
    }

    public static <T> void delete(String path, Callback<T> callback) {
        request("DELETE", path, null, callback);
    }

    private static <T> void request(String method, String path, Object body, final Callback<T> callback) {
        // HttpUrl.get throws IllegalArgumentException if the joined string is not a valid http or
        // https URL. It does so on the caller's thread, before any call is enqueued.
        HttpUrl.Builder urlBuilder = HttpUrl.get(Config.SERVER_PATH + path).newBuilder();
        // Hook for subclasses to add query parameters, for example with builder.addQueryParameter,
        // before the URL is built.
        callback.onBuildUrl(urlBuilder);
        // POST and PUT need a body, so a null one is sent as an empty JSON body.
        RequestBody requestBody = null;
        if (body != null || method.equals("POST") || method.equals("PUT")) {
            requestBody = RequestBody.create(JSON, body != null ? JsonUtils.toJson(body) : "");
        }
        Request.Builder builder = new Request.Builder().url(urlBuilder.build()).method(method, requestBody);
        // activity is a private field of the nested Callback, which is readable here because the
        // nested class shares access. A null token sends no header.
        String accessToken = callback.activity.getAccessToken();
        if (accessToken != null) {
            builder.header("X-Access-Token", accessToken);
        }
        // enqueue returns at once; both methods below run on an OkHttp worker thread.
        CLIENT.newCall(builder.build()).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Every transport failure becomes code -1, with the message chosen by exception
                // type: timeout, failed connection, or anything else.
                if (e instanceof SocketTimeoutException) {
                    callback.deliverError(new Error(-1, "请求超时，请稍候重试"));
                } else if (e instanceof ConnectException) {
                    callback.deliverError(new Error(-1, "连接失败，请检查网络"));
                } else {
                    callback.deliverError(new Error(-1, "请求失败，请稍候再试"));
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // The body is read before the status check so the error branch can parse it.
                    // Reading may throw IOException, which is caught below.
                    String text = response.body().string();
                    // 401 is tested before isSuccessful and skips onError entirely, going to the
                    // activity's onUnAuthorized.
                    if (response.code() == 401) {
                        callback.deliverUnAuthorized();
                    } else if (response.isSuccessful()) {
                        callback.deliverSuccess(text);
                    } else {
                        // An empty body, or one that parses to JSON null, yields a generic error
                        // carrying the HTTP status. For example, a 500 with no body gives
                        // Error(500, ...).
                        Error error = text.isEmpty() ? null : JsonUtils.fromJson(text, Error.class);
                        callback.deliverError(error != null ? error : new Error(response.code(), "请求失败，请稍候再试"));
                    }
                } catch (JsonParseException e) {
                    callback.deliverError(new Error(-1, "无法解析响应内容"));
                } catch (IOException e) {
                    callback.deliverError(new Error(-1, "请求失败，请稍候再试"));
                } finally {
                    // Releases the response in every branch.
                    response.close();
                }
            }
        });
    }

    /**
     * Override onSuccess(T), or onSuccess() when T is Void.
     */
    public static class Callback<T> {
        /**
         * Supplies the token, the default error toast, the 401 handling and the liveness check
         * made before each delivery.
         */
        private final BaseActivity activity;
        /**
         * The T fixed by the subclass, captured once so deliverSuccess can parse without a
         * TypeToken.
         */
        private final Type type;

        public Callback(BaseActivity activity) {
            this.activity = activity;
            // Works only when the direct superclass fixes T. new Callback<Article>(activity) {}
            // yields Article. Without the braces, the superclass is Object, so type falls back to
            // Object.class and Gson parses the JSON into generic maps and lists.
            Type superclass = getClass().getGenericSuperclass();
            type = superclass instanceof ParameterizedType
                    ? ((ParameterizedType) superclass).getActualTypeArguments()[0] : Object.class;
        }

        /**
         * The default adds nothing; it runs on the calling thread before the request is built.
         */
        public void onBuildUrl(HttpUrl.Builder builder) {
        }

        public void onSuccess(T data) {
        }

        /**
         * Called instead of onSuccess(T) only when type is exactly Void.class, and the body is
         * then ignored.
         */
        public void onSuccess() {
        }

        /**
         * The default shows the message as a toast, so an override that skips super suppresses it.
         */
        public void onError(Error error) {
            activity.toast(error.getMessage());
        }

        private void deliverSuccess(String text) {
            if (type == Void.class) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        onSuccess();
                    }
                });
            } else {
                // Parsed on the OkHttp thread, so only the finished object crosses to the
                // handler's thread.
                final T data = JsonUtils.fromJson(text, type);
                post(new Runnable() {
                    @Override
                    public void run() {
                        onSuccess(data);
                    }
                });
            }
        }

        private void deliverError(final Error error) {
            post(new Runnable() {
                @Override
                public void run() {
                    onError(error);
                }
            });
        }

        /**
         * Callers cannot intercept this path: every 401 goes straight to the activity.
         */
        private void deliverUnAuthorized() {
            post(new Runnable() {
                @Override
                public void run() {
                    activity.onUnAuthorized();
                }
            });
        }

        private void post(final Runnable runnable) {
            HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    // Checked when the runnable runs, not when it is posted, so a result arriving
                    // after the activity closes is dropped silently.
                    if (!activity.isFinishing() && !activity.isDestroyed()) {
                        runnable.run();
                    }
                }
            });
        }
    }
}
