package api;

import java.io.IOException;

import http.HttpResponse;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The app's client of its server. MainActivity sets the server address; a path is resolved
 * against it, a full URL is used as it is.
 */
public class ApiClient {
    public static final OkHttpClient client = new OkHttpClient();
    public static String baseUrl = "";
    public static String appName = "";

    public static void setBaseUrl(String url) {
        baseUrl = url;
    }

    public static String getBaseUrl() {
        return baseUrl;
    }

    public static void setAppName(String name) {
        appName = name;
    }

    public static String resolve(String pathOrUrl) {
        return pathOrUrl.startsWith("http://") || pathOrUrl.startsWith("https://") ? pathOrUrl : baseUrl + pathOrUrl;
    }

    public static Request.Builder newRequest(String pathOrUrl) {
        // The app name is not ASCII, which OkHttp refuses in a plain header.
        return new Request.Builder().url(resolve(pathOrUrl)).headers(new Headers.Builder().addUnsafeNonAscii("User-Agent", appName).build());
    }

    /**
     * Blocking GET; the caller closes the body stream.
     */
    public static HttpResponse get(String pathOrUrl) throws IOException {
        Response response = client.newCall(newRequest(pathOrUrl).build()).execute();
        return new HttpResponse(response.code(), response.body().byteStream());
    }
}
