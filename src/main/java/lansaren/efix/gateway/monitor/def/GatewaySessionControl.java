/*
 * Keeps one session's counters and connection state as 8-byte slots in a 512-byte buffer, each
 * reached through a long pointer at a fixed offset. Traffic totals, sequence numbers and the
 * enabled flag are updated with ordered writes. Connect and disconnect changes are bracketed by a
 * begin/end version pair around the connection fields. snapshot reads the connection fields under
 * that pair, retrying until it gets a consistent set, then reads the other counters once. It
 * passes everything, with the ids given at construction, to the consumer in a single call.
 */
package lansaren.efix.gateway.monitor.def;

import lansaren.anvil.util.UnsafeAccess;
import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.buffer.AtomicBuffer;
import lansaren.anvil.util.buffer.UnsafeBuffer;
import lansaren.anvil.util.counter.Counter;
import lansaren.anvil.util.pointer.UnsafeLongPointer;
import lansaren.efix.control.SessionControl;

public class GatewaySessionControl implements SessionControl {
    /**
     * These are the byte offsets of the long slots. Each slot is 8 bytes, and the highest one ends
     * at 376 + 8 = 384, inside SIZE.
     */
    private static final int BYTES_RECEIVED_OFFSET = 128;
    private static final int BYTES_SENT_OFFSET = 136;
    private static final int MESSAGES_RECEIVED_OFFSET = 144;
    private static final int MESSAGES_SENT_OFFSET = 152;
    private static final int TARGET_SEQUENCE_OFFSET = 288;
    private static final int SENDER_SEQUENCE_OFFSET = 296;
    private static final int ENABLED_OFFSET = 304;
    /**
     * The begin/end pair brackets every connection change: begin is raised before the connection
     * fields are written, and end is set to match afterwards. A reader that sees them equal
     * therefore knows no change was partly applied.
     */
    private static final int CONNECTION_UPDATE_BEGIN_OFFSET = 312;
    private static final int CONNECTION_UPDATE_END_OFFSET = 320;
    private static final int CONNECTION_CONNECTED_OFFSET = 328;
    private static final int CONNECTION_CONNECT_TIME_OFFSET = 336;
    private static final int CONNECTION_DISCONNECT_TIME_OFFSET = 344;
    private static final int CONNECTION_LOCAL_IP_OFFSET = 352;
    private static final int CONNECTION_LOCAL_PORT_OFFSET = 360;
    private static final int CONNECTION_REMOTE_IP_OFFSET = 368;
    private static final int CONNECTION_REMOTE_PORT_OFFSET = 376;
    private static final int SIZE = 512;

    /**
     * This is the backing storage shared by all the pointer fields below, with the layout fixed by
     * the offset constants.
     */
    private final AtomicBuffer data;

    private final Counter bytesReceived;
    private final Counter bytesSent;
    private final Counter messagesReceived;
    private final Counter messagesSent;
    private final Counter targetSequence;
    private final Counter senderSequence;
    private final Counter enabled;
    private final Counter connectionUpdateBegin;
    private final Counter connectionUpdateEnd;
    private final Counter connectionConnected;
    private final Counter connectionConnectTime;
    private final Counter connectionDisconnectTime;
    private final Counter connectionLocalIp;
    private final Counter connectionLocalPort;
    private final Counter connectionRemoteIp;
    private final Counter connectionRemotePort;

    @Alphanumeric
    private final long gatewayId;
    private final long gatewayTag;
    @Alphanumeric
    private final long sessionId;
    private final CharSequence senderId;
    private final CharSequence targetId;

    public GatewaySessionControl(@Alphanumeric long gatewayId, long gatewayTag, @Alphanumeric long sessionId,
                                 CharSequence senderId, CharSequence targetId, int localIp, int localPort) {
        data = UnsafeBuffer.allocateDirect(SIZE);

        bytesReceived = new UnsafeLongPointer(data, BYTES_RECEIVED_OFFSET);
        bytesSent = new UnsafeLongPointer(data, BYTES_SENT_OFFSET);
        messagesReceived = new UnsafeLongPointer(data, MESSAGES_RECEIVED_OFFSET);
        messagesSent = new UnsafeLongPointer(data, MESSAGES_SENT_OFFSET);
        targetSequence = new UnsafeLongPointer(data, TARGET_SEQUENCE_OFFSET);
        senderSequence = new UnsafeLongPointer(data, SENDER_SEQUENCE_OFFSET);
        enabled = new UnsafeLongPointer(data, ENABLED_OFFSET);
        connectionUpdateBegin = new UnsafeLongPointer(data, CONNECTION_UPDATE_BEGIN_OFFSET);
        connectionUpdateEnd = new UnsafeLongPointer(data, CONNECTION_UPDATE_END_OFFSET);
        connectionConnected = new UnsafeLongPointer(data, CONNECTION_CONNECTED_OFFSET);
        connectionConnectTime = new UnsafeLongPointer(data, CONNECTION_CONNECT_TIME_OFFSET);
        connectionDisconnectTime = new UnsafeLongPointer(data, CONNECTION_DISCONNECT_TIME_OFFSET);
        connectionLocalIp = new UnsafeLongPointer(data, CONNECTION_LOCAL_IP_OFFSET);
        connectionLocalPort = new UnsafeLongPointer(data, CONNECTION_LOCAL_PORT_OFFSET);
        connectionRemoteIp = new UnsafeLongPointer(data, CONNECTION_REMOTE_IP_OFFSET);
        connectionRemotePort = new UnsafeLongPointer(data, CONNECTION_REMOTE_PORT_OFFSET);

        this.gatewayId = gatewayId;
        this.gatewayTag = gatewayTag;
        this.sessionId = sessionId;
        this.senderId = senderId;
        this.targetId = targetId;

        // The local address is known at creation, so a snapshot taken before any connect still
        // reports it, while the remote address reads as 0.
        connectionLocalIp.setWeak(localIp);
        connectionLocalPort.setWeak(localPort);

        // Sequences start at 1 and the session starts enabled. Connect and disconnect times hold
        // Long.MIN_VALUE until the first updateConnected or updateDisconnected.
        targetSequence.setWeak(1);
        senderSequence.setWeak(1);
        enabled.setWeak(1);
        connectionConnectTime.setWeak(Long.MIN_VALUE);
        connectionDisconnectTime.setWeak(Long.MIN_VALUE);

        // The fence orders the weak initial writes before any later store, such as the volatile
        // array write that publishes this session in DefaultGatewayControl.add.
        UnsafeAccess.UNSAFE.storeFence();
    }

