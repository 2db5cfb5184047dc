/*
 * Turns a string into a file in a shareData folder under the app's external files directory. The
 * string is either an http(s) URL or base64 data, with or without a data: prefix. init must run
 * first, because convertToFile uses the stored Context to find that directory. convertToFile takes
 * the caller's name or asks FileInfo for one, and rejects any name that PathSafety refuses. It
 * then downloads the URL through ApiClient or decodes the base64 into the file. Any failure inside
 * convertToFile is caught and comes back as a null return.
 */
package app.files;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import io.sentry.android.core.SentryLogcatAdapter;
import io.sentry.instrumentation.file.SentryFileOutputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import api.ApiClient;
import http.HttpResponse;

public abstract class FileHelper {
    private static final String TAG = "FileHelper";
    /**
     * MIME 类型到对应扩展名的映射
     */
    public static final Map<String, String> mimeExtensions = new HashMap<String, String>() {{
        // 图片类型
        put("image/jpeg", "jpg");
        put("image/png", "png");
        put("image/gif", "gif");

        // 文档类型
        put("application/pdf", "pdf");
        put("text/plain", "txt");
        put("application/msword", "doc");
        put("application/vnd.openxmlformats-officedocument.wordprocessingml.document", "docx");
        put("application/vnd.ms-excel", "xls");
        put("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "xlsx");

        // 压缩包
        put("application/zip", "zip");

        // 默认类型
        put("application/octet-stream", "dat");
    }};
    /**
     * Set by init and read by convertToFile; calling convertToFile before init throws inside its
     * try, so it returns null.
     */
    public static Context context;


    public static void init(Context context) {
        FileHelper.context=context;
        SentryLogcatAdapter.i(TAG,"init");
    }

    /**
     * The prefix check ignores case and surrounding whitespace; a null string throws inside the
     * try and so gives false.
     */
    public static boolean isHttpUrl(String str) {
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


    public static File convertToFile(String dataUrl,String  filename) {
        try {
            SentryLogcatAdapter.i(TAG,"start convertToFile");
            // The result of mkdirs is not checked; if the folder is still missing, the later write
            // throws and convertToFile returns null.
            File shareDirectory = new File(context.getExternalFilesDir(null), "shareData");
            if (!shareDirectory.exists()) shareDirectory.mkdirs();
            // A null or empty name is taken from the source. An http(s) URL gives its last path
            // segment. A data URL gives a millisecond timestamp plus an extension from its MIME
            // type, e.g. data:image/png;base64,... gives <millis>.png.
            if (TextUtils.isEmpty(filename)){
                SentryLogcatAdapter.i(TAG,"start parseFileInfo");
                FileInfo fileInfo = FileInfo.from(dataUrl);
                filename = fileInfo.getFileName();
            }
            // The check also covers derived names, so a caller name such as ../x or a%2Fb throws
            // E_INVALID_FILENAME; the catch below turns that into null.
            if (!PathSafety.isSafeFileName(filename)) {
                throw new IOException("E_INVALID_FILENAME: " + filename);
            }

            // A file of the same name already in shareData is truncated and overwritten by either
            // branch below.
            File tempFile = new File(shareDirectory,filename);
            SentryLogcatAdapter.i(TAG,"convertToFile: " + dataUrl + " -> " + tempFile.getAbsolutePath());

            // 下载或解码文件
            if (isHttpUrl(dataUrl)) {
                downloadToFile(dataUrl, tempFile);
            } else {
                decodeBase64ToFile( dataUrl, tempFile);
            }
            SentryLogcatAdapter.i(TAG,"covertToFile finish,"+ "  " + tempFile.length());
            return tempFile;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void decodeBase64ToFile(String dataUrl, File tempFile) throws IOException {
        SentryLogcatAdapter.i(TAG,"start decodeBase64");
        String base64 = dataUrl;
        // For data URLs the payload is everything after the first comma; a bare base64 string is
        // decoded whole, and Base64.decode throws IllegalArgumentException on bad input.
        if (dataUrl.startsWith("data:")) {
            // 从 data URL 中提取 base64 内容
            base64 = dataUrl.substring(dataUrl.indexOf(",") + 1);
        }
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        // Sentry's factory wraps the stream so the write is instrumented; try-with-resources
        // closes it even if write throws.
        try (FileOutputStream fos = SentryFileOutputStream.Factory.create(new FileOutputStream(tempFile),tempFile)) {
            fos.write(bytes);
        }
    }

    // 从 URL 下载文件
    public static void downloadToFile(String downloadUrl, File targetFile) throws IOException {
        SentryLogcatAdapter.i(TAG,"start downloadFromUrl");
        HttpResponse response = ApiClient.get(downloadUrl);
        InputStream input = response.getBody().getInputStream();
        FileOutputStream output = SentryFileOutputStream.Factory.create(new FileOutputStream(targetFile),targetFile);

        try {
            // On a non-success status nothing is copied and an IOException with the code
            // propagates; the finally block still closes both streams.
            if (!response.isSuccessful()) {
                throw new IOException("下载失败，状态码: " + response.getCode());
            }
            // Copies in 4096-byte chunks until read returns -1 at end of stream.
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = input.read(buffer)) != -1) {
                output.write(buffer, 0, bytesRead);
            }
        } finally {
            output.close();
            input.close();
        }
    }

}
