/*
 * Checked exception that carries only a message describing a printing problem.
 */
package cc.dormerex.lib_print.exception;

public class PrinterException extends Exception {
    public PrinterException(String message) {
        super(message);
    }
}
