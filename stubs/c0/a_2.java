// Stand-in for AndroidX core's ContextCompat under the renamed name the code calls
// (a = checkSelfPermission); hands each call on to androidx.core.content.ContextCompat.
package c0;

import android.content.Context;

import androidx.core.content.ContextCompat;

public class a_2 {
    public static int a(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
