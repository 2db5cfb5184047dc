/*
 * Reads and writes one BLE MAC string through PrefsUtil under the key "BLE_MAC", passing "" as the
 * default for reads.
 */
package app.tracking;

import android.content.Context;

import util.PrefsUtil;

public abstract class BleMacStore {

    public static String getBleMac(Context context) {
        return (String) PrefsUtil.get(context, "BLE_MAC", "");
    }

    public static void setBleMac(Context context,String bleMac) {
        PrefsUtil.put(context, "BLE_MAC", bleMac);
    }
}
