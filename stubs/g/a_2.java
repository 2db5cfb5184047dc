// Stand-in for AndroidX's @Keep under its renamed name (g.a_2): marks code that shrinkers must
// keep; it has no effect at run time.
package g;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface a_2 {
}
