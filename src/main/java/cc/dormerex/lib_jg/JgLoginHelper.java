/*
 * Factory for OneClickLogin. JiGuangCapPlugin calls it from load, so a single instance serves
 * every loginAuth.
 */
package cc.dormerex.lib_jg;

import androidx.activity.ComponentActivity;

import login.OneClickLogin;

public class JgLoginHelper {
    /**
     * Call before the activity is started: the login registers its permission request here.
     */
    public static OneClickLogin create(ComponentActivity activity) {
        return new OneClickLogin(activity);
    }
}
