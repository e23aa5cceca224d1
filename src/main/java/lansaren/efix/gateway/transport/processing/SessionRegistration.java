package lansaren.efix.gateway.transport.processing;

import lansaren.anvil.util.annotation.Alphanumeric;

import javax.annotation.Nullable;

/**
 * A session's claim on a port: connections to localPort belong to this session, and only from
 * remoteAddress when it is set.
 */
public class SessionRegistration {
    @Alphanumeric
    private final long sessionId;
    private final int localPort;
    @Nullable
    private final String localAddress;
    @Nullable
    private final String remoteAddress;
    private final String targetCompId;

    public SessionRegistration(@Alphanumeric long sessionId, int localPort, @Nullable String localAddress,
                               @Nullable String remoteAddress, String targetCompId) {
        this.sessionId = sessionId;
        this.localPort = localPort;
        this.localAddress = localAddress;
        this.remoteAddress = remoteAddress;
        this.targetCompId = targetCompId;
    }

    @Alphanumeric
    public long getSessionId() {
        return sessionId;
    }

    public int getLocalPort() {
        return localPort;
    }

    /**
     * Null binds the port on all local addresses.
     */
    @Nullable
    public String getLocalAddress() {
        return localAddress;
    }

    /**
     * Null accepts a connection from any remote address.
     */
    @Nullable
    public String getRemoteAddress() {
        return remoteAddress;
    }

    public String getTargetCompId() {
        return targetCompId;
    }
}
