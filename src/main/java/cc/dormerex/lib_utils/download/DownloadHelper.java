/*
 * Downloads an APK with the system DownloadManager and hands it to the package installer.
 * downloadAndInstall subscribes to the download Observable on the io scheduler and receives the
 * file on the main thread; the Observable enqueues the request and registers a receiver that emits
 * the file once that download completes. init must run first, since every step uses the context
 * and directory it sets.
 */
package cc.dormerex.lib_utils.download;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import utils.ToastUtil;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;

public class DownloadHelper {
    private static final String TAG = "DownloadHelper";
    private File downloadDir;
    private Context mContext;
    private String filePath;

    public static DownloadHelper getInstance() {
        // Lazy holder idiom: the nested class is initialised on the first call, creating the
        // single shared instance.
        return SINGLETON.INSTANCE;
    }

    private static class SINGLETON {
        public static DownloadHelper INSTANCE = new DownloadHelper();
    }

    public void init(Context context) {
        this.mContext = context;
        downloadDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    }

    /**
     * apk 下载安装
     *
     * @param appName 安装包文件名
     */
    public void downloadAndInstall(String apkUrl, String appName) {
        this.download(apkUrl, appName)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe((d) -> {
                    ToastUtil.show(mContext, "开始下载安装包，请稍候……");
                })
                .subscribe((file) -> {
                    installApk(file);
                }, (e) -> {
                    e.printStackTrace();
                    ToastUtil.show(mContext, "下载更新安装包失败");
                })
        ;

    }

    /**
     * apk 下载
     *
     * @param appName 安装包文件名
     */
    private Observable<File> download(String apkUrl, String appName) {
        return Observable.create((emitter) -> {
            // A null or empty URL ends the stream with an error, which downloadAndInstall turns
            // into the failure toast.
            if (TextUtils.isEmpty(apkUrl)) {
                emitter.onError(new IllegalArgumentException("Invalid APK URL"));
                return;
            }

            File downloadApk = new File(downloadDir, appName);

            // An earlier file with the same name is removed so the destination path is free for
            // the new download.
            if (downloadApk.exists()) {
                downloadApk.delete();
            }
            DownloadManager downloadManager = (DownloadManager) mContext
                    .getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request query = new DownloadManager.Request(Uri.parse(apkUrl));
            query.setMimeType("application/vnd.android.package-archive");
            query.setDestinationUri(Uri.fromFile(downloadApk));
            // filePath is written before enqueue so the receiver can build the File from it when
            // the download finishes.
            filePath = downloadApk.getAbsolutePath();
            long enqueue = downloadManager.enqueue(query);
            //下载完成后的回调
            mContext.registerReceiver(new DownloadBroadcastReceiver(enqueue, emitter), new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        });
    }

    /**
     * Listens for DownloadManager completion broadcasts and reports the outcome of one download id
     * to the emitter, unregistering itself once it reaches a final answer.
     */
    private class DownloadBroadcastReceiver extends BroadcastReceiver {
        private final long downloadId;
        private final ObservableEmitter<File> subscriber;

        public DownloadBroadcastReceiver(long downloadId, ObservableEmitter<File> subscriber) {
            this.downloadId = downloadId;
            this.subscriber = subscriber;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            //广播监听下载的id
            if (intent == null) return;

            DownloadManager downloadManager = (DownloadManager) context
                    .getSystemService(Context.DOWNLOAD_SERVICE);
            // The broadcast fires for any completed download, so the status is read by querying
            // this receiver's own id rather than trusting the intent.
            Cursor cursor = downloadManager.query(
                    new DownloadManager.Query().setFilterById(downloadId));
            if (!cursor.moveToFirst()) {
                cursor.close();
                context.unregisterReceiver(this);
                subscriber.onError(new IllegalStateException("Download not found"));
                return;
            }
            int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            cursor.close();
            if (status == DownloadManager.STATUS_FAILED) {
                context.unregisterReceiver(this);
                subscriber.onError(new IllegalStateException("Download failed"));
                return;
            }
            // Any status other than failed or successful leaves the receiver registered, waiting
            // for a later broadcast.
            if (status != DownloadManager.STATUS_SUCCESSFUL) {
                return;
            }
            File file = new File(filePath);

            // Emits the file and completes, so the subscriber in downloadAndInstall passes it to
            // installApk on the main thread.
            subscriber.onNext(file);
            subscriber.onComplete();
            context.unregisterReceiver(this);
        }

    }

    /**
     * 安装apk
     */
    private void installApk(File file) {
        if (file != null && file.exists()) {
            // If the install permission is missing, checkInstallPermission has already opened its
            // settings screen; this attempt stops and the APK is not installed until a later call.
            if (!checkInstallPermission()) {
                ToastUtil.show(mContext, "暂无安装未知源的应用权限");
                return;
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            // From Android 7.0 a file URI cannot be shared with another app, so a content URI from
            // the FileProvider registered under the package name plus .fileprovider is used, with
            // read permission granted to the installer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //大于等于7.0使用FileProvider
                // 如果 SDK >= 24
                Uri contentUri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileprovider", file);
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(
                        contentUri,
                        "application/vnd.android.package-archive");
            } else {
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            mContext.startActivity(intent);
        } else {
            ToastUtil.show(mContext, "下载安装包失败");
        }
    }

    private boolean checkInstallPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android 8.0 installing APKs needs the unknown-sources grant; when it is
            // missing, the settings page for this package is opened and false is returned, while
            // older versions always pass.
            boolean isHaveInstallPermission = mContext.getPackageManager().canRequestPackageInstalls();
            if (!isHaveInstallPermission) {

                Uri packageUri = Uri.parse("package:" + mContext.getPackageName());
                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri);
                mContext.startActivity(intent);
            }
            return isHaveInstallPermission;
        } else {
            return true;
        }
    }
}
