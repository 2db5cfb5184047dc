/*
 * Keeps the most recent values up to capacity, dropping the oldest on add once the window is full.
 * It reports whether the window holds exactly capacity values and whether they are all equal.
 */
package cc.dormerex.lib_webview;

import java.util.LinkedList;

public class RecentValues {
    public final int capacity;
    public final LinkedList window;

    public RecentValues(int capacity) {
        this.capacity = capacity;
        this.window = new LinkedList();
    }

    public void add(Object value) {
        if (window.size() >= capacity) {
            window.removeFirst();
        }
        window.add(value);
    }

    public boolean isFull() {
        return window.size() == capacity;
    }

    public boolean allEqual() {
        if (window.isEmpty()) {
            // An empty window never counts as all equal, and a window with one value always does.
            return false;
        }
        for (int i = 1; i < window.size(); i++) {
            if (!window.get(0).equals(window.get(i))) {
                return false;
            }
        }
        return true;
    }
}
