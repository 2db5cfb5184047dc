/*
 * Loads a color state list through ContextCompat and a drawable through AppCompat's internal
 * resource manager, each by resource id.
 */
package i;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.ResourceManagerInternal;
import androidx.core.content.ContextCompat;

public abstract class a_2 {
    public static ColorStateList a(Context context, int colorStateResId) {
        return ContextCompat.getColorStateList(context, colorStateResId);
    }

    public static Drawable b(Context context, int id) {
        return ResourceManagerInternal.get().getDrawable(context, id);
    }
}
