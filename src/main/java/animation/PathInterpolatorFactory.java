/*
 * Wraps an Android Path in a platform PathInterpolator and hands it back as a plain Interpolator.
 */
package animation;

import android.graphics.Path;
import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;

public abstract class PathInterpolatorFactory {
    public static Interpolator newPathInterpolator(Path path) {
        return new PathInterpolator(path);
    }
}
