package app.functional;

import app.functions.FunctionBase;

/**
 * Zero-argument callable; the result is an untyped Object, so callers must cast it.
 */
public interface Supplier extends FunctionBase {
    Object invoke();
}
