package api;

import java.io.IOException;

import http.HttpResponse;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The app's client of its server. MainActivity sets the server address; a path is resolved
 * against it, a full URL is used as it is.
 */
public class ApiClient {
    public static final OkHttpClient client = new OkHttpClient();
    public static String baseUrl = "";
    public static String appName = "";
    private static final ApiClient INSTANCE = new ApiClient();

    public static void setBaseUrl(String url) {
        baseUrl = url;
    }

    public static String getBaseUrl() {
        return baseUrl;
    }

    public static String baseUrl() {
        return baseUrl;
    }

    public static ApiClient getInstance() {
        return INSTANCE;
    }

    public OkHttpClient getHttpClient() {
        return client;
    }

    public static void setAppName(String name) {
        appName = name;
    }

    public static String resolve(String pathOrUrl) {
        return pathOrUrl.startsWith("http://") || pathOrUrl.startsWith("https://") ? pathOrUrl : baseUrl + pathOrUrl;
    }

    public static Request.Builder newRequest(String pathOrUrl) {
        return new Request.Builder().url(resolve(pathOrUrl));
    }

    /**
     * Blocking GET; the caller closes the body stream.
     */
    public static HttpResponse get(String pathOrUrl) throws IOException {
        Response response = client.newCall(newRequest(pathOrUrl).build()).execute();
        return new HttpResponse(response.code(), response.body().byteStream());
    }

    /**
     * GET in the background; the callback runs on OkHttp's thread.
     */
    public static void get(String pathOrUrl, Callback callback) {
        client.newCall(newRequest(pathOrUrl).build()).enqueue(callback);
    }

    /**
     * POST in the background; the callback runs on OkHttp's thread.
     */
    public static void post(String pathOrUrl, RequestBody body, Callback callback) {
        client.newCall(newRequest(pathOrUrl).post(body).build()).enqueue(callback);
    }

    /**
     * GET in the background; the callback runs on OkHttp's thread.
     */
    public static void request(String pathOrUrl, Callback callback) {
        client.newCall(newRequest(pathOrUrl).build()).enqueue(callback);
    }
}
