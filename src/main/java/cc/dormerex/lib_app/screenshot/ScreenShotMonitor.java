/*
 * Detects new screenshots by observing the internal and external image tables of the media store.
 * Each change re-queries the newest image in the table that changed. That image is accepted only
 * if it is dated after `start`, is no more than ten seconds old, fits the screen in some
 * orientation, and has a path containing a screenshot keyword. Accepted paths are deduplicated and
 * sent to the single listener after a 500 ms delay. Call order matters: `attach` supplies the
 * context, then `setListener`, then `start` registers the observers, and `stop` unregisters them
 * and resets the time window and seen paths.
 */
package cc.dormerex.lib_app.screenshot;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

public class ScreenShotMonitor {

    /**
     * Double-checked locking on the volatile field gives one monitor for the whole process, so its
     * listener, observers and seen paths are shared by every caller.
     */
    public static ScreenShotMonitor getInstance() {
        if (instance == null) {
            synchronized (ScreenShotMonitor.class) {
                if (instance == null) {
                    instance = new ScreenShotMonitor();
                }
            }
        }
        return instance;
    }

    /**
     * Columns read by name in `queryLatest`.
     */
    public final String[] projection = new String[]{
            MediaStore.Images.ImageColumns.DATA,
            MediaStore.Images.ImageColumns.DATE_TAKEN,
            MediaStore.MediaColumns.WIDTH,
            MediaStore.MediaColumns.HEIGHT};

    /**
     * Matched as substrings of the lowercased path; any single hit is enough.
     */
    public final String[] keywords = {
            "screenshot",
            "screen_shot",
            "screen-shot",
            "screen shot",
            "screencapture",
            "screen_capture",
            "screen-capture",
            "screen capture",
            "screencap",
            "screen_cap",
            "screen-cap",
            "screen cap",
            "截屏"};
    /**
     * Paths already reported in this session, bounded by `markSeen`.
     */
    public final List recentPaths = new ArrayList<>();
    public static volatile ScreenShotMonitor instance;
    public Context context;
    public Point screenSize;
    public ScreenShotCallback listener;
    public ScreenShotObserver externalObserver;
    public ScreenShotObserver internalObserver;
    /**
     * Wall-clock milliseconds when `start` ran; images dated earlier are rejected. It is reset to
     * 0 by `stop`.
     */
    public long startTime;
    /**
     * The no-argument `Handler` binds to the looper of the thread that constructs the monitor, so
     * delayed notifications run on that thread.
     */
    public final Handler handler = new Handler();

