/*
 * Empty abstract base with no members; it declares no behaviour.
 */
package cc.dormerex.lib_location;

public abstract class LocationProviderBase {}
