// Stand-in for the outside anvil utility library (not part of efix): only the members efix calls.
package lansaren.anvil.util.io.nioserver.common.counters;

import lansaren.anvil.util.counter.Counter;

public interface TransportControl {
    Counter bytesReceived();

    Counter bytesSent();

    Counter messagesReceived();

    Counter messagesSent();

    Counter outboundBackPressureDisconnects();

    Counter inboundBackPressureDisconnects();

    Counter connectionsAccepted();

    Counter connectionsRejected();

    Counter connectionsActive();

    Counter delayedDisconnectsTotal();

    Counter inboundThrottle();

    ActivityCounter activityCounter();
}
