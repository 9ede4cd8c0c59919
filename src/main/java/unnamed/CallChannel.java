package unnamed;

/** A named call channel; it receives calls once a handler is set. */
public final class CallChannel {

    public final Messenger messenger;
    public final String name;
    public CallHandler handler;

    public CallChannel(final Messenger messenger, final String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setHandler(final CallHandler handler) {
        this.handler = handler;
        messenger.register(this);
    }
}
