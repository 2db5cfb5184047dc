package app.functional;

import app.functions.FunctionBase;

/**
 * One-argument callable; the argument and the result are untyped Objects.
 */
public interface Function1 extends FunctionBase {
    Object invoke(Object param1);
}
