/*
 * Static helpers for serving WebView requests. They check whether a bundled asset exists
 * (remembering the answer per path), tell static-file requests and HTML requests apart, map paths
 * under /easy/ to one index page, and open a response body with gzip decoding when the server says
 * so.
 */
package cc.dormerex.lib_webview;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;

import com.tencent.smtt.export.external.interfaces.WebResourceRequest;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import okhttp3.Response;
import okhttp3.ResponseBody;

public abstract class WebResourceUtils {

    public static Pattern staticFilePattern = Pattern.compile("^.*\\.(js|css|jpeg|jpg|gif|png|svg|ttf)$", Pattern.CASE_INSENSITIVE);
    /**
     * Maps each asset path to the Boolean result of its first lookup. Entries are never removed,
     * so an asset's status stays fixed after the first check.
     */
    public static HashMap assetExistsCache = new HashMap();

    /**
     * Opening and closing the asset is the existence test. Any exception on an uncached path,
     * including a null context, records false.
     */
    public static boolean assetExists(Context context, String assetPath)
    {
        try {
            if(assetExistsCache.containsKey(assetPath)) {
                return Boolean.TRUE.equals(assetExistsCache.get(assetPath));
            }
            AssetManager am = context.getAssets();
            InputStream inputStream = am.open(assetPath);
            inputStream.close();
            assetExistsCache.put(assetPath, true);
            return true;
        }
        catch (Exception e) {
            assetExistsCache.put(assetPath, false);
            return false;
        }
    }

    /**
     * Only the last path segment is tested, case-insensitively, so "/lib/App.JS" matches and a
     * path with no segments does not.
     */
    public static boolean isStaticFile(Uri uri) {
        List<String> segmentList = uri.getPathSegments();

        if (segmentList.isEmpty()) return false;

        String lastSegment = segmentList.get(segmentList.size() -1);
        Matcher regexMatcher = staticFilePattern.matcher(lastSegment);
        return regexMatcher.matches();
    }

    /**
     * Header name and value are compared without regard to case, so "accept: Text/HTML" counts.
     */
    public static boolean acceptsHtml(WebResourceRequest request) {
        Map<String, String> headers = request.getRequestHeaders();
        for (Map.Entry<String, String> header : headers.entrySet()) {
            if(header.getKey().equalsIgnoreCase("Accept")) {
                if(header.getValue().toLowerCase().contains("text/html")) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * "/shop/easy/orders/1" becomes "/shop/easy/index.html". A path the regex does not match
     * gets "/index.html" appended, so "/shop" becomes "/shop/index.html".
     */
    public static String normalizeEasyPath(String input) {
        String ezPath = input;
        ezPath = ezPath.replaceAll("(\\/easy\\/.+$)", "/easy/index.html");

        // An input already ending in /easy/index.html is left alone: the regex rewrites it to
        // itself, and this check then skips the append.
        if(input.equals(ezPath) && !ezPath.endsWith("/easy/index.html")) {
            ezPath += "/index.html";
        }

        return ezPath;
    }

    /**
     * Returns null when there is no body. If GZIPInputStream cannot read the gzip header, the
     * error is printed and the raw body stream is returned instead.
     */
    public static InputStream openResponseStream(Response response) {
        String contentEnc = response.header("Content-Encoding");
        InputStream responseStream;
        ResponseBody body = response.body();
        if(body != null) {
            InputStream bodyStream = body.byteStream();
            if(contentEnc != null && contentEnc.equalsIgnoreCase("gzip")) {
                try {
                    responseStream = new GZIPInputStream(bodyStream);
                } catch (Exception e) {
                    e.printStackTrace();
                    responseStream = bodyStream;
                }
            } else {
                responseStream = bodyStream;
            }
        } else {
            responseStream = null;
        }

        return responseStream;
    }
}
