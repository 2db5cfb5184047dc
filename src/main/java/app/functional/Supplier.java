/*
 * Callback contract taking no arguments and producing one untyped result when invoked.
 */
package app.functional;

import kotlin.Function;

public interface Supplier extends Function<Object> {
    Object invoke();
}
