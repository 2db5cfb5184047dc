package cc.dormerex.lib_filesystem;

import android.net.Uri;
import android.os.Environment;
import android.util.Base64;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;

import androidx.annotation.Keep;
import app.files.FileHelper;
import app.files.PathSafety;
import cc.dormerex.lib_webview.JsonParams;
import cc.dormerex.lib_webview.Plugin;
import cc.dormerex.lib_webview.PluginCall;
import cc.dormerex.lib_webview.PluginMethod;
import cc.dormerex.lib_webview.annotation.CapacitorPlugin;

/**
 * Files named by {path, directory}: directory DOCUMENTS, EXTERNAL (the app's external files) or
 * EXTERNAL_STORAGE with a relative path, or no directory with an absolute path or file:// URI.
 * PathSafety checks every path first; an unsafe one answers an error. Without an encoding
 * (utf8, utf16, ascii) data travels as base64.
 */
@CapacitorPlugin(name = "Filesystem")
@Keep
public class FilesystemCapPlugin extends Plugin {

    @Keep
    @PluginMethod()
    public void readFile(PluginCall call) {
        // When this is null, resolve has already answered the call, so returning is enough.
        File file = resolve(call);
        if (file == null) return;
        // A directory fails this test too, so reading a folder answers "File does not exist".
        if (!file.isFile()) {
            call.sendError("File does not exist");
            return;
        }
        try {
            // Reads the whole file into one array in a single pass, so memory use grows with the
            // file size.
            byte[] bytes = new byte[(int) file.length()];
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                // readFully throws an EOFException, an IOException, if the file holds fewer bytes
                // than were counted.
                in.readFully(bytes);
            }
            Charset charset = charsetOf(call.getString("encoding"));
            // NO_WRAP keeps the base64 on one line with no line breaks.
            String data = charset == null ? Base64.encodeToString(bytes, Base64.NO_WRAP) : new String(bytes, charset);
            call.successWithData(new JsonParams().putString("data", data));
        } catch (IOException e) {
            call.sendErrorWithException("Unable to read file: " + e.getMessage(), e);
        }
    }

    @Keep
    @PluginMethod()
    public void writeFile(PluginCall call) {
        // writeFile replaces the file's content; appendFile adds to its end. Both go through
        // write.
        write(call, false);
    }

    @Keep
    @PluginMethod()
    public void appendFile(PluginCall call) {
        write(call, true);
    }

    @Keep
    @PluginMethod()
    public void deleteFile(PluginCall call) {
        File file = resolve(call);
        if (file == null) return;
        // isFile is false both for a missing path and for a directory; directories are removed
        // through rmdir.
        if (!file.isFile()) {
            call.sendError("File does not exist");
        } else if (!file.delete()) {
            call.sendError("Unable to delete file");
        } else {
            call.success();
        }
    }

    @Keep
    @PluginMethod()
    public void mkdir(PluginCall call) {
        File dir = resolve(call);
        if (dir == null) return;
        // Any existing entry counts, a plain file included.
        if (dir.exists()) {
            call.sendError("Directory exists");
        } else if (!(call.getBoolean("recursive", false) ? dir.mkdirs() : dir.mkdir())) {
            call.sendError("Unable to create directory");
        } else {
            call.success();
        }
    }

    @Keep
    @PluginMethod()
    public void rmdir(PluginCall call) {
        File dir = resolve(call);
        if (dir == null) return;
        // list returns null when the path is not a directory or cannot be read, and the next line
        // treats both as missing.
        String[] children = dir.list();
        if (!dir.isDirectory() || children == null) {
            call.sendError("Directory does not exist");
        } else if (children.length > 0 && !call.getBoolean("recursive", false)) {
            call.sendError("Directory is not empty");
        } else if (!deleteTree(dir)) {
            call.sendError("Unable to delete directory");
        } else {
            call.success();
        }
    }

    @Keep
    @PluginMethod()
    public void readdir(PluginCall call) {
        File dir = resolve(call);
        if (dir == null) return;
        // A null result covers both a missing directory and a path that is a plain file.
        File[] children = dir.listFiles();
        if (children == null) {
            call.sendError("Directory does not exist");
            return;
        }
        JSONArray files = new JSONArray();
        for (File child : children) {
            // Entries come in the order listFiles gives them; they are not sorted.
            files.put(describe(child));
        }
        call.successWithData(new JsonParams().put("files", files));
    }

    @Keep
    @PluginMethod()
    public void stat(PluginCall call) {
        File file = resolve(call);
        if (file == null) return;
        if (!file.exists()) {
            call.sendError("File does not exist");
            return;
        }
        // The answer is the describe object itself, not wrapped in another key.
        call.successWithData(describe(file));
    }

    @Keep
    @PluginMethod()
    public void getUri(PluginCall call) {
        File file = resolve(call);
        if (file == null) return;
        // The file does not have to exist; only the path is checked.
        call.successWithData(new JsonParams().putString("uri", Uri.fromFile(file).toString()));
    }

    public final void write(PluginCall call, boolean append) {
        File file = resolve(call);
        if (file == null) return;
        String data = call.getString("data");
        if (data == null) {
            call.sendError("Must provide data to write");
            return;
        }
        File parent = file.getParentFile();
        // A missing parent is made only when recursive is true and mkdirs succeeds; otherwise the
        // write stops before any file is opened.
        if (!parent.isDirectory() && !(call.getBoolean("recursive", false) && parent.mkdirs())) {
            call.sendError("Parent folder doesn't exist");
            return;
        }
        Charset charset = charsetOf(call.getString("encoding"));
        try {
            // A whole-file base64 write goes through FileHelper. An append decodes in memory and
            // opens the file in append mode.
            if (charset == null && !append) {
                FileHelper.decodeBase64ToFile(data, file);
            } else {
                try (FileOutputStream out = new FileOutputStream(file, append)) {
                    // Base64 that cannot be decoded throws IllegalArgumentException, which the
                    // catch below turns into the error answer.
                    out.write(charset == null ? Base64.decode(data, Base64.DEFAULT) : data.getBytes(charset));
                }
            }
            call.successWithData(new JsonParams().putString("uri", Uri.fromFile(file).toString()));
        } catch (IOException | IllegalArgumentException e) {
            call.sendErrorWithException("Unable to write file: " + e.getMessage(), e);
        }
    }

    /**
     * The file the call names, or null once an error has answered a missing, unsafe or
     * unsupported path. Absolute and file:// paths stand for themselves, as PathSafety judges them.
     */
    public final File resolve(PluginCall call) {
        String path = call.getString("path");
        String directory = call.getString("directory");
        File base = directory == null ? null : directoryOf(directory);
        if (path == null) {
            call.sendError("Must provide a path");
        } else if (directory != null && base == null) {
            call.sendError("Unsupported directory: " + directory);
        } else if (path.startsWith("content://")) {
            call.sendError("content:// paths are not supported");
        } else if (!PathSafety.isSafeRelativePath(getContext(), base, path)) {
            call.sendError("Unsafe path: " + path);
        } else if (path.startsWith("file://")) {
            return new File(Uri.parse(path).getPath());
        } else {
            // A leading slash wins over a named directory: the base is ignored for absolute paths.
            return path.startsWith("/") ? new File(path) : new File(base, path);
        }
        return null;
    }

    public final File directoryOf(String directory) {
        // Names are matched exactly and are case-sensitive, so "documents" falls to default and is
        // refused.
        switch (directory) {
            case "DOCUMENTS":
                return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
            case "EXTERNAL":
                return getContext().getExternalFilesDir(null);
            case "EXTERNAL_STORAGE":
                return Environment.getExternalStorageDirectory();
            default:
                return null;
        }
    }

    /**
     * Only these lowercase names are known. Null or anything else returns null, which the callers
     * read as base64.
     */
    public static Charset charsetOf(String encoding) {
        if ("utf8".equals(encoding) || "utf-8".equals(encoding)) return StandardCharsets.UTF_8;
        // Java's UTF-16 writes a byte-order mark when encoding, and uses one to pick the byte
        // order when decoding.
        if ("utf16".equals(encoding)) return StandardCharsets.UTF_16;
        if ("ascii".equals(encoding)) return StandardCharsets.US_ASCII;
        return null;
    }

    /**
     * Anything that is not a directory is reported as "file". size is File.length and mtime is in
     * milliseconds since the epoch.
     */
    public static JsonParams describe(File file) {
        return new JsonParams()
                .putString("name", file.getName())
                .putString("type", file.isDirectory() ? "directory" : "file")
                .put("size", file.length())
                .put("mtime", file.lastModified())
                .putString("uri", Uri.fromFile(file).toString());
    }

    /**
     * Depth first: children are deleted before their parent. The first failure stops the walk and
     * may leave part of the tree deleted.
     */
    public static boolean deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                if (!deleteTree(child)) return false;
            }
        }
        return file.delete();
    }
}
