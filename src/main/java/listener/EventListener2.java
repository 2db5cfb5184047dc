/*
 * EventDispatcher hands it events under the domain it was added with.
 */
package listener;

import java.util.Map;

/**
 * A scale's status event: the status code and its data (may be null).
 */
public interface EventListener2 {
    void onEvent(int event, Map data);
}
