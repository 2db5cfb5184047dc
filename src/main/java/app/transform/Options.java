package app.transform;

import java.security.MessageDigest;

import app.collection.IndexedMap;
import app.util.ValueMap;

/**
 * A set of key/value mappings that can be used to represent arbitrary
 * {@link CacheKey} keys in {@link Transformation}s, or
 * in any other place where it's useful to have a set of keys and values.
 */

public final class Options implements CacheKey {
    public final IndexedMap values = new ValueMap();

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // Each stored option feeds its own key bytes and value to its updater. Options built with
        // the empty updater add nothing to the digest.
        for (int i = 0; i < values.size(); i++) {
            Option<?> key = (Option) values.keyAt(i);
            Object value = values.valueAt(i);

            updateDigest(key, value, messageDigest);
        }
    }

    public static <T> void updateDigest(
            Option<T> key, Object value, MessageDigest md) {
        key.update(value, md);
    }

    /**
     * Add the given key/value mapping. If the option is already contained in this set of options
     * the given value will replace the previous value.
     */
    public <T> Options set(Option<T> option, T value) {
        values.put(option, value);
        return this;
    }

    /**
     * Adds the mappings of the given options to this set of mappings.
     */
    public void putAll(Options other) {
        values.putAllFrom(other.values);
    }

    /**
     * Return the value associated with the given option, or the option's default value if the
     * given option isn't present. {@code Null} is a valid value, and may be returned if either
     * the value stored in this object under the given option is null, or if the option itself was
     * created with a {@code null} default.
     */
    @SuppressWarnings("unchecked")
    public <T> T get(Option<T> option) {
        // containsKey separates a stored null from a missing entry, so an explicitly stored null
        // is returned as null instead of the default.
        return values.containsKey(option) ? (T) values.get(option) : option.getValue();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Options) {
            Options other = (Options) o;
            // Only stored mappings are compared. Defaults of unset options play no part.
            return values.equals(other.values);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return "Options{" + "values=" + values + '}';
    }
}
