/*
 * Carries only a message for the user and wraps no cause.
 */
package error;

/**
 * A printer step the user has to put right (permission, Bluetooth, location, connection). Such a
 * failure is not retried. The code also names it exceptions.PrintException.
 */
public class PrintException extends Exception {
    public PrintException(String message) {
        super(message);
    }
}
