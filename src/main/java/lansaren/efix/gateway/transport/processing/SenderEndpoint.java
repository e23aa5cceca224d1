package lansaren.efix.gateway.transport.processing;

import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.buffer.Buffer;
import lansaren.anvil.util.concurrent.buffer.RingBuffer;
import lansaren.anvil.util.counter.Counter;
import lansaren.anvil.util.io.NioSocketChannel;
import lansaren.anvil.util.io.nioserver.common.ConnectionControl;
import lansaren.anvil.util.io.nioserver.common.DisconnectReason;
import lansaren.efix.control.NoOpSessionControl;
import lansaren.efix.control.SessionControl;
import lansaren.efix.gateway.monitor.GatewayControl;

import java.io.IOException;

import javax.annotation.Nullable;

/**
 * Writes one connection's outbound messages. What the socket does not take stays in the channel's
 * outbound buffer, which the connection's FixReceiverEndpoint flushes every cycle. Pooled.
 */
public class SenderEndpoint {
    private final Counter bytesSent;
    private final Counter messagesSent;
    private final Counter backPressureDisconnects;

    private NioSocketChannel channel;
    private long connectionId = Long.MIN_VALUE;
    private ConnectionControl connectionControl;
    private SessionControl sessionControl;

    /**
     * The send queue is not needed: messages arrive through onFullMessage.
     */
    public SenderEndpoint(RingBuffer sendQueue, GatewayControl gatewayControl) {
        this.bytesSent = gatewayControl.bytesSent();
        this.messagesSent = gatewayControl.messagesSent();
        this.backPressureDisconnects = gatewayControl.outboundBackPressureDisconnects();
    }

    public SenderEndpoint setupForConnection(NioSocketChannel channel, long connectionId, @Alphanumeric long sessionId,
                                             ConnectionControl connectionControl, @Nullable SessionControl sessionControl) {
        this.channel = channel;
        this.connectionId = connectionId;
        this.connectionControl = connectionControl;
        this.sessionControl = sessionControl != null ? sessionControl : NoOpSessionControl.INSTANCE;
        return this;
    }

    long connectionId() {
        return connectionId;
    }

    /**
     * The socket is closed by the FixReceiverEndpoint of the same connection.
     */
    public SenderEndpoint cleanup() {
        channel = null;
        connectionId = Long.MIN_VALUE;
        connectionControl = null;
        sessionControl = null;
        return this;
    }

    /**
     * After a disconnect the endpoint has been cleaned up and must not be touched.
     */
    void send(Buffer data) {
        int length = data.capacity();
        try {
            if (!channel.write(data, 0, length)) {
                backPressureDisconnects.incrementOrdered();
                connectionControl.disconnect(connectionId, DisconnectReason.OUTBOUND_BACK_PRESSURE);
                return;
            }
        } catch (IOException e) {
            connectionControl.disconnect(connectionId, DisconnectReason.SOCKET_ERROR);
            return;
        }
        bytesSent.addOrdered(length);
        messagesSent.incrementOrdered();
        sessionControl.addBytesSent(length);
        sessionControl.addMessagesSent(1);
    }
}
