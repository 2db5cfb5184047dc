/*
 * Downloads a video over HTTP straight into the shared MediaStore video collection on Android 10
 * and above, reporting through VideoSaveCallback. saveVideo first settles on a sanitised file name
 * that ends in a video extension. saveToMediaStore then inserts a pending row, streams the
 * response body into it through downloadTo, and clears the pending flag only after the copy has
 * finished. The MIME type, Content-Disposition and URL file-name helpers are static and keep no
 * state; the two regex patterns are shared constants compiled once.
 */
package cc.dormerex.lib_album;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.annotation.RequiresApi;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class VideoSaver {
    public interface VideoSaveCallback {
        void onSuccess();

        void onFail(String message);
    }

    /**
     * Anchored with $, so only a trailing extension counts: "clip.mp4" matches, while
     * "clip.mp4.tmp" does not and gets ".mp4" appended by callers.
     */
    public static final Pattern videoExtensionPattern = Pattern.compile(
            "\\.(mp4|mov|m4v|avi|webm|3gp|mkv|mpg|mpeg)$",
            Pattern.CASE_INSENSITIVE
    );

    /**
     * Captures everything after filename= or filename*= up to the next semicolon; find() takes the
     * first occurrence, so a header that lists filename before filename* yields the plain one.
     */
    public static final Pattern contentDispositionPattern = Pattern.compile(
            "filename\\*?=([^;]+)",
            Pattern.CASE_INSENSITIVE
    );

    @RequiresApi(api = Build.VERSION_CODES.Q)
    public static boolean saveToMediaStore(
            Activity activity,
            String videoUrl,
            String fileName,
            String userAgent,
            String cookie
    ) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.Video.Media.MIME_TYPE, getMimeType(fileName));
        values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/Camera");
        // IS_PENDING=1 hides the row from other apps while its bytes are still being written.
        values.put(MediaStore.Video.Media.IS_PENDING, 1);

        ContentResolver resolver = activity.getContentResolver();
        Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        if (uri != null) {
            // try-with-resources closes the stream before IS_PENDING is cleared below.
            try (OutputStream os = resolver.openOutputStream(uri)) {
                if (os == null) {
                    resolver.delete(uri, null, null);
                    return false;
                }
                downloadTo(videoUrl, userAgent, cookie, os);
            } catch (Exception e) {
                // The inserted row is deleted on any failure so that no partial entry stays
                // behind, and the exception is rethrown so that saveVideo reports its message.
                resolver.delete(uri, null, null);
                throw e;
            }
            ContentValues completeValues = new ContentValues();
            completeValues.put(MediaStore.Video.Media.IS_PENDING, 0);
            resolver.update(uri, completeValues, null, null);
            return true;
        } else {
            return false;
        }
    }

    public static void saveVideo(
            Activity activity,
            String url,
            String fileName,
            String userAgent,
            String cookie,
            VideoSaveCallback callback
    ) {
        try {
            if (TextUtils.isEmpty(url)) {
                callback.onFail("video url error");
                return;
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                callback.onFail("当前系统版本暂不支持下载视频");
                return;
            }

            // A caller-supplied name is only sanitised. Without one, the name comes from the URL's
            // last path segment or a VID_ timestamp fallback, since no Content-Disposition is
            // passed here.
            String targetFileName = TextUtils.isEmpty(fileName)
                    ? resolveFileName(url, null)
                    : sanitizeFileName(fileName);
            // resolveFileName already appends the extension, so this check matters for
            // caller-supplied names: "holiday" becomes "holiday.mp4", while "a.mkv" is kept, and
            // getMimeType later labels it video/mp4.
            if (!videoExtensionPattern.matcher(targetFileName).find()) {
                targetFileName += ".mp4";
            }

            if (saveToMediaStore(activity, url, targetFileName, userAgent, cookie)) {
                callback.onSuccess();
            } else {
                callback.onFail("save video error");
            }
        } catch (Exception e) {
            // Exceptions end up here with their message, which may be null; this includes non-2xx
            // responses raised by downloadTo.
            callback.onFail(e.getMessage());
        }
    }

    public static void downloadTo(String url, String userAgent, String cookie, OutputStream os) throws Exception {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // 15 s to connect and 60 s allowed between reads; the total download time has no
            // limit.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(60000);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty(
                    "User-Agent",
                    TextUtils.isEmpty(userAgent)
                            ? "Mozilla/5.0"
                            : userAgent
            );
            // A Cookie header is sent only when one is given, and an empty User-Agent falls back
            // to the generic Mozilla/5.0.
            if (!TextUtils.isEmpty(cookie)) {
                connection.setRequestProperty("Cookie", cookie);
            }
            connection.connect();

            int responseCode = connection.getResponseCode();
            // Any status outside 200–299 throws; for example, 404 gives "download video failed:
            // 404".
            if (responseCode < 200 || responseCode >= 300) {
                throw new Exception("download video failed: " + responseCode);
            }

            try (InputStream is = connection.getInputStream()) {
                // Copies in 8 KiB chunks, so memory use stays the same whatever the size of the
                // video.
                byte[] buffer = new byte[8192];
                int length;
                while ((length = is.read(buffer)) != -1) {
                    os.write(buffer, 0, length);
                }
                os.flush();
            }
        } finally {
            if (connection != null) {
                // disconnect runs even when the status check or the copy throws.
                connection.disconnect();
            }
        }
    }

    /**
     * Case-insensitive suffix lookup: "Clip.MOV" gives video/quicktime. Any other name, including
     * .mkv and .m4v, which the extension pattern accepts, falls back to video/mp4.
     */
    public static String getMimeType(String fileName) {
        String lowerName = fileName.toLowerCase(Locale.ROOT);
        if (lowerName.endsWith(".mov")) return "video/quicktime";
        if (lowerName.endsWith(".webm")) return "video/webm";
        if (lowerName.endsWith(".3gp")) return "video/3gpp";
        if (lowerName.endsWith(".avi")) return "video/x-msvideo";
        if (lowerName.endsWith(".mpeg") || lowerName.endsWith(".mpg")) return "video/mpeg";
        return "video/mp4";
    }

    /**
     * Returns true as soon as the MIME type starts with video/. Otherwise it decides by the
     * extension of the Content-Disposition name or, when that is empty, of the URL's last path
     * segment.
     */
    public static boolean isVideo(String url, String mimeType, String contentDisposition) {
        if (!TextUtils.isEmpty(mimeType) && mimeType.toLowerCase(Locale.ROOT).startsWith("video/")) {
            return true;
        }

        String filename = parseContentDispositionFilename(contentDisposition);
        if (TextUtils.isEmpty(filename)) {
            filename = getFilenameFromUrl(url);
        }
        return !TextUtils.isEmpty(filename) && videoExtensionPattern.matcher(filename).find();
    }

    public static String parseContentDispositionFilename(String contentDisposition) {
        try {
            if (TextUtils.isEmpty(contentDisposition)) {
                return "";
            }

            Matcher matcher = contentDispositionPattern.matcher(contentDisposition);
            if (!matcher.find()) {
                return "";
            }

            String rawValue = matcher.group(1);
            if (rawValue == null) {
                return "";
            }

            rawValue = rawValue.trim();
            // Strips a UTF-8'' charset prefix, whatever its case: UTF-8''my%20clip.mp4 becomes
            // my%20clip.mp4, which the decode below turns into "my clip.mp4".
            if (rawValue.toLowerCase(Locale.ROOT).startsWith("utf-8''")) {
                rawValue = rawValue.substring("utf-8''".length());
            }
            // A value that is a single quote character would make substring(1, 0) throw; length()
            // > 1 skips that case.
            if (rawValue.startsWith("\"") && rawValue.endsWith("\"") && rawValue.length() > 1) {
                rawValue = rawValue.substring(1, rawValue.length() - 1);
            }
            // URLDecoder also turns "+" into a space; malformed escapes throw and land in the
            // catch, which returns "".
            return URLDecoder.decode(rawValue, "UTF-8");
        } catch (Exception ignored) {
            return "";
        }
    }

    public static String getFilenameFromUrl(String url) {
        try {
            if (TextUtils.isEmpty(url)) {
                return "";
            }
            // getLastPathSegment ignores the query and fragment, so ".../v/clip.mp4?token=1" gives
            // "clip.mp4"; a URL with no path gives "".
            String path = Uri.parse(url).getLastPathSegment();
            return TextUtils.isEmpty(path) ? "" : path;
        } catch (Exception ignored) {
            return "";
        }
    }

    public static String resolveFileName(String url, String contentDisposition) {
        String fileName = parseContentDispositionFilename(contentDisposition);
        if (TextUtils.isEmpty(fileName)) {
            fileName = getFilenameFromUrl(url);
        }
        if (TextUtils.isEmpty(fileName)) {
            long currentTime = new Date().getTime();
            int randomNum = new Random().nextInt(100);
            // Last resort when neither the header nor the URL yields a name, for example
            // VID_1562918695643_7.mp4.
            fileName = "VID_" + currentTime + "_" + randomNum + ".mp4";
        }
        // Sanitising happens after decoding, so a %2F that decodes to "/" is still replaced with
        // "_".
        fileName = sanitizeFileName(fileName);
        if (!videoExtensionPattern.matcher(fileName).find()) {
            fileName += ".mp4";
        }
        return fileName;
    }

    public static String sanitizeFileName(String fileName) {
        // Replaces each of \ / : * ? " < > | with "_", so "a/b:c.mp4" becomes "a_b_c.mp4"; all
        // other characters, dots included, are kept.
        return fileName.replaceAll("[\\\\/:*?\"<>|]", "_");
    }
}
