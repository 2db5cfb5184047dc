package app.functional;

import app.functions.FunctionBase;

/**
 * Declares no methods; implementers are bound only by the FunctionBase contract.
 */
public interface FunctionMarkerI extends FunctionBase {
}
