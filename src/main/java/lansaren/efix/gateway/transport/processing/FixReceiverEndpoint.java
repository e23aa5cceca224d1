package lansaren.efix.gateway.transport.processing;

import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.buffer.AtomicBuffer;
import lansaren.anvil.util.codec.MonoEncoder;
import lansaren.anvil.util.concurrent.buffer.RingBuffer;
import lansaren.anvil.util.counter.Counter;
import lansaren.anvil.util.io.NioSocketChannel;
import lansaren.anvil.util.io.nioserver.common.ConnectionControl;
import lansaren.anvil.util.io.nioserver.common.DisconnectReason;
import lansaren.efix.control.NoOpSessionControl;
import lansaren.efix.control.SessionControl;
import lansaren.efix.gateway.message.DataMessage;
import lansaren.efix.gateway.message.GatewayQueueHeaders;
import lansaren.efix.gateway.monitor.GatewayControl;

import java.io.IOException;
import java.nio.ByteBuffer;

import javax.annotation.Nullable;

/**
 * Reads one connection's socket and writes each complete FIX message to the receive queue as one
 * type-3 record: connection id, session id, then the message bytes. Bytes of an incomplete message,
 * or of messages the queue has no room for yet, stay in the buffer for the next poll. Pooled.
 */
public class FixReceiverEndpoint {
    private static final int IDS_LENGTH = GatewayQueueHeaders.CONNECTION_ID_FIELD_SIZE + GatewayQueueHeaders.SESSION_ID_FIELD_SIZE;
    /** "10=ccc" and its SOH. */
    private static final int TRAILER_LENGTH = 7;
    private static final byte SOH = 1;
    private static final int INCOMPLETE = 0;
    private static final int MALFORMED = -1;
    private static final int TOO_LARGE = -2;

    private final ByteBuffer buffer;
    private final Counter bytesReceived;
    private final Counter messagesReceived;

    private NioSocketChannel channel;
    private long connectionId = Long.MIN_VALUE;
    @Alphanumeric
    private long sessionId = Long.MIN_VALUE;
    private ConnectionControl connectionControl;
    private SessionControl sessionControl;

    public FixReceiverEndpoint(int receiverBufferSize, GatewayControl gatewayControl) {
        this.buffer = ByteBuffer.allocateDirect(receiverBufferSize);
        this.bytesReceived = gatewayControl.bytesReceived();
        this.messagesReceived = gatewayControl.messagesReceived();
    }

    public FixReceiverEndpoint setupForConnection(NioSocketChannel channel, long connectionId, @Alphanumeric long sessionId,
                                                  ConnectionControl connectionControl, @Nullable SessionControl sessionControl) {
        this.channel = channel;
        this.connectionId = connectionId;
        this.sessionId = sessionId;
        this.connectionControl = connectionControl;
        this.sessionControl = sessionControl != null ? sessionControl : NoOpSessionControl.INSTANCE;
        return this;
    }

    long connectionId() {
        return connectionId;
    }

    @Alphanumeric
    public long sessionId() {
        return sessionId;
    }

    /**
     * Closes the socket and forgets the connection.
     */
    public FixReceiverEndpoint cleanup() {
        if (channel != null) {
            channel.close();
        }
        channel = null;
        connectionId = Long.MIN_VALUE;
        sessionId = Long.MIN_VALUE;
        connectionControl = null;
        sessionControl = null;
        buffer.clear();
        return this;
    }

    void close() {
        channel.close();
    }

    /**
     * Also writes the connection's unsent outbound bytes, as this runs every cycle. After a
     * disconnect the endpoint has been cleaned up and must not be touched.
     */
    int poll(RingBuffer queue) {
        int flushed;
        int read;
        try {
            flushed = channel.flush();
            read = channel.read(buffer);
        } catch (IOException e) {
            return disconnect(DisconnectReason.SOCKET_ERROR);
        }

        if (read > 0) {
            bytesReceived.addOrdered(read);
            sessionControl.addBytesReceived(read);
        }

        int start = 0;
        int end = buffer.position();
        int messages = 0;
        int length;
        while ((length = messageLength(start, end)) > 0) {
            int recordOffset = queue.claim(DataMessage.MESSAGE_TYPE, IDS_LENGTH + length);
            if (recordOffset < 0) {
                break; // the bytes stay until the queue has room
            }
            AtomicBuffer queueBuffer = queue.buffer();
            int bodyOffset = recordOffset + 8;
            queueBuffer.putLong(bodyOffset, connectionId, MonoEncoder.BYTE_ORDER);
            queueBuffer.putLong(bodyOffset + GatewayQueueHeaders.CONNECTION_ID_FIELD_SIZE, sessionId, MonoEncoder.BYTE_ORDER);
            queueBuffer.putBytes(bodyOffset + IDS_LENGTH, buffer, start, length);
            queue.commit(recordOffset);
            start += length;
            messages++;
        }

        if (messages > 0) {
            messagesReceived.addOrdered(messages);
            sessionControl.addMessagesReceived(messages);
            buffer.flip().position(start);
            buffer.compact();
        }

        if (length == MALFORMED) {
            return disconnect(DisconnectReason.INVALID_MESSAGE);
        }
        // A full buffer without a whole message: the message can never fit.
        if (length == TOO_LARGE || length == INCOMPLETE && start == 0 && end == buffer.capacity()) {
            return disconnect(DisconnectReason.MESSAGE_TOO_LARGE);
        }
        // Complete messages still waiting for queue room are delivered before the end of stream.
        if (read < 0 && length == INCOMPLETE) {
            return disconnect(DisconnectReason.END_OF_STREAM);
        }
        return (flushed > 0 ? 1 : 0) + (read > 0 ? 1 : 0) + messages;
    }

    private int disconnect(DisconnectReason reason) {
        connectionControl.disconnect(connectionId, reason);
        return 1;
    }

    /**
     * Length of the message at start, from "8=...|9=N|": the end of the 9 field, N bytes of body,
     * then "10=ccc|". For example "8=FIX.4.4|9=5|35=0|10=163|" is 16 + 5 + 7 = 28 bytes.
     */
    private int messageLength(int start, int end) {
        int i = start;
        if (end - i < 2) {
            return INCOMPLETE;
        }
        if (buffer.get(i) != '8' || buffer.get(i + 1) != '=') {
            return MALFORMED;
        }
        i += 2;
        while (i < end && buffer.get(i) != SOH) {
            i++;
        }
        if (end - ++i < 2) {
            return INCOMPLETE;
        }
        if (buffer.get(i) != '9' || buffer.get(i + 1) != '=') {
            return MALFORMED;
        }
        i += 2;
        int bodyStart = i;
        long bodyLength = 0;
        byte b;
        while (i < end && (b = buffer.get(i)) != SOH) {
            if (b < '0' || b > '9' || i - bodyStart > 9) {
                return MALFORMED;
            }
            bodyLength = bodyLength * 10 + b - '0';
            i++;
        }
        if (i == end) {
            return INCOMPLETE;
        }
        if (i == bodyStart) {
            return MALFORMED;
        }
        long length = i + 1 - start + bodyLength + TRAILER_LENGTH;
        if (length > buffer.capacity()) {
            return TOO_LARGE;
        }
        if (start + length > end) {
            return INCOMPLETE;
        }
        int trailer = start + (int) length - TRAILER_LENGTH;
        if (buffer.get(trailer) != '1' || buffer.get(trailer + 1) != '0' || buffer.get(trailer + 2) != '='
                || buffer.get(trailer + TRAILER_LENGTH - 1) != SOH) {
            return MALFORMED;
        }
        return (int) length;
    }
}
