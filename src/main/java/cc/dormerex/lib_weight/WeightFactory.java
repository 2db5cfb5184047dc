/*
 * Creates and caches one WeightHandler per WeightPlatform for a single activity, giving each the
 * same permission and activity launchers built from that activity. Callers get a handler from
 * getWeightHandler and keep reusing it, and destroy disconnects every handler created so far.
 */
package cc.dormerex.lib_weight;

import androidx.appcompat.app.AppCompatActivity;

import cc.dormerex.lib_utils.launch.ActivityLauncher;
import cc.dormerex.lib_utils.permisson.PermissionLauncher;
import cc.dormerex.lib_weight.core.WeightHandler;
import cc.dormerex.lib_weight.core.bluetooth.BluetoothHandler;
import cc.dormerex.lib_weight.core.zq.ZqebHandler;
import cc.dormerex.lib_weight.model.WeightPlatform;

import java.util.HashMap;
import java.util.Map;

public class WeightFactory {

    private final ActivityLauncher activityLauncher;
    private final PermissionLauncher permissionLauncher;
    /**
     * Filled lazily by getWeightHandler with at most one handler per platform, so repeated calls
     * return the same instance along with its state.
     */
    private final Map<WeightPlatform, WeightHandler> mMapHandler = new HashMap<>();

    public WeightFactory(AppCompatActivity activity) {
        this.activityLauncher = new ActivityLauncher(activity);
        this.permissionLauncher = new PermissionLauncher(activity);
    }

    public WeightHandler getWeightHandler(WeightPlatform type) {
        WeightHandler handler = mMapHandler.get(type);
        if (handler == null) {
            switch (type) {
                case ZQEB:
                    mMapHandler.put(WeightPlatform.ZQEB, new ZqebHandler(permissionLauncher, activityLauncher));
                    break;
                case BLUETOOTH:
                    mMapHandler.put(WeightPlatform.BLUETOOTH, new BluetoothHandler(permissionLauncher, activityLauncher));
                    break;
                // Any other platform value stores nothing, so the lookup below returns null and a
                // later call tries again.
                default:
                    break;
            }
            handler = mMapHandler.get(type);
        }
        return handler;
    }

    /**
     * Only disconnects: the map is kept, so handlers fetched afterwards are the same instances.
     */
    public void destroy() {
        for (WeightHandler handler : mMapHandler.values()) {
            handler.disconnect();
        }
    }


}
