package app.transform;

import android.content.Context;

import app.engine.Resource;

/**
 * Allows transformation of a {@link Resource}.
 *
 * <p>Implementations of this interface take ownership of the {@link Resource}s that they
 * transform. See {@link Resource#recycle()}.
 */
public interface Transformation extends CacheKey {
    /**
     * Returns a resource containing the transformed data from the given resource.
     *
     * <p>You can transform the {@link Resource} in place and return it, or you can return a new
     * {@link Resource}.
     *
     * @param context     to perform the transformation.
     * @param resource    that will be transformed.
     * @param outWidth    the ideal width of the transformed bitmap (the transformed width does not need to
     *                    match exactly)
     * @param outHeight   the ideal height of the transformed bitmap (the transformed width does not need to
     *                    match exactly)
     * @return a new resource containing the transformed data.
     */
    Resource transform(Context context, Resource resource, int outWidth, int outHeight);
}
