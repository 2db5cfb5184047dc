/*
 * Keeps at most one event listener and one state listener per domain. The maps are concurrent, so
 * adding, removing and dispatching may happen on different threads. Adding under an existing
 * domain replaces the earlier listener.
 */
package device;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import listener.EventListener2;
import listener.StateListener;

import scale.WeightRecord;

/**
 * Hands scale events to the listeners of each domain (one domain per activity, the
 * ActivityHelper's describe()).
 */
public class EventDispatcher {
    public final Map<String, EventListener2> eventListeners = new ConcurrentHashMap<>();
    public final Map<String, StateListener> stateListeners = new ConcurrentHashMap<>();

    public void addEventListener(String domain, EventListener2 listener) {
        eventListeners.put(domain, listener);
    }

    public void addStateListener(String domain, StateListener listener) {
        stateListeners.put(domain, listener);
    }

    public void dispatch(String domain, int event, Map data) {
        EventListener2 listener = eventListeners.get(domain);
        if (listener != null) {
            listener.onEvent(event, data);
        }
    }

    public void dispatchAll(int event, Map data) {
        // Reaches every registered event listener. State listeners get only update calls, and only
        // for their own domain.
        for (EventListener2 listener : eventListeners.values()) {
            listener.onEvent(event, data);
        }
    }

    public void update(String domain, WeightRecord record) {
        StateListener listener = stateListeners.get(domain);
        if (listener != null) {
            listener.onState(record);
        }
    }

    public void remove(String domain) {
        // Clears both maps, so a finished activity's listeners stop receiving events and are no
        // longer held.
        eventListeners.remove(domain);
        stateListeners.remove(domain);
    }
}