    @Alphanumeric
    public long componentId() {
        return gatewayId;
    }

    public long componentTag() {
        return gatewayTag;
    }

    @Alphanumeric
    public long sessionId() {
        return sessionId;
    }

    public void addSocketBackpressure(long backpressure) {
        // Not counted for sessions
    }

    @Override
    public void addBytesReceived(long diff) {
        bytesReceived.addOrdered(diff);
    }

    @Override
    public void addBytesSent(long diff) {
        bytesSent.addOrdered(diff);
    }

    @Override
    public void addMessagesReceived(long diff) {
        messagesReceived.addOrdered(diff);
    }

    @Override
    public void addMessagesSent(long diff) {
        messagesSent.addOrdered(diff);
    }

    @Override
    public void updateTargetSequence(long targetSequence) {
        this.targetSequence.setOrdered(targetSequence);
    }

    @Override
    public void updateSenderSequence(long senderSequence) {
        this.senderSequence.setOrdered(senderSequence);
    }

    @Override
    public void updateEnabled(boolean enabled) {
        // The flag is stored as 1 or 0, and snapshot treats any positive value as enabled.
        this.enabled.setOrdered(enabled ? 1 : 0);
    }

    @Override
    public void updateConnected(long connectTimeInMs, int localIp, int localPort, int remoteIp, int remotePort) {
        // Raising begin first keeps end different from begin for the whole update. For example,
        // with both at 4, begin becomes 5 and nextUpdate is 5, which end receives once the fields
        // are written. The store fence keeps the begin write ahead of the field writes.
        long nextUpdate = connectionUpdateBegin.incrementOrdered() + 1;
        UnsafeAccess.UNSAFE.storeFence();

        connectionConnected.setOrdered(1);

        // Weak writes suffice here because the ordered write to end that follows them comes before
        // any reader can see end match begin.
        connectionLocalIp.setWeak(localIp);
        connectionLocalPort.setWeak(localPort);
        connectionRemoteIp.setWeak(remoteIp);
        connectionRemotePort.setWeak(remotePort);
        connectionConnectTime.setWeak(connectTimeInMs);

        connectionUpdateEnd.setOrdered(nextUpdate);
    }

    @Override
    public void updateDisconnected(long disconnectTimeInMs) {
        // This follows the same begin/end protocol as updateConnected. Only the connected flag and
        // disconnect time change, so the connect time and addresses of the last connection stay
        // visible.
        long nextUpdate = connectionUpdateBegin.incrementOrdered() + 1;
        UnsafeAccess.UNSAFE.storeFence();

        connectionConnected.setOrdered(0);
        connectionDisconnectTime.setWeak(disconnectTimeInMs);

        connectionUpdateEnd.setOrdered(nextUpdate);
    }


    public void snapshot(SnapshotConsumer consumer) {
        long updateEnd, connected, connectTime, disconnectTime, localIp, localPort, remoteIp, remotePort, updateBegin;
        // retry until no connection update happened during the read
        do {
            // End is read first and begin last. If a writer raised begin at any point before the
            // final read, begin exceeds the end value read and the loop retries; for example, end
            // 4 with begin 5 means an update was in progress.
            updateEnd = connectionUpdateEnd.getVolatile();

            connected = connectionConnected.getWeak();
            connectTime = connectionConnectTime.getWeak();
            disconnectTime = connectionDisconnectTime.getWeak();
            localIp = connectionLocalIp.getWeak();
            localPort = connectionLocalPort.getWeak();
            remoteIp = connectionRemoteIp.getWeak();
            remotePort = connectionRemotePort.getVolatile();

            // The fence keeps the field reads before the check of begin.
            UnsafeAccess.UNSAFE.loadFence();
            updateBegin = connectionUpdateBegin.getVolatile();
        } while (updateEnd != updateBegin);

        // These counters sit outside the begin/end pair, so they are read once without retry and
        // may reflect a slightly different moment than the connection fields.
        boolean isEnabled = enabled.getVolatile() > 0;
        boolean isConnected = connected > 0;

        long senderSeqNum = senderSequence.getVolatile();
        long targetSeqNum = targetSequence.getVolatile();

        long sentBytes = bytesSent.getVolatile();
        long receivedBytes = bytesReceived.getVolatile();

        long sentMessages = messagesSent.getVolatile();
        long receivedMessages = messagesReceived.getVolatile();

        // The slots hold longs, and addresses and ports were stored from ints, so the casts give
        // back the values that were written.
        consumer.onSnapshot(gatewayId, gatewayTag, sessionId, senderId, targetId,
                            isEnabled, isConnected, senderSeqNum, targetSeqNum, connectTime, disconnectTime,
                            (int) localIp, (int) localPort, (int) remoteIp, (int) remotePort,
                            sentBytes, receivedBytes, sentMessages, receivedMessages);
    }
}
