/*
 * Declares, inside a plugin's class annotation, which Android permissions an alias stands for;
 * Plugin.permissionsOf reads it at run time, so its retention has to stay RUNTIME.
 */
package cc.dormerex.lib_webview.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * One permission group of a plugin: the alias the plugin asks by, and the Android permissions
 * behind it. perm and description name it to the user.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Permission {
    String alias() default "";

    String[] strings() default {};

    String perm() default "";

    String description() default "";
}
