/*
 * Declares an empty abstract class with no members or behaviour.
 */
package cc.dormerex.lib_webview;

public abstract class ConfigSentinel {
}
