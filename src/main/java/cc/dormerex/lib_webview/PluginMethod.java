package cc.dormerex.lib_webview;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Kept at runtime so the annotation can be read back through reflection.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface PluginMethod {

    /**
     * The return type for the method.
     * <p>
     * By default methods are set to return data using a promise.
     */
    String returnType() default "promise";


}
