package unnamed;

/** A named call channel; it receives calls once a handler is set. */
public final class CallChannel {

    public final Messenger messenger;
    public final String name;
    public CallHandler handler;

    /**
     * @param defaults mask of the constructor's defaulted arguments; the standard call encoding
     *                 is the only one there is, so it changes nothing.
     */
    public CallChannel(final Messenger messenger, final String name, final int defaults) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setHandler(final CallHandler handler) {
        this.handler = handler;
        messenger.register(this);
    }
}
