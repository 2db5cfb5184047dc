/*
 * Reissues a WebView resource request as a blocking OkHttp GET, copying the page's URL and
 * headers, and returns the raw Response, or null on any failure. The two lazily built clients
 * differ only in whether OkHttp follows redirects, and fetch uses the one that does not.
 */
package cc.dormerex.lib_webview;

import android.content.Context;

import com.tencent.smtt.export.external.interfaces.WebResourceRequest;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Process-wide singleton. Each redirect mode gets one OkHttpClient, built lazily and reused for every later
 * fetch in that mode.
 */
public class WebResourceFetcher {

    public Context context;
    /**
     * Client that does not follow redirects, used by fetch.
     */
    public OkHttpClient primaryClient = null;

    /**
     * Client that follows redirects.
     */
    public OkHttpClient secondaryClient = null;

    public static abstract class InstanceHolder {
        public static WebResourceFetcher INSTANCE = new WebResourceFetcher();
    }

    public static WebResourceFetcher getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Each call builds a new client with its own WebViewCookieStore, 30-second connect, read and
     * write timeouts, and the given redirect policy.
     */
    public final OkHttpClient buildClient(Boolean followRedirects) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.cookieJar(new WebViewCookieStore());
        builder.connectTimeout(30L, TimeUnit.SECONDS);
        builder.readTimeout(30L, TimeUnit.SECONDS);
        builder.writeTimeout(30L, TimeUnit.SECONDS);
        builder.followRedirects(followRedirects);
        return builder.build();
    }

    /**
     * A null argument fails on unboxing; inside fetchResponse that exception is caught and the
     * result is null.
     */
    public OkHttpClient getClient(Boolean followRedirect) {
        if (followRedirect) {
            if(secondaryClient == null) {
                secondaryClient = buildClient(true);
            }
            return secondaryClient;
        }
        if(primaryClient == null) {
            primaryClient = buildClient(false);
        }
        return primaryClient;
    }

    public Response fetch(WebResourceRequest webRequest) {
        return fetchResponse(webRequest, false);
    }

    /**
     * Always sends a GET. The caller receives the Response and must close it, as OkHttp requires.
     */
    public Response fetchResponse(WebResourceRequest webRequest, Boolean followRedirect) {
        Response response;
        try {
            String url = webRequest.getUrl().toString();
            Map<String, String> headers = webRequest.getRequestHeaders();

            Request.Builder requestBuilder = new Request.Builder().get().url(url);
            Headers.Builder newHeaders = new Headers.Builder();

            for (Map.Entry<String, String> header : headers.entrySet()) {
                newHeaders.add(header.getKey(), header.getValue());
            }

            // If the page sent an empty accept-encoding header, a value listing gzip, deflate and
            // br is added next to it.
            String acceptEnc = newHeaders.get("accept-encoding");

            if(acceptEnc != null && acceptEnc.isEmpty()) {
                newHeaders.add("accept-encoding", "gzip, deflate, br");
            }

            requestBuilder.headers(newHeaders.build());

            Request request = requestBuilder.build();
            OkHttpClient client = getClient(followRedirect);
            response = client.newCall(request).execute();
        } catch (Exception ex) {
            response = null;
            ex.printStackTrace();
        }
        return response;
    }

    public void setContext(Context context){
        this.context = context;
    }
}
