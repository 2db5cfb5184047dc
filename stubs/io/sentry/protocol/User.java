// Stand-in for Sentry's User: the scope hands it to every event captured after it is set.
package io.sentry.protocol;

public final class User {
    private String id;

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
