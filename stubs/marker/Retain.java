// Stand-in for AndroidX's @Keep under another renamed name the code imports (as annotation.Keep):
// marks code that shrinkers must keep; it has no effect at run time.
package marker;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface Retain {
}
