/*
 * Wraps a single secret string that is fixed at construction.
 */
package auth;

public class AppSecret {
    public final String value;

    public AppSecret(String value) {
        this.value = value;
    }
}
