package unnamed;

/** The answer to one call, handed in by the caller; exactly one of its methods is called. */
public interface ChannelResult {

    void success(Object result);

    void error(String code, String message, Object details);
}
