package unnamed;

import java.util.concurrent.ThreadFactory;

/** Names the Bluetooth channel's threads (0, the executor; 1, the watchdog); daemons, so they never hold the process open. */
public final class NamedThreadFactory implements ThreadFactory {

    public final int kind;

    public NamedThreadFactory(final int kind) {
        this.kind = kind;
    }

    @Override
    public Thread newThread(final Runnable runnable) {
        final Thread thread = new Thread(runnable, kind == 0 ? "jefury-bt-executor" : "jefury-bt-watchdog");
        thread.setDaemon(true);
        return thread;
    }
}
