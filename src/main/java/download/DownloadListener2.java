/*
 * Callbacks for a download: start, progress, completion with the file, error and cancel.
 */
package download;

import java.io.File;

public interface DownloadListener2 {
    void start();

    void onProgress(int percent, int total);

    void onComplete(File file);

    void onError(Throwable e);

    void cancel();
}
