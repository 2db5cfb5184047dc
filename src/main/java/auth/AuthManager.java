/*
 * Keeps one process-wide access token and builds TokenAuthClient instances from it, so saveToken
 * must succeed before createClient can return a client.
 */
package auth;

import android.app.Activity;
import android.text.TextUtils;

import client.AuthClient;
import clientimpl.TokenAuthClient;

public abstract class AuthManager {

    public static AccessToken current;

    public static boolean saveToken(AccessToken value) {
        // A null token or an empty token string is refused, and any token saved earlier stays
        // current.
        if (value != null && !TextUtils.isEmpty(value.token)) {
            AuthManager.current = value;
            return true;
        }
        return false;
    }

    public static AuthClient createClient(Activity activity) {
        // With no saved token or a null activity, callers get null rather than a client.
        if (current != null && activity != null) {
            return new TokenAuthClient(activity, current.token);
        }
        return null;
    }
}
