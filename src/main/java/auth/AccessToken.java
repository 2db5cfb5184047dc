/*
 * Holds a mutable token string, set at construction and read by AuthManager.
 */
package auth;

public class AccessToken {
    public String token;

    public AccessToken(String token) {
        this.token = token;
    }
}
