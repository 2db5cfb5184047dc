/*
 * Callback contract taking two untyped arguments and returning an untyped result.
 */
package app.functional;

import kotlin.Function;

public interface Function2 extends Function<Object> {
    Object invoke(Object param1, Object param2);
}
