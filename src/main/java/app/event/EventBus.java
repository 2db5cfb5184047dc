/*
 * Process-wide event bus that maps event names to lists of CallbackTask listeners. dispatch runs
 * each listener synchronously on the calling thread, in registration order, and hands every one
 * the same params map through setParams before calling run.
 */
package app.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventBus {

    public static EventBus instance;
    public HashMap listeners = new HashMap();

    public static synchronized EventBus getInstance() {
        if (instance == null) {
            instance = new EventBus();
        }
        return instance;
    }

    public synchronized void register(String eventName, CallbackTask task) {
        ArrayList lists = (ArrayList) listeners.get(eventName);
        if (lists == null) {
            lists = new ArrayList();
            listeners.put(eventName, lists);
        }
        // There is no duplicate check, so a task registered twice under one name runs twice per
        // dispatch.
        lists.add(task);
    }

    public synchronized void dispatch(String eventName, Map params) {
        ArrayList listeners = (ArrayList) this.listeners.get(eventName);
        // An event name with no registrations is a silent no-op.
        if (listeners != null) {
            // Iterate over a copy so callbacks may register further listeners
            List<CallbackTask> lists = new ArrayList<CallbackTask>(listeners);
            for (CallbackTask list : lists) {
                list.setParams(params);
                list.run();
            }
        }
    }
}
