/*
 * Builds a POST from ApiClient.newRequest(url) plus the body and enqueues it on ApiClient.client,
 * so the caller never blocks and the outcome reaches the callback.
 */
package cc.dormerex.lib_utils.simpleRequest;

import api.ApiClient;

import okhttp3.Callback;
import okhttp3.RequestBody;

/**
 * Asynchronous requests on the app's HTTP client; the callback runs on OkHttp's thread.
 */
public class SimpleRequest {

    public static void post(String url, RequestBody body, Callback callback) {
        ApiClient.client.newCall(ApiClient.newRequest(url).post(body).build()).enqueue(callback);
    }
}
