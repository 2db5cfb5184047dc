package app.functional;

import kotlin.Function;

/**
 * Declares no methods; implementers are bound only by the Function contract.
 */
public interface FunctionMarkerI extends Function<Object> {
}
