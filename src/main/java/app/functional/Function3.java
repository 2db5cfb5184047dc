package app.functional;

import app.functions.FunctionBase;

/**
 * Three-argument callable; the arguments and the result are untyped Objects.
 */
public interface Function3 extends FunctionBase {
    Object invoke(Object param1, Object param2, Object param3);
}
