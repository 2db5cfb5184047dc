// Stand-in for AndroidX's ContextCompat under the renamed name that the Alipay SDK copy
// com/alipay/sdk/m/y/j_2 calls (a = checkSelfPermission); hands on to
// androidx.core.content.ContextCompat. The app's own code calls ContextCompat directly.
package c0;

import android.content.Context;

import androidx.core.content.ContextCompat;

public class a_2 {

    public static int a(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
