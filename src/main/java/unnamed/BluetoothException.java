/*
 * Checked exception with a message and a cause, which MethodCallTask.dispatch may throw.
 */
package unnamed;

public final class BluetoothException extends Exception {

    public BluetoothException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
