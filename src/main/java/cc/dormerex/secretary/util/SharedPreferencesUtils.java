/*
 * Stores one mode URL string in preferences through PrefsUtil under a fixed key. Reading it before
 * any write returns the empty string.
 */
package cc.dormerex.secretary.util;

import android.content.Context;

import util.PrefsUtil;

public class SharedPreferencesUtils {

    private Context mContext;

    public SharedPreferencesUtils(Context context) {
        mContext = context;
    }

    private static final String MODE_KEY = "350ABE";

    public void writeModeUrl(String modeUrl) {
        PrefsUtil.put(mContext, MODE_KEY, modeUrl);
    }

    public String getModeUrl() {
        return PrefsUtil.get(mContext, MODE_KEY, "");
    }
}
