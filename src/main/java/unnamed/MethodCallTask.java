/*
 * dispatch maps the call's method name to a BluetoothChannel operation and unpacks its arguments.
 * run answers the ChannelResult once, through the channel's mainHandler. That answer is the
 * returned value, or a BT_NATIVE error described by describeError.
 */
package unnamed;

import java.util.List;

/** Runs one call of {@link BluetoothChannel} on its executor and answers on the main thread. */
public final class MethodCallTask implements Runnable {

    public final ChannelCall call;
    public final BluetoothChannel channel;
    public final ChannelResult result;

    public MethodCallTask(final ChannelCall call, final BluetoothChannel channel, final ChannelResult result) {
        this.call = call;
        this.channel = channel;
        this.result = result;
    }

    @Override
    public void run() {
        final Object value;
        try {
            value = dispatch();
        } catch (final Throwable t) {
            // Catching Throwable rather than only BluetoothException means a bad cast, a missing
            // number argument (NullPointerException) or an unknown method still answers the caller
            // instead of leaving it waiting.
            channel.mainHandler.post(() -> result.error("BT_NATIVE", BluetoothChannel.describeError(t), null));
            return;
        }

        channel.mainHandler.post(() -> result.success(value));
    }

    private Object dispatch() throws BluetoothException {
        switch (call.method) {
            case "bonded":
                return channel.listBondedDevices();
            case "connect":
                return channel.connect((String) call.argument("address"), (List) call.argument("strategies"), number("timeoutMs"), number("firstSettleMs"), number("settleMs"));
            case "write":
                // chunk is read as a long and narrowed to int, so both 40 and 40L give a chunk
                // size of 40.
                return channel.write((byte[]) call.argument("data"), (int) number("chunk"), number("gapMs"), number("timeoutMs"));
            case "disconnect":
                channel.disconnect();
                return null;
            default:
                throw new IllegalArgumentException("unknown method " + call.method);
        }
    }

    /** Numbers arrive as Integer or Long. */
    private long number(final String key) {
        return ((Number) call.argument(key)).longValue();
    }
}
