/*
 * Wraps a single key string that is fixed at construction.
 */
package auth;

public class AppKey {
    public final String value;

    public AppKey(String value) {
        this.value = value;
    }
}
