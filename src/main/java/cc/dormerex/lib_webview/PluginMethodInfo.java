/*
 * Reads a reflected method's name and its PluginMethod annotation's returnType once, in the
 * constructor, and keeps them beside the Method. Later callers then need no further reflection.
 * The annotation passed in must not be null.
 */
package cc.dormerex.lib_webview;

import java.lang.reflect.Method;

public class PluginMethodInfo {
    public final Method method;
    public final String methodName;
    public final String returnType;

    public PluginMethodInfo(Method method, PluginMethod methodDecorator) {
        this.method = method;
        this.methodName = method.getName();
        this.returnType = methodDecorator.returnType();
    }

    public Method getMethod() {
        return method;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getReturnType() {
        return returnType;
    }
}
