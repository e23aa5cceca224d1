/*
 * Supplies a GatewayControl that records nothing and keeps no state. Every Counter accessor
 * returns the shared NoOpCounter, the activity counter accessor returns NoOpActivityCounter, and
 * session registration or lookup returns NoOpSessionControl. Callers can hold the one INSTANCE and
 * call any method without null checks. SessionContext.conclude installs it when no gatewayControl
 * was configured.
 */
package lansaren.efix.gateway.monitor.noop;

import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.counter.Counter;
import lansaren.anvil.util.counter.NoOpCounter;
import lansaren.anvil.util.io.nioserver.common.counters.ActivityCounter;
import lansaren.anvil.util.io.nioserver.common.counters.noop.NoOpActivityCounter;
import lansaren.efix.control.NoOpSessionControl;
import lansaren.efix.control.SessionControl;
import lansaren.efix.gateway.monitor.GatewayControl;

public class NoOpGatewayControl implements GatewayControl {

    /**
     * Shared instance. The class has no fields of its own, so a single object can serve every
     * caller.
     */
    public static final NoOpGatewayControl INSTANCE = new NoOpGatewayControl();

    @Override
    public long gatewayId() {
        // Identifier and tag both read as zero, since no gateway is being monitored.
        return 0;
    }

    @Override
    public long gatewayTag() {
        return 0;
    }

    @Override
    public Counter bytesReceived() {
        return NoOpCounter.INSTANCE;
    }

    @Override
    public Counter bytesSent() {
        return NoOpCounter.INSTANCE;
    }

    @Override
    public Counter messagesReceived() {
        return NoOpCounter.INSTANCE;
    }

    @Override
    public Counter messagesSent() {
        return NoOpCounter.INSTANCE;
    }

    @Override
    public Counter outboundBackPressureDisconnects() {
        return NoOpCounter.INSTANCE;
    }

    @Override
    public Counter inboundBackPressureDisconnects() {
        return NoOpCounter.INSTANCE;
    }

    @Override
    public Counter connectionsAccepted() {
        return NoOpCounter.INSTANCE;
    }

    @Override
    public Counter connectionsRejected() {
        return NoOpCounter.INSTANCE;
    }

    @Override
    public Counter connectionsActive() {
        return NoOpCounter.INSTANCE;
    }

    @Override
    public Counter delayedDisconnectsTotal() {
        return NoOpCounter.INSTANCE;
    }

    @Override
    public Counter inboundThrottle() {
        return NoOpCounter.INSTANCE;
    }

    @Override
    public ActivityCounter activityCounter() {
        return NoOpActivityCounter.INSTANCE;
    }

    @Override
    public Counter sendQueueBackPressure() {
        return NoOpCounter.INSTANCE;
    }

    @Override
    public Counter sendQueueSize() {
        return NoOpCounter.INSTANCE;
    }

    /**
     * Registration stores nothing. The arguments are ignored and the same no-op session control
     * comes back for any input.
     */
    @Override
    public SessionControl add(@Alphanumeric long sessionId, CharSequence senderId, CharSequence targetId, int localIp, int localPort) {
        return NoOpSessionControl.INSTANCE;
    }

    @Override
    public SessionControl get(long sessionId) {
        // Returns that same no-op object for any id, whether or not add was called with it, so a
        // lookup never yields null.
        return NoOpSessionControl.INSTANCE;
    }

    /**
     * The consumer is never invoked, because there are no sessions to report.
     */
    @Override
    public void snapshot(SessionControl.SnapshotConsumer consumer) {

    }

    @Override
    public boolean snapshot(long sessionId, SessionControl.SnapshotConsumer consumer) {
        // Returns false for every id without calling the consumer.
        return false;
    }

}
