/*
 * Holds an enabled flag and two optional listeners. setForeground stores the flag and then tells
 * the state listener, and notifyResult passes a ResultBuilder on to the result listener. Either
 * call skips the notify step while its listener is null.
 */
package cc.dormerex.lib_webview;

public class CallbackHolder {

    public boolean enabled = false;
    public ResultListener resultListener;
    public StateListener stateListener;

    // 回调方法
    public void notifyResult(ResultBuilder resultBuilder){
        if(resultListener!=null){
            resultListener.onResult(resultBuilder);
        }
    }

    /**
     * The flag is stored before the listener is called, so a listener that calls isActive() sees
     * the new value.
     */
    public void setForeground(boolean enabled){
        this.enabled = enabled;
        if(stateListener!=null){
            stateListener.onStateChanged(enabled);
        }
    }
    public boolean isActive(){
        return enabled;
    }

    // 处理setter
    public void setRestoredResultListener(ResultListener listener){
        this.resultListener = listener;
    }
    public void setStateChangeListener(StateListener listener){
        this.stateListener = listener;
    }

    public interface ResultListener{
        void onResult(ResultBuilder resultBuilder);
    }
    public interface StateListener{
        void onStateChanged(Boolean enabled);
    }
}
