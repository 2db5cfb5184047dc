/*
 * Runtime-retained annotation that gives a plugin its name, empty by default, and its declared
 * Permission entries.
 */
package cc.dormerex.lib_webview.annotation;

import androidx.annotation.Keep;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
@Keep
public @interface CapacitorPlugin {
    String name() default "";

    Permission[] permissions() default {};
}
