package lansaren.efix.gateway.monitor;

import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.counter.Counter;
import lansaren.anvil.util.io.nioserver.common.counters.TransportControl;
import lansaren.efix.control.SessionControl;

/**
 * Monitoring view of one gateway: its identity, send-queue counters and the controls of the
 * sessions it runs.
 */
public interface GatewayControl extends TransportControl {
    @Alphanumeric
    long gatewayId(); // gateway ID

    long gatewayTag(); // gateway Tag

    Counter sendQueueBackPressure();

    Counter sendQueueSize();

    /**
     * Adds new session.
     */
    SessionControl add(@Alphanumeric long sessionId, CharSequence senderCompId, CharSequence targetCompId,
                       int localIp, int localPort);

    /**
     * Returns session associated with the given session id (if any).
     */
    SessionControl get(@Alphanumeric long sessionId);

    /**
     * Creates snapshot of all sessions.
     */
    void snapshot(SessionControl.SnapshotConsumer consumer);

    /**
     * Creates snapshot of session with the given session id (if any).
     */
    boolean snapshot(@Alphanumeric long sessionId, SessionControl.SnapshotConsumer consumer);
}
