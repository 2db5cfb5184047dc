/*
 * Declares an empty public class with no fields or methods.
 */
package cc.dormerex.lib_jg;

public class JgCapPlugin {
}
