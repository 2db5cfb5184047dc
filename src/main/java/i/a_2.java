package i;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

import n.a1_2;

/**
 * Both methods only forward their arguments; the lookup rules live in the callees.
 */
public abstract class a_2 {
    public static ColorStateList a(Context context, int colorStateResId) {
        return c0.a_2.c(context, colorStateResId);
    }

    public static Drawable b(Context context, int id) {
        return a1_2.g().i(context, id);
    }
}
