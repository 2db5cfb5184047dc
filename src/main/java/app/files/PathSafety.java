/*
 * Decides whether file names, URIs and paths stay within a set of storage roots: the app's
 * external files directory, the external storage root and the standard public folders.
 * isSafeRelativePath handles paths from callers. It sends content and file URIs to isExternalUri
 * and absolute paths to isInStorageDirectory. Relative paths must pass isSafeFileName for each
 * segment and then canonical containment checks. Every containment test goes through isChildOf on
 * canonical paths, so symbolic links and .. segments are resolved before the prefix is compared.
 * An IOException while canonicalizing gives false.
 */
package app.files;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Android 路径安全校验工具类
 * 支持标准存储目录校验
 */
public abstract class PathSafety {

    /**
     * 检查 URI 是否安全：非 file 方案视为安全，file 方案须在应用私有存储或公共存储目录内
     * @param context 上下文
     * @param uri 文件 URI
     */
    public static boolean isExternalUri(Context context, Uri uri) {
        if (uri == null) return false;

        try {
            String scheme = uri.getScheme();
            // Any scheme other than file is accepted without further checks; this includes content
            // and a null scheme.
            if (!ContentResolver.SCHEME_FILE.equalsIgnoreCase(scheme)) {
                return true;
            }
            String path = uri.getPath();
            if (path == null) return false;
            return isInStorageDirectory(context, new File(path));
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * 检查文件路径是否在应用私有存储或公共存储目录内
     */
    public static boolean isInStorageDirectory(Context context, File file) {
        if (file == null) return false;

        try {
            // Canonicalizing first means a path such as <root>/Download/../../x is judged by where
            // it really lands.
            File canonicalFile = file.getCanonicalFile();
            List<File> directories = getStorageDirectories(context);
            for (File dir : directories) {
                // The first root that contains the file wins; an IOException ends the loop and the
                // method returns false.
                if (dir != null) {
                    File canonicalDir = dir.getCanonicalFile();
                    if (isChildOf(canonicalFile, canonicalDir)) {
                        return true;
                    }
                }
            }

        } catch (IOException ignored) {
        }
        return false;
    }

    /**
     * Order does not matter for this any-match test. The external storage root is included, so it
     * already covers the public folders added below.
     */
    public static List<File> getStorageDirectories(Context context) {
        List<File> directories = new ArrayList<>();
        // 应用私有目录
        File externalFilesDir = context.getExternalFilesDir(null); // /Android/data/包名/files
        if (externalFilesDir != null) {
            directories.add(externalFilesDir);
        }
        // 外部存储根目录（含 /Android/obb）
        File externalStorageDirectory = Environment.getExternalStorageDirectory();
        if (externalStorageDirectory != null) {
            directories.add(externalStorageDirectory);
        }
        String[] dirs = {Environment.DIRECTORY_DOWNLOADS, Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_MOVIES, Environment.DIRECTORY_MUSIC, Environment.DIRECTORY_DOCUMENTS, Environment.DIRECTORY_DCIM};
        for (String type : dirs) {
            File publicDirectory = Environment.getExternalStoragePublicDirectory(type);
            if (publicDirectory != null) {
                directories.add(publicDirectory);
            }
        }
        return directories;
    }

    /**
     * 判断 child 是否是 parent 本身或其子路径
     */
    public static boolean isChildOf(File child, File parent) throws IOException {
        String childPath = child.getCanonicalPath();
        String parentPath = parent.getCanonicalPath();
        // Adding the separator stops a sibling with the same prefix from matching: parent /a/b
        // contains /a/b/c but not /a/bc; the equals branch accepts the parent itself.
        if (!parentPath.endsWith(File.separator)) {
            parentPath += File.separator;
        }
        return childPath.startsWith(parentPath) || childPath.equals(parent.getCanonicalPath());
    }


    /**
     * 检查文件名是否安全（不包含路径分隔符）
     */
    public static boolean isSafeFileName(String filename) {
        if (filename == null) return false;

        // 不允许路径分隔符
        if (filename.contains("/") || filename.contains("\\")) {
            return false;
        }

        // 不允许父目录引用
        if (filename.contains("..") || ".".equals(filename) || "..".equals(filename)) {
            return false;
        }

        // 检查解码后的内容
        String decoded = decodeRepeatedly(filename);
        if (decoded.contains("/") || decoded.contains("\\") ||
                decoded.contains("..") || ".".equals(decoded) || "..".equals(decoded)) {
            return false;
        }

        return true;
    }

    /**
     * 最多三次重复 URL 解码
     */
    public static String decodeRepeatedly(String s) {
        String current = s;
        // Decoding stops early when a pass changes nothing or throws on a bad escape such as a
        // bare %. At most three layers are removed, so %2525252F only reaches %2F, and plus signs
        // become spaces.
        for (int i = 0; i < 3; i++) {
            try {
                String decoded = URLDecoder.decode(current, StandardCharsets.UTF_8.name());
                if (decoded.equals(current)) break;
                current = decoded;
            } catch (Exception e) {
                break;
            }
        }
        return current;
    }


    /**
     * 检查路径是否安全
     */
    public static boolean isSafeRelativePath(Context context, File basePath, String userPath) {
        if (userPath == null) return false; // null -> 不安全


        if (userPath.startsWith("content://")) {
            return isExternalUri(context, Uri.parse(userPath));
        }

        if (userPath.startsWith("file://")) {
            return isExternalUri(context, Uri.parse(userPath));
        }

        if (userPath.startsWith("/")) {
            return isInStorageDirectory(context, new File(userPath));
        }


        // 基本路径必须在存储中
        if (basePath == null) {
            return false;
        }

        // 基本目录在存储中
        if (!isInStorageDirectory(context, basePath)) {
            return false;
        }
        // 相对路径不允许包含危险组件
        String[] parts = userPath.split("/");
        for (String part : parts) {
            if (!isSafeFileName(part)) {
                return false;
            }
        }

        File relativePath = new File(basePath, userPath);
        try {
            // 必须位于基本目录内
            if (!isChildOf(relativePath.getCanonicalFile(), basePath.getCanonicalFile())) {
                return false;
            }
            // 目标文件路径也在公共目录内
            if (!isInStorageDirectory(context, relativePath)) {
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }



        return true;
    }

}
