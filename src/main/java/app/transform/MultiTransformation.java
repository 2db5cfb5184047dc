/*
 * Chains transformations in order, feeding each output into the next and returning the last one;
 * intermediate results are recycled once superseded, and the cache key, equality and hash all
 * derive from the ordered list.
 */
package app.transform;

import android.content.Context;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collection;

import app.engine.Resource;

/**
 * A transformation that applies one or more transformation to a resource, passing the result of
 * the previous transformation to each subsequent transformation.
 */

public class MultiTransformation implements Transformation {

  public final Collection<Transformation> transformations;

  public MultiTransformation(Transformation... transformations) {
    // With no elements, transform would hand back its input untouched, and the constructor rejects
    // that case.
    if (transformations.length == 0) {
      throw new IllegalArgumentException(
          "MultiTransformation must contain at least one Transformation");
    }
    this.transformations = Arrays.asList(transformations);
  }

  @Override
  public Resource transform(
      Context context, Resource resource, int outWidth, int outHeight) {
    Resource previous = resource;

    for (Transformation transformation : transformations) {
      Resource transformed =
          transformation.transform(context, previous, outWidth, outHeight);
      // Recycles only an intermediate result, never the caller's original resource and not one the
      // latest step returned in place; for A→B→B, B stays alive.
      if (previous != null && !previous.equals(resource) && !previous.equals(transformed)) {
        previous.recycle();
      }
      previous = transformed;
    }
    return previous;
  }

  @Override
  public void updateDiskCacheKey(MessageDigest messageDigest) {
    // Every step writes into the same digest in sequence, so reordering the steps changes the key.
    for (Transformation transformation : transformations) {
      transformation.updateDiskCacheKey(messageDigest);
    }
  }

  @Override
  public boolean equals(Object o) {
    if (o instanceof MultiTransformation) {
      MultiTransformation other = (MultiTransformation) o;
      return transformations.equals(other.transformations);
    }
    return false;
  }

  @Override
  public int hashCode() {
    return transformations.hashCode();
  }
}
