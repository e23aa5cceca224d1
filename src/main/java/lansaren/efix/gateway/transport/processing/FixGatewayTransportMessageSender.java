/*
 * Builds connected and disconnected events in one reused MutableConnectionEvent and writes each
 * into the receive queue by claim, encode, commit. The connected path copies the channel's
 * addresses and ports, and the disconnected path zeroes them.
 * canSendNewConnectionNotificationMessage lets a caller check for room before sending.
 */
package lansaren.efix.gateway.transport.processing;

import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.concurrent.buffer.RingBuffer;
import lansaren.anvil.util.io.NioSocketChannel;
import lansaren.efix.gateway.message.ConnectionEventEncoder;
import lansaren.efix.gateway.message.MutableConnectionEvent;
import lansaren.efix.gateway.util.QueueTools;

/**
 * Writes connection events (type 2) into the receive queue; transport thread only.
 */
public class FixGatewayTransportMessageSender {
    /**
     * Values written to the event's connectionStatus field.
     */
    private static final byte CONNECTED = 0;
    private static final byte DISCONNECTED = 1;

    private final RingBuffer receiveQueue;
    /**
     * Reused for every event. Both public send paths set all four address fields and send() sets
     * the rest, so nothing from a previous event survives into the next.
     */
    private final MutableConnectionEvent event = new MutableConnectionEvent();

    public FixGatewayTransportMessageSender(RingBuffer receiveQueue) {
        this.receiveQueue = receiveQueue;
    }

    public boolean canSendNewConnectionNotificationMessage() {
        // Asks QueueTools about ROOT_BLOCK_SIZE bytes of free space; this check is separate from
        // the claim that send() makes later.
        return QueueTools.hasFreeSpace(receiveQueue, ConnectionEventEncoder.ROOT_BLOCK_SIZE);
    }

    public boolean sendNewConnectionNotificationMessage(long connectionId, @Alphanumeric long sessionId,
                                                        NioSocketChannel channel) {
        // The addresses are read from the channel at the moment the event is sent.
        event.setLocalIp(channel.getLocalIp());
        event.setLocalPort(channel.getLocalPort());
        event.setRemoteIp(channel.getRemoteIp());
        event.setRemotePort(channel.getRemotePort());
        return send(connectionId, sessionId, CONNECTED);
    }

    /**
     * Addresses and ports are sent as 0.
     */
    public boolean sendDisconnectNotificationMessage(long connectionId, @Alphanumeric long sessionId) {
        event.setLocalIp(0);
        event.setLocalPort(0);
        event.setRemoteIp(0);
        event.setRemotePort(0);
        return send(connectionId, sessionId, DISCONNECTED);
    }

    private boolean send(long connectionId, long sessionId, byte status) {
        event.setConnectionId(connectionId);
        event.setSessionId(sessionId);
        event.setConnectionStatus(status);

        ConnectionEventEncoder encoder = ConnectionEventEncoder.INSTANCE;
        // The record size comes from the encoder for this event. A negative offset means no room:
        // nothing is written, and the caller gets false.
        int recordOffset = receiveQueue.claim(encoder.getMessageType(), encoder.size(event));
        if (recordOffset < 0) {
            return false;
        }
        // the body follows the 8-byte record header
        encoder.encode(event, receiveQueue.buffer(), recordOffset + 8);
        // The record is committed only after the encoder has written the whole body.
        receiveQueue.commit(recordOffset);
        return true;
    }
}
