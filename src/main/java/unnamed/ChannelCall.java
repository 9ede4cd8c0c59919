package unnamed;

import java.util.Map;

/** A method name and its arguments, as the UI side sends them. */
public final class ChannelCall {

    public final String method;
    public final Map<String, Object> arguments;

    public ChannelCall(final String method, final Map<String, Object> arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    public Object argument(final String key) {
        return arguments != null ? arguments.get(key) : null;
    }
}