    public void attach(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("The context must not be null.");
        }
        this.context = context;
        // The size is computed only on the first attach; later attaches with a different context
        // keep the first size.
        if (screenSize == null) {
            screenSize = getScreenSize();
        }
    }

    public void setListener(ScreenShotCallback listener) {
        this.listener = listener;
    }

    public void start() {
        // Resetting here means images saved before this start, such as during a pause, fail the
        // date check.
        recentPaths.clear();
        startTime = System.currentTimeMillis();
        internalObserver = new ScreenShotObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, null);
        externalObserver = new ScreenShotObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        // The `true` flag for descendants makes changes to individual item URIs under each table
        // trigger the observer as well.
        context.getContentResolver().registerContentObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, true, internalObserver);
        context.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, externalObserver);
    }

    public void stop() {
        // Each observer is null-checked and then cleared, so calling `stop` before `start` or
        // twice only resets the time and paths.
        if (internalObserver != null
                && context != null) {
            try {
                context.getContentResolver().unregisterContentObserver(internalObserver);
            } catch (Exception e) {
                e.printStackTrace();
            }
            internalObserver = null;
        }
        if (externalObserver != null
                && context != null) {
            try {
                context.getContentResolver().unregisterContentObserver(externalObserver);
            } catch (Exception e) {
                e.printStackTrace();
            }
            externalObserver = null;
        }
        startTime = 0;
        recentPaths.clear();
    }


    /**
     * Returns true if the path was already reported; otherwise it records the path and returns
     * false. At 20 entries the oldest 5 are dropped, leaving 15, and the new path makes 16, so the
     * list never exceeds 20.
     */
    public final boolean markSeen(String path) {
        // 已经存在就是被处理过了的
        if (recentPaths.contains(path)) {
            return true;
        }
        if (recentPaths.size() >= 20) {
            recentPaths.subList(0, 5).clear();
        }
        recentPaths.add(path);
        return false;
    }


    public final boolean isScreenshot(ScreenShotInfo info) {
        // 检查日期限制
        if (info.getDateTaken() < startTime || System.currentTimeMillis() - info.getDateTaken() > 10000) {
            return false;
        }
        // An image is rejected only if it exceeds the screen in both orientations. On a 1080x2400
        // screen, a 2400x1080 image fails portrait (2400 > 1080) but fits landscape (1080 ≤ 1080
        // and 2400 ≤ 2400), so it passes.
        if (screenSize != null // 判断大小
                && (info.getWidth() > screenSize.x
                || info.getHeight() > screenSize.y) &&
                (info.getHeight() > screenSize.x
                        || info.getWidth() > screenSize.y)) {
            return false;
        }

        // 判断关键字
        String path = info.getPath();
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        // Lowercasing lets paths such as "Screenshot_..." match the lowercase keywords.
        path = path.toLowerCase();
        for (String keyWord : keywords) {
            if (path.contains(keyWord)) {
                return true;
            }
        }
        return false;
    }

    public final Point getScreenSize() {
        Point screenSize = null;
        try {
            // `getRealSize` reports the full display in pixels without subtracting system
            // decorations.
            screenSize = new Point();
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay().getRealSize(screenSize);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return screenSize;
    }

    public final ScreenShotInfo queryLatest(Uri contentUri) {
        Cursor cursor = null;
        try {
            // API 26 and above passes sort and limit as query-argument bundle keys; older versions
            // append the limit to the sort-order string.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Bundle queryArgs = new Bundle();
                // 仅返回最新一条
                queryArgs.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS,
                        new String[]{MediaStore.MediaColumns.DATE_ADDED});
                queryArgs.putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION,
                        ContentResolver.QUERY_SORT_DIRECTION_DESCENDING);
                queryArgs.putInt(ContentResolver.QUERY_ARG_LIMIT, 1);
                cursor = context.getContentResolver().query(
                        contentUri,
                        projection,
                        queryArgs,
                        null
                );
            } else {
                // Android 8.0 以下，使用 limit
                cursor = context.getContentResolver().query(
                        contentUri,
                        projection,
                        null,
                        null,
                        MediaStore.Images.ImageColumns.DATE_ADDED + " desc limit 1"
                );
            }
            // A null cursor, an empty table or any exception all lead to a null return.
            if (cursor != null && cursor.moveToFirst()) {
                int pathIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                int dateIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN);
                int widthIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.WIDTH);
                int heightIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.HEIGHT);
                String path = cursor.getString(pathIndex);
                long dateTaken = cursor.getLong(dateIndex);
                int width = cursor.getInt(widthIndex);
                int height = cursor.getInt(heightIndex);
                return new ScreenShotInfo(path, dateTaken, width, height);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The `finally` block closes the cursor on every path, including the early return of a
            // result.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return null;
    }


    public final void onNewScreenshot(ScreenShotInfo info) {
        // 过滤
        if (isScreenshot(info) && listener != null) {
            if (!markSeen(info.getPath())) {
                // 延迟 500ms 后再通知
                handler.postDelayed(() -> notifyListener(info), 500);
            }
        }
    }

    public final void handleUri(Uri uri) {
        // 查询指定 Uri
        ScreenShotInfo latestInfo = queryLatest(uri);
        if (latestInfo != null) {
            onNewScreenshot(latestInfo);
        }
    }

    public final void notifyListener(ScreenShotInfo info) {
        // Runs 500 ms after detection on the handler's thread, using whichever listener is set at
        // that moment.
        listener.onScreenshot(info);
    }

    /**
     * An inner class, so `onChange` can reach the outer monitor's `handleUri`.
     */
    public class ScreenShotObserver extends ContentObserver {
        public Uri contentUri;

        /**
         * Creates a content observer.
         *
         * @param handler The handler to run {@link #onChange} on, or null if none.
         */
        public ScreenShotObserver(Uri contentUri, Handler handler) {
            super(handler);
            this.contentUri = contentUri;
        }

        @Override
        public void onChange(boolean selfChange) {
            // The `selfChange` value is ignored; every change re-queries this observer's own
            // table.
            super.onChange(selfChange);
            handleUri(contentUri);
        }
    }

    /**
     * Immutable snapshot of one media-store row; `path` comes from the DATA column and `dateTaken`
     * is in milliseconds.
     */
    public static class ScreenShotInfo {

        public final String path;
        public final long dateTaken;

        public final int width;
        public final int height;

        public ScreenShotInfo(String path, long dateTaken, int width, int height) {
            this.path = path;
            this.dateTaken = dateTaken;
            this.width = width;
            this.height = height;
        }

        public String getPath() {
            return path;
        }

        public long getDateTaken() {
            return dateTaken;
        }

        public int getHeight() {
            return height;
        }

        public int getWidth() {
            return width;
        }
    }

    /**
     * The plugin implements this with a lambda; it is called once for each newly seen screenshot
     * path.
     */
    public interface ScreenShotCallback {
        void onScreenshot(ScreenShotInfo info);
    }
}
