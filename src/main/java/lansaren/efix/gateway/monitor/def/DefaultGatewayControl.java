/*
 * Holds a gateway's identity and two send-queue counters on top of the transport counters, and
 * keeps a registry of per-session controls. add builds a GatewaySessionControl, copies the
 * volatile array one slot longer and swaps in the copy. get and both snapshot methods iterate
 * whichever complete array they read, without locking. When session monitoring is off, add and get
 * return the no-op control and the array stays empty.
 */
package lansaren.efix.gateway.monitor.def;

import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.clock.NanoClock;
import lansaren.anvil.util.counter.Counter;
import lansaren.anvil.util.counter.CounterFactory;
import lansaren.anvil.util.io.nioserver.common.counters.def.DefaultTransportControl;
import lansaren.efix.control.NoOpSessionControl;
import lansaren.efix.control.SessionControl;
import lansaren.efix.gateway.monitor.GatewayControl;
import lansaren.efix.gateway.monitor.GatewayCounterNaming;

import java.util.Arrays;

import javax.annotation.Nullable;

public class DefaultGatewayControl extends DefaultTransportControl implements GatewayControl {
    @Alphanumeric
    private final long gatewayId;
    private final long gatewayTag;

    private final Counter sendQueueBackPressure;
    private final Counter sendQueueSize;

    private final boolean monitorSessions;

    /**
     * The registry is never changed in place, only replaced, so a reader holding an older
     * reference sees a fixed set of sessions. It starts as an empty array, so lookups and
     * snapshots need no null check.
     */
    private volatile GatewaySessionControl[] sessions = new GatewaySessionControl[0];

    public DefaultGatewayControl(@Alphanumeric long gatewayId, long gatewayTag, GatewayCounterNaming naming,
                                 CounterFactory counterFactory, boolean monitorSessions,
                                 boolean readBlockingMeasurement, @Nullable NanoClock clock) {
        super(naming, counterFactory, readBlockingMeasurement, clock);

        this.gatewayId = gatewayId;
        this.gatewayTag = gatewayTag;

        // The back-pressure counter is named through the session naming, which
        // DefaultGatewayCounterNaming turns into "Sess.SendQueueBackPressure", while the size
        // counter goes through the transport naming.
        this.sendQueueBackPressure = counterFactory.newCounter(naming.createSessionCounter("SendQueueBackPressure"));
        this.sendQueueSize = counterFactory.newCounter(naming.createTransportCounter("SendQueueSize"));

        this.monitorSessions = monitorSessions;
    }

    @Override
    @Alphanumeric
    public long gatewayId() {
        return gatewayId;
    }

    @Override
    public long gatewayTag() {
        return gatewayTag;
    }

    @Override
    public Counter sendQueueBackPressure() {
        return sendQueueBackPressure;
    }

    @Override
    public Counter sendQueueSize() {
        return sendQueueSize;
    }

    @Override
    public SessionControl add(@Alphanumeric long sessionId, CharSequence senderCompId, CharSequence targetCompId,
                                     int localIp, int localPort) {

        // With monitoring off nothing is stored, so each later get returns the no-op control and
        // both snapshot methods visit no sessions.
        if (!monitorSessions)
            return NoOpSessionControl.INSTANCE;

        GatewaySessionControl session = new GatewaySessionControl(gatewayId, gatewayTag, sessionId,
                                                                  senderCompId, targetCompId, localIp, localPort);

        // The volatile field is read once so the length and the copy come from the same array. For
        // example, with 2 sessions, index is 2, the copy has 3 slots and the new session lands in
        // slot 2.
        GatewaySessionControl[] sessions = this.sessions;

        int index = sessions.length;
        GatewaySessionControl[] newSessions = Arrays.copyOf(sessions, index + 1);
        newSessions[index] = session;
        // Writing the volatile field publishes the fully built array and its new session to
        // readers.
        this.sessions = newSessions; // volatile
        return session;
    }

    @Override
    public SessionControl get(@Alphanumeric long sessionId) {
        if (!monitorSessions)
            return NoOpSessionControl.INSTANCE;

        // The scan runs in insertion order, so if an id was added twice, the first matching
        // session wins.
        for (GatewaySessionControl session : sessions) {
            if (sessionId == session.sessionId()) {
                return session;
            }
        }

        // While monitoring is on, an unknown id yields null rather than the no-op control.
        return null;
    }

    @Override
    public void snapshot(SessionControl.SnapshotConsumer consumer) {
        for (GatewaySessionControl session : sessions) {
            session.snapshot(consumer);
        }
    }

    @Override
    public boolean snapshot(@Alphanumeric long sessionId, SessionControl.SnapshotConsumer consumer) {
        // The loop stops at the first match, so only one session is reported even for a duplicated
        // id. False tells the caller that no session matched.
        for (GatewaySessionControl session : sessions) {
            if (sessionId == session.sessionId()) {
                session.snapshot(consumer);
                return true;
            }
        }
        return false;
    }
}
