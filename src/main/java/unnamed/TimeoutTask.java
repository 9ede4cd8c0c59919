package unnamed;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Watchdog of a blocking connect() or write: it marks the attempt as timed out and closes the
 * socket, which makes the blocked call fail.
 */
public final class TimeoutTask implements Runnable {

    public final AtomicBoolean timedOut;
    public final BluetoothChannel channel;
    public final BluetoothSocket socket;
    /** 0 for a write, 1 for a connect. */
    public final int kind;

    public TimeoutTask(final AtomicBoolean timedOut, final BluetoothChannel channel, final BluetoothSocket socket, final int kind) {
        this.timedOut = timedOut;
        this.channel = channel;
        this.socket = socket;
        this.kind = kind;
    }

    @Override
    public void run() {
        timedOut.set(true);
        Log.d("jefury", channel.channel.name + ": " + (kind == 0 ? "write" : "connect") + " timed out");
        try {
            if (socket != null) socket.close();
        } catch (final Throwable ignored) {
        }
    }
}
