/*
 * Gives cancel an empty body, so implementers need not override it.
 */
package download;

public abstract class DownloadListenerAdapter implements DownloadListener2 {
    @Override
    public void cancel() {

    }
}
