/*
 * Abstract Runnable holding a raw parameter map, which EventBus.dispatch sets just before each run
 * call.
 */
package app.event;

import java.util.Map;

public abstract class CallbackTask implements Runnable {

    public Map params;

    public Map getParams() {
        return params;
    }

    public void setParams(Map params) {
        this.params = params;
    }

    @Override
    public abstract void run();

}
