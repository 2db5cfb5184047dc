/*
 * Keeps one String in a single shared instance, so one caller can set it and another can read it
 * later.
 */
package cc.dormerex.lib_auth.face.utils;

public class IntentUtils {

    public static IntentUtils getInstance() {
        return IntentUtils.SINGLETON.INSTANCE;
    }

    private String bitmap;

    public void setBitmap(String bitmap) {
        this.bitmap = bitmap;
    }

    public String getBitmap() {
        return bitmap;
    }

    private static class SINGLETON {
        public static IntentUtils INSTANCE = new IntentUtils();
    }
}
