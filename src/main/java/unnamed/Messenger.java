package unnamed;

import java.util.HashMap;
import java.util.Map;

/** Hands the calls of the UI side to the channel registered under the call's channel name. */
public final class Messenger {

    private final Map<String, CallChannel> channels = new HashMap<>();

    public void register(final CallChannel channel) {
        channels.put(channel.name, channel);
    }

    public void send(final String channelName, final ChannelCall call, final ChannelResult result) {
        final CallChannel channel = channels.get(channelName);
        // A channel is registered only by setHandler, so a registered one always has a handler.
        if (channel == null)
            throw new IllegalArgumentException("no handler for channel " + channelName);

        channel.handler.onMethodCall(call, result);
    }
}
