// Stand-in for Sentry's Scope under the renamed name the code calls (x/B = setTag, y = setExtra,
// z = setLevel, D = setUser). Every scope handed to a callback is one of these, so it also serves as Scope.
package io.sentry;

public class p2_2 extends Scope {
    /** Callback that receives the scope under its renamed type. */
    public interface Callback {
        void run(p2_2 scope);
    }

    p2_2 copy() {
        p2_2 copy = new p2_2();
        synchronized (this) {
            copy.tags.putAll(tags);
            copy.extras.putAll(extras);
            copy.level = level;
            copy.user = user;
        }
        return copy;
    }

    public void x(String key, String value) {
        setTag(key, value);
    }

    public void B(String key, String value) {
        setTag(key, value);
    }

    public void y(String key, String value) {
        setExtra(key, value);
    }

    public void z(SentryLevel level) {
        setLevel(level);
    }

    public void D(io.sentry.protocol.a0_2 user) {
        setUser(user);
    }
}
