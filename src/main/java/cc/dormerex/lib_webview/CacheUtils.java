/*
 * Maps web asset URLs onto files under the app's external cache directory and helps decide what to
 * cache. A URL's path becomes a relative path in that directory and always passes through
 * resolveInCacheDir, which refuses paths that land outside it; the lookup, create, delete and save
 * methods build on that. The other checks pick out js, css and html URLs or HTML requests, and
 * compare a cached file with a server stream by hashing both.
 */
package cc.dormerex.lib_webview;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.webkit.WebResourceRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CacheUtils {
    private static final String TAG = "CacheUtils";

    /**
     * Set once when the class loads, from whether external storage was mounted at that moment;
     * later changes are not reflected.
     */
    public static boolean isExternalStorageWritable = false;

    static {
        /* Checks if external storage is available for read and write */
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            isExternalStorageWritable = true;
        }
    }

    /**
     * Returns the cached file only when it exists and has bytes to read. A missing file makes the
     * FileInputStream constructor throw, which lands in the catch and gives null.
     */
    public static File getCacheFileByUrl(Context context, String url){
        try {
            Uri uri = Uri.parse(url);
            String path = uri.getPath();
            File file = resolveInCacheDir(context, path);
            if(file == null){
                return null;
            }
            FileInputStream fileInputStream = new FileInputStream(file);
            if(file.exists() && fileInputStream.available() != 0){
                fileInputStream.close();
                return file;
            }
        } catch (IOException e) {
        }
        return null;
    }

    public static File createCacheFileByUrl(Context context, String url){
        try {
            Uri uri = Uri.parse(url);
            String path = uri.getPath();
            String regFileName = "^(.*)(\\/.+\\.\\w+)$";
            Pattern pattern = Pattern.compile(regFileName);
            Matcher matcher = pattern.matcher(path);
            if(matcher.find()){
                String dir = matcher.group(1);
                if(dir != null){
                    File dirPath = resolveInCacheDir(context, dir);
                    File file = resolveInCacheDir(context, path);
                    if(dirPath == null || file == null){
                        return null;
                    }
                    if(!dirPath.exists()){
                        dirPath.mkdirs();
                    }else{
                        dirPath.createNewFile();
                    }
                    // An existing file is deleted rather than truncated, and a missing one is
                    // created. Either way, the caller's FileOutputStream writes a fresh file at
                    // this path.
                    if (file.exists()) {
                        file.delete();
                    }else{
                        file.createNewFile();
                    }
                    return file;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    public static void delete(Context context, String url){
        Uri uri = Uri.parse(url);
        String pathName = uri.getPath();
        File file = resolveInCacheDir(context, pathName);
        if(file != null && file.exists()){
            file.delete();
        }
    }

    /** 根据路径获取缓存目录下的文件，路径超出缓存目录时返回 null */
    private static File resolveInCacheDir(Context context, String path){
        File baseDir = context.getExternalCacheDir();
        File file = new File(baseDir, path);
        try {
            String basePath = (baseDir != null ? baseDir : new File("")).getCanonicalPath();
            String filePath = file.getCanonicalPath();
            String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            if (!filePath.equals(basePath) && !filePath.startsWith(basePrefix)) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        return file;
    }

    public static FileOutputStream createFileOutStream(File file){
        try {
            return new FileOutputStream(file);
        }catch (Exception e){
            return null;
        }
    }

    public static FileInputStream createFileInputStream(File file){
        try {
            return new FileInputStream(file);
        }catch (Exception e){
            return null;
        }
    }

    /** 保存文件 */
    public static void save(Context context, String url, byte[] bytes){
        try {
            FileOutputStream fileOutputStream = CacheUtils.createFileOutStream(CacheUtils.createCacheFileByUrl(context, url));
            fileOutputStream.write(bytes);
            fileOutputStream.flush();
            fileOutputStream.close();
            Log.i(TAG, "保存文件:" + url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /** 检测该文件是否是需要缓存的文件 */
    public static boolean checkUrlIsNeedCache(String url){
        Uri uri = Uri.parse(url);
        List<String> pathSegments = uri.getPathSegments();
        // 无路径（如根地址）时没有文件名
        if (pathSegments.isEmpty()) {
            return false;
        }
        // Only the last path segment is tested, so a query is ignored: path /a/app.js with query
        // v=1 matches on app.js. The match is case-sensitive, so APP.JS does not.
        String fileName = pathSegments.get(pathSegments.size() - 1);
        String suffixRegEx = "^.*\\.(js|css|html)$";
        boolean isCacheFile = Pattern.matches(suffixRegEx, fileName);
        return isCacheFile;
    }

    /** 检测该请求是否请求 HTML */
    public static boolean checkUrlIsHtml(WebResourceRequest request){
        Map<String, String> headers = request.getRequestHeaders();
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            if(entry.getKey().equalsIgnoreCase("Accept")){
                if(entry.getValue().toLowerCase().contains("text/html")){
                    return true;
                }
            }
        }
        return false;
    }

    /** 判断本地文件和服务器文件是否相同 */
    public static boolean checkIsSameFile(Context context, String url, InputStream serverInputStream){
        try {
            FileInputStream fileInputStream = CacheUtils.createFileInputStream(CacheUtils.getCacheFileByUrl(context, url));
            String cacheMD5  = getMD5FromInputStream(fileInputStream);
            String serverMD5 = getMD5FromInputStream(serverInputStream);
            // A cache file that cannot be opened gives a null stream and so a null hash, and the
            // files then count as different.
            if(cacheMD5 == null || serverMD5 == null){
                return false;
            }
            boolean same = cacheMD5.equals(serverMD5);
            if(fileInputStream != null){
                fileInputStream.close();
            }
            if(serverInputStream != null){
                serverInputStream.close();
            }
            return same;
        } catch (Exception e) {
            // Any exception that escapes to here, such as one from closing a stream, makes the
            // method report the files as the same.
            return true;
        }
    }

    /**
     * Reads the whole stream as UTF-8 text and hashes that text through MD5Hepler, so the hash
     * covers decoded characters rather than raw bytes. A read failure or a null stream is logged
     * and returns null.
     */
    private static String getMD5FromInputStream(InputStream is){
        try {
            char[] buffer = new char[1024];
            final StringBuilder out = new StringBuilder();
            Reader in = new InputStreamReader(is, StandardCharsets.UTF_8);
            for (;;) {
                int rsz = in.read(buffer, 0, buffer.length);
                if (rsz < 0) break;
                out.append(buffer, 0, rsz);
            }
            String md5 = MD5Hepler.get(out.toString());
            return md5;
        } catch (Exception e) {
            MonitorLogger.error("Unable to process HTML asset file. This is a fatal error", e);
            return null;
        }
    }

}
