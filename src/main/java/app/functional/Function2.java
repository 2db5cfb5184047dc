package app.functional;

import app.functions.FunctionBase;

/**
 * Two-argument callable; the arguments and the result are untyped Objects.
 */
public interface Function2 extends FunctionBase {
    Object invoke(Object param1, Object param2);
}
