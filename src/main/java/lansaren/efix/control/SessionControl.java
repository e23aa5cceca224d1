/*
 * Receives per-session statistics and state. The add methods take an increment to a running total,
 * while the update methods replace a current value. SnapshotConsumer receives a full set of such
 * values at once, together with gateway and session identifiers.
 */
package lansaren.efix.control;

import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.annotation.Timestamp;

public interface SessionControl {

    /**
     * diff is an increment, not a total; FixReceiverEndpoint passes the byte count of one socket
     * read.
     */
    void addBytesReceived(long diff);

    void addBytesSent(long diff);

    void addMessagesReceived(long diff);

    void addMessagesSent(long diff);

    void updateTargetSequence(long targetSequence);

    void updateSenderSequence(long senderSequence);

    void updateEnabled(boolean enabled);

    /**
     * Addresses and ports are plain ints; FixGatewayTransportMessageSender copies the same four
     * values from the channel into its connection events.
     */
    void updateConnected(@Timestamp long connectTimeInMs, int localIp, int localPort, int remoteIp, int remotePort);

    void updateDisconnected(@Timestamp long disconnectTimeInMs);

    interface SnapshotConsumer {

        void onSnapshot(@Alphanumeric long gatewayId, long gatewayTag, @Alphanumeric long sessionId,
                        CharSequence senderId, CharSequence targetId, boolean enabled, boolean connected,
                        long senderSeqNum, long targetSeqNum,
                        @Timestamp long connectTime, @Timestamp long disconnectTime,
                        int localIp, int localPort, int remoteIp, int remotePort,
                        long bytesSent, long bytesReceived, long messagesSent, long messagesReceived);

    }

}
