/*
 * Holds one process-wide OkHttp client with a large disk cache and the WebView's cookie store,
 * used to fetch web assets for a WebView. initPackage must run first: it stores the context and
 * builds the client. The async method fetches a URL and discards the body. The sync method replays
 * an intercepted WebView request with its headers and returns the raw response.
 */
package cc.dormerex.lib_webview;

import android.content.Context;
import android.util.Log;
import android.webkit.WebResourceRequest;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class CacheManage {

    private static final String TAG = "CacheManage";

    private static final String ASSET_MANIFEST = "/easy/asset-manifest.json";

    /**
     * Applied as seconds to the connect, read and write timeouts.
     */
    private static final int TIME_OUT = 30;

    private OkHttpClient mOkHttpClient;
    private Context mContext;

    public static CacheManage getInstance(){
        return CacheManage.SINGLETON.INSTANCE;
    }

    private static class SINGLETON{
        public static CacheManage INSTANCE = new CacheManage();
    }

    public void initPackage(Context context){
        mContext = context;
        initOkHttp();
    }


    private void initOkHttp() {
        // Prefers the external cache dir. getExternalCacheDir returns null when shared storage is
        // unavailable, in which case the internal cache dir is used.
        File cacheRoot = mContext.getExternalCacheDir();
        if (cacheRoot == null) {
            cacheRoot = mContext.getCacheDir();
        }
        File sdCache = new File(cacheRoot, "cache");
        // 500 MiB, that is 524,288,000 bytes, well inside int range.
        int cacheSize = 500 * 1024 * 1024;
        Cache cahce = new Cache(sdCache, cacheSize);
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.cookieJar(new WebViewCookieStore());
        builder.connectTimeout(TIME_OUT, TimeUnit.SECONDS);
        builder.readTimeout(TIME_OUT, TimeUnit.SECONDS);
        builder.writeTimeout(TIME_OUT, TimeUnit.SECONDS);
        // Redirect responses are returned as they are instead of being followed.
        builder.followRedirects(false);
        builder.cache(cahce);

        mOkHttpClient = builder.build();
    }

    public OkHttpClient getOkHttpClient() {
        return mOkHttpClient;
    }

    /** 异步请求静态文件用于刷新缓存 */
    public void getStaticFileAsync(String url){
        // Does nothing until initPackage has supplied a context and a client.
        if(mContext == null){
            return;
        }
        Request request = new Request.Builder().get().url(url).build();
        getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is closed without being read and failures are ignored, so callers get
                // no result from this call.
                response.body().close();
            }
        });
    }

    public Response getStaticFileSync(WebResourceRequest request){
        try {
            String url = request.getUrl().toString();
            Map<String, String> requestHeaders = request.getRequestHeaders();
            Request.Builder requestBuilder = new Request.Builder().get().url(url);
            Headers.Builder headersBuilder = new Headers.Builder();
            for(Map.Entry<String, String> entry: requestHeaders.entrySet()){
                headersBuilder.add(entry.getKey(), entry.getValue());
            }
            // Added after the copied headers, so if the WebView already sent accept-encoding, the
            // request carries both values.
            headersBuilder.add("accept-encoding", "gzip");
            requestBuilder.headers(headersBuilder.build());
            Request newRequest = requestBuilder.build();
            Response response = getOkHttpClient().newCall(newRequest).execute();
            return response;
        } catch (Exception e) {
            Log.i(TAG, "请求错误" + e.getMessage());

            return null;
        }
    }

}
