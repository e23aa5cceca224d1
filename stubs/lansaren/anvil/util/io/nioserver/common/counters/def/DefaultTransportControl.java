// Stand-in for the outside anvil utility library (not part of efix): only the members efix calls.
package lansaren.anvil.util.io.nioserver.common.counters.def;

import lansaren.anvil.util.clock.NanoClock;
import lansaren.anvil.util.counter.Counter;
import lansaren.anvil.util.counter.CounterFactory;
import lansaren.anvil.util.io.nioserver.common.counters.ActivityCounter;
import lansaren.anvil.util.io.nioserver.common.counters.TransportControl;
import lansaren.anvil.util.io.nioserver.common.counters.TransportCounterNaming;
import lansaren.anvil.util.io.nioserver.common.counters.noop.NoOpActivityCounter;

import javax.annotation.Nullable;

public class DefaultTransportControl implements TransportControl {
    private final Counter bytesReceived;
    private final Counter bytesSent;
    private final Counter messagesReceived;
    private final Counter messagesSent;
    private final Counter outboundBackPressureDisconnects;
    private final Counter inboundBackPressureDisconnects;
    private final Counter connectionsAccepted;
    private final Counter connectionsRejected;
    private final Counter connectionsActive;
    private final Counter delayedDisconnectsTotal;
    private final Counter inboundThrottle;
    private final ActivityCounter activityCounter;

    /**
     * With readBlockingMeasurement and a clock, counter "ActiveTime" adds the nanoseconds of each cycle
     * that did work; otherwise no time is measured.
     */
    public DefaultTransportControl(TransportCounterNaming naming, CounterFactory counterFactory,
                                   boolean readBlockingMeasurement, @Nullable NanoClock clock) {
        bytesReceived = counterFactory.newCounter(naming.createTransportCounter("BytesReceived"));
        bytesSent = counterFactory.newCounter(naming.createTransportCounter("BytesSent"));
        messagesReceived = counterFactory.newCounter(naming.createTransportCounter("MessagesReceived"));
        messagesSent = counterFactory.newCounter(naming.createTransportCounter("MessagesSent"));
        outboundBackPressureDisconnects = counterFactory.newCounter(naming.createTransportCounter("OutboundBackPressureDisconnects"));
        inboundBackPressureDisconnects = counterFactory.newCounter(naming.createTransportCounter("InboundBackPressureDisconnects"));
        connectionsAccepted = counterFactory.newCounter(naming.createTransportCounter("ConnectionsAccepted"));
        connectionsRejected = counterFactory.newCounter(naming.createTransportCounter("ConnectionsRejected"));
        connectionsActive = counterFactory.newCounter(naming.createTransportCounter("ConnectionsActive"));
        delayedDisconnectsTotal = counterFactory.newCounter(naming.createTransportCounter("DelayedDisconnectsTotal"));
        inboundThrottle = counterFactory.newCounter(naming.createTransportCounter("InboundThrottle"));

        if (readBlockingMeasurement && clock != null) {
            Counter activeTime = counterFactory.newCounter(naming.createTransportCounter("ActiveTime"));
            activityCounter = new ActivityCounter() {
                private long start;

                @Override
                public void beforeWork() {
                    start = clock.nanoTime();
                }

                @Override
                public void afterWork(int work) {
                    if (work > 0) {
                        activeTime.addOrdered(clock.nanoTime() - start);
                    }
                }
            };
        } else {
            activityCounter = NoOpActivityCounter.INSTANCE;
        }
    }

    @Override
    public Counter bytesReceived() {
        return bytesReceived;
    }

    @Override
    public Counter bytesSent() {
        return bytesSent;
    }

    @Override
    public Counter messagesReceived() {
        return messagesReceived;
    }

    @Override
    public Counter messagesSent() {
        return messagesSent;
    }

    @Override
    public Counter outboundBackPressureDisconnects() {
        return outboundBackPressureDisconnects;
    }

    @Override
    public Counter inboundBackPressureDisconnects() {
        return inboundBackPressureDisconnects;
    }

    @Override
    public Counter connectionsAccepted() {
        return connectionsAccepted;
    }

    @Override
    public Counter connectionsRejected() {
        return connectionsRejected;
    }

    @Override
    public Counter connectionsActive() {
        return connectionsActive;
    }

    @Override
    public Counter delayedDisconnectsTotal() {
        return delayedDisconnectsTotal;
    }

    @Override
    public Counter inboundThrottle() {
        return inboundThrottle;
    }

    @Override
    public ActivityCounter activityCounter() {
        return activityCounter;
    }
}
