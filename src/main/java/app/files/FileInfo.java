/*
 * Derives a file name and a MIME type from either an http(s) URL or a data URL. from creates an
 * instance, and parse sends the string to parseUrl or parseDataUrl; both fill fileName and
 * mimeType. For a URL the name is the last path segment, and the MIME type is found by searching
 * the static map in reverse, from extension to type. For a data URL the MIME type is read from the
 * URL itself, and the name is a timestamp with an extension from the same map. Input that cannot
 * be parsed falls back to file.dat with an empty MIME type.
 */
package app.files;

import io.sentry.android.core.SentryLogcatAdapter;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileInfo {
    /**
     * Groups are the MIME type, an optional charset, an optional ;base64 marker and a non-empty
     * payload; only group 1 is read, e.g. data:text/plain;charset=utf-8,hi gives text/plain.
     */
    public static final Pattern dataUrlPattern = Pattern.compile("^data:([^;]+)(;charset=[^;]+)?(;base64)?,(.+)$");
    /**
     * Maps MIME type to extension; every extension here is distinct, so the reverse search in
     * findMimeType finds at most one type.
     */
    public static final Map<String, String> mimeExtensions = new HashMap<String, String>();
    public String fileName;
    public String mimeType;

    static {
        mimeExtensions.put("image/jpeg", "jpg");
        mimeExtensions.put("image/png", "png");
        mimeExtensions.put("image/gif", "gif");
        mimeExtensions.put("application/pdf", "pdf");
        mimeExtensions.put("text/plain", "txt");
        mimeExtensions.put("application/msword", "doc");
        mimeExtensions.put("application/vnd.openxmlformats-officedocument.wordprocessingml.document", "docx");
        mimeExtensions.put("application/vnd.ms-excel", "xls");
        mimeExtensions.put("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "xlsx");
        mimeExtensions.put("application/zip", "zip");
        mimeExtensions.put("application/octet-stream", "dat");
    }


    /**
     * 创建FileInfo实例
     */
    public static FileInfo from(String url) {
        return new FileInfo().parse(url);
    }
    
    /**
     * 解析URL或DataUrl
     */
     public FileInfo parse(String url) {
        SentryLogcatAdapter.i("FileInfo","url: "+ isHttpUrl(url));

        // A null url fails isHttpUrl, and parseDataUrl's matcher then throws NullPointerException.
        if (isHttpUrl(url)) {
            parseUrl(url);
        } else {
            parseDataUrl(url);
        }
        return this;
    }

    public final boolean isHttpUrl(String str) {
        try {
            str = str.toLowerCase().trim();
            // 检查是否以http://或https://开头
            if (str.startsWith("http://") || str.startsWith("https://")) {
                return true;
            }
        } catch (Exception e) {
            // 非法URL
        }
        return false;
    }
    
    
    /**
     * 解析URL文件信息
     */
    public final void parseUrl(String url) {
        try {
            URL u = new URL(url);
            String path = u.getPath();
            String extracted = getFileNameFromPath(path);
            // An empty path and a path of just / both fall back to downloaded_file; /docs/ still
            // yields docs, because split drops trailing empty strings.
            fileName = (extracted != null && !extracted.isEmpty() ? extracted : "downloaded_file");
            mimeType = findMimeType(fileName);
        } catch (Exception e) {
            fileName = "file.dat";
            mimeType = "";
        }
    }

    /**
     * 解析Data URL文件信息
     */
    public final void parseDataUrl(String dataUrl) {
        Matcher matcher = dataUrlPattern.matcher(dataUrl);
        if (matcher.matches()) {
            String mime = matcher.group(1);
            // An unknown MIME type gets the dat extension while mimeType keeps the real value,
            // e.g. image/webp gives <millis>.dat.
            fileName = buildUniqueName(mimeExtensions.getOrDefault(mime, "dat"));
            mimeType = mime;
        } else {
            fileName = "file.dat";
            mimeType = "";
        }
    }
    
    public final String getFileNameFromPath(String path) {
        // The query is cut only when ? is not the first character; a path from URL.getPath holds
        // no query anyway.
        int queryIndex = path.indexOf('?');
        if (queryIndex > 0) {
            path = path.substring(0, queryIndex);
        }

        String[] parts = path.split("/");
        if (parts.length > 0) {
            String last = parts[parts.length - 1];
            return sanitizeFileName(last);
        }
        return null;
    }

    public final String sanitizeFileName(String name) {
        // Replaces each of \ / : * ? " < > | with an underscore, e.g. a:b?.txt becomes a_b_.txt.
        return name.replaceAll("[\\\\/:*?\"<>|]", "_");
    }


    public final String findMimeType(String fileName) {
        // The AtomicReference is a mutable holder that the forEach lambda can write to.
        AtomicReference<String> ret = new AtomicReference<>("");
        // Only the text after the last dot counts, compared without regard to case, so photo.JPG
        // maps to image/jpeg; a name with no dot returns an empty string.
        String[] items = fileName.split("\\.");
        // 无扩展名时不匹配任何类型
        String extension = items.length > 1 ? items[items.length - 1] : "";
        mimeExtensions.forEach((k, v) -> setIfExtensionMatches(extension, ret, k, v));
        return ret.get();
    }

    public static void setIfExtensionMatches(String extension, AtomicReference<String> ret, String k, String v) {
        if (v.equalsIgnoreCase(extension)) {
            ret.set(k);
        }
    }

    public final String buildUniqueName(String extension) {
        // The name is epoch milliseconds plus the extension, so two calls in the same millisecond
        // give the same name.
        return System.currentTimeMillis() + "." + extension;
    }

    /**
     * 获取文件扩展名
     */
    public String getExtension() {
        // An empty or unknown mimeType, including the fallback cases, gives dat.
        return mimeExtensions.getOrDefault(mimeType, "dat");
    }
    
    /**
     * 获取文件名
     */
    public String getFileName() {
        return fileName;
    }

}
