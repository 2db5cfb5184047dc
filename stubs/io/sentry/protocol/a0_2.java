// Stand-in for Sentry's User (io.sentry.protocol.User) under the renamed name the code calls
// (p = setId); the scope hands it to every event captured after it is set.
package io.sentry.protocol;

public final class a0_2 {
    private String id;

    public void p(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
