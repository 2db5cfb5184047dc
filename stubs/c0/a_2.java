// Stand-in for AndroidX's ContextCompat under the renamed name the code calls
// (a = checkSelfPermission, j = startForegroundService); hands on to
// androidx.core.content.ContextCompat.
package c0;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

public class a_2 {

    public static int a(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }

    public static void j(Context context, Intent intent) {
        ContextCompat.startForegroundService(context, intent);
    }
}
