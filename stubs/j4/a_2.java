// Stand-in for the AppUpdate library's DownloadManager (not served) under the renamed name the
// code calls: Builder is its builder (apkUrl, apkName, smallIcon, apkVersionName, apkDescription,
// forcedUpgrade, onDownloadListener and build under the library's names; G = an on/off option
// the stand-in only keeps (its name is not known)) and g downloads the
// APK with OkHttp into the app's cache, reporting to the listener, then asks the system to
// install it.
package j4;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import api.ApiClient;
import i4.c_2;
import okhttp3.Response;

public class a_2 {
    public final Builder config;
    public File apk;

    public a_2(Builder config) {
        this.config = config;
    }

    /**
     * No update dialog or notification appears, so versionName, description, icon and forced are
     * only kept; the AppUpdate library shows them in its dialog and download notification.
     */
    public void g() {
        config.listener.start();
        new Thread(this::download).start();
    }

    public final void download() {
        try (Response response = ApiClient.client.newCall(ApiClient.newRequest(config.url).build()).execute()) {
            if (!response.isSuccessful()) {
                throw new java.io.IOException("HTTP " + response.code());
            }
            File file = new File(config.activity.getExternalCacheDir() != null ? config.activity.getExternalCacheDir() : config.activity.getCacheDir(), config.name);
            long total = response.body().contentLength();
            long done = 0;
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    config.listener.downloading((int) done, (int) total);
                }
            }
            apk = file;
            config.activity.runOnUiThread(() -> {
                config.listener.done(file);
                Uri uri = FileProvider.getUriForFile(config.activity, config.activity.getPackageName() + ".fileprovider", file);
                Intent install = new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                config.activity.startActivity(install);
            });
        } catch (Exception e) {
            config.activity.runOnUiThread(() -> config.listener.error(e));
        }
    }

    public static class Builder {
        public final Activity activity;
        public String url;
        public String name;
        public int icon;
        public String versionName;
        public String description;
        public boolean forced;
        public boolean option;
        // A download asked for with no listener reports to none.
        public c_2 listener = new c_2() {
            @Override
            public void start() {
            }

            @Override
            public void downloading(int current, int total) {
            }

            @Override
            public void done(File file) {
            }

            @Override
            public void error(Throwable e) {
            }

            @Override
            public void cancel() {
            }
        };

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder apkUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder apkName(String name) {
            this.name = name;
            return this;
        }

        public Builder smallIcon(int icon) {
            this.icon = icon;
            return this;
        }

        public Builder apkVersionName(String versionName) {
            this.versionName = versionName;
            return this;
        }

        public Builder apkDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder forcedUpgrade(boolean forced) {
            this.forced = forced;
            return this;
        }

        public Builder G(boolean option) {
            this.option = option;
            return this;
        }

        public Builder onDownloadListener(c_2 listener) {
            this.listener = listener;
            return this;
        }

        public a_2 build() {
            return new a_2(this);
        }
    }
}
