package app.transform;

import java.security.MessageDigest;

import app.util.Checks;

/**
 * A class for configuring arbitrary values for use in transformations,
 * loaders, encoders or anywhere else where client code might want to input some data.
 *
 * @param <T> The type of the data that will be sent to the interceptor.
 */
public final class Option<T> {

    /**
     * An {@link Updater} that does nothing.
     */
    public static final Updater EMPTY_UPDATER =
            new Updater() {
                // Contributes nothing to the digest, so the option's value never changes the cache
                // key.
                @Override
                public void update(
                        byte[] keyBytes,
                        Object value,
                        MessageDigest messageDigest) {
                    // Do nothing.
                }
            };

    public final String key;

    public final T value;

    public final Updater updater;

    /**
     * Caches the encoded key. Racing threads may each encode it, but they store equal bytes, so
     * the volatile write needs no lock.
     */
    public volatile byte[] keyBytes;

    public Option(String key, T value, Updater updater) {
        // The key must be non-empty and the updater non-null. Checks rejects anything else at
        // construction.
        this.key = Checks.checkNotEmpty(key);
        this.value = value;
        this.updater = (Updater) Checks.checkNotNull(updater);
    }

    /**
     * Returns a non-null key and value pair that will result in the given {@link Updater} being
     * called when a key is needed.
     *
     * @param key     The key that identifies the given interceptor and value within this {@link
     *                Options} object.
     * @param updater The interceptor that will be used to update the digest based on the given value.
     * @param <T> The type of the value that will be passed in {@link Updater#update(byte[],
     *            Object, MessageDigest)}.
     */
    public static <T> Option<T> of(
            String key, T value, Updater updater) {
        return new Option<>(key, value, updater);
    }

    /**
     * Returns the reusable {@link #EMPTY_UPDATER}.
     */
    @SuppressWarnings("unchecked")
    public static <T> Updater<T> getEmptyUpdater() {
        return (Updater<T>) EMPTY_UPDATER;
    }

    /**
     * Returns a non-null key and value pair that will result in the default updater being
     * called when a key is needed.
     *
     * @param key The key that identifies the given interceptor and value within thi s {@link
     *            Options} object.
     */
    public static <T> Option<T> keyOnly(String key) {
        // A key-only option has a null default, so Options.get returns null when the option was
        // never set.
        return new Option<>(key, null, getEmptyUpdater());
    }

    /**
     * Returns a non-null key and value pair that will result in the default updater being
     * called when a key is needed.
     *
     * @param key The key that identifies the given interceptor and value within thi s {@link
     *            Options} object.
     */
    public static <T> Option<T> keyValue(String key, T value) {
        return new Option<>(key, value, getEmptyUpdater());
    }

    /**
     * This is the default that Options.get falls back to when no value is stored for this option.
     */
    public T getValue() {
        return value;
    }

    public final byte[] getKeyBytes() {
        if (keyBytes == null) {
            keyBytes = key.getBytes(CacheKey.CHARSET);
        }

        return keyBytes;
    }

    /**
     * Equality and hash use only the key. Two options with the same key but different defaults or
     * updaters are therefore the same map entry, and setting one replaces the other's value.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof Option) {
            Option<?> other = (Option<?>) o;
            return key.equals(other.key);
        }
        return false;
    }

    /**
     * Updates the key used to cache this object on disk.
     */
    public void update(Object value, MessageDigest messageDigest) {
        // The updater receives this option's key bytes along with the value stored in Options, not
        // this option's default.
        this.updater.update(getKeyBytes(), value, messageDigest);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return "Option{" + "key='" + key + '\'' + '}';
    }

    /**
     * A callback interface that can be used to update the key in a {@link MessageDigest} based on
     * the current value of a Key.
     *
     * <p>Note - Instances of this interface can be called on multiple threads in any order and from
     * both synchronous and asynchronous code. And so implementations must not persistently capture
     * or change values passed to them in {@link #update(byte[], Object, MessageDigest)}.
     *
     * @param <T> The type of the object that will be passed as an argument.
     */
    public interface Updater<T> {

        /**
         * Sends the given arguments from a non-null {@link Option} and an Object, potentially for
         * each call to {@link Option#update(Object, MessageDigest)}.
         *
         * @param keyBytes      The byte encoding of the String id embedded in the {@link Option}.
         * @param value         The Object value associated with the {@link Option} (may be null).
         * @param messageDigest The digest to update.
         */
        void update(byte[] keyBytes, T value, MessageDigest messageDigest);
    }
}
