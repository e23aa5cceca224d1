/*
 * Drains records from the inbound ring buffer and turns each one into a callback on a Handler.
 * receive asks the queue for up to messagesLimit records, and onMessage is called for each one.
 * Connection events are decoded and passed on. Data records are split into their two ids and a
 * payload view, all held in one reused DataMessage.
 */
package lansaren.efix.gateway.session;

import lansaren.anvil.util.buffer.Buffer;
import lansaren.anvil.util.buffer.UnsafeBuffer;
import lansaren.anvil.util.concurrent.buffer.MessageHandler;
import lansaren.anvil.util.concurrent.buffer.RingBuffer;
import lansaren.efix.gateway.message.ConnectionEvent;
import lansaren.efix.gateway.message.ConnectionEventDecoder;
import lansaren.efix.gateway.message.DataMessage;
import lansaren.efix.gateway.message.GatewayQueueHeaders;
import lansaren.efix.gateway.message.MutableConnectionEvent;
import lansaren.efix.gateway.message.MutableDataMessage;

public class TransportReceiver {

    private final RingBuffer queue;
    private final Handler handler;

    private final UnsafeBuffer data = new UnsafeBuffer();
    private final MutableDataMessage dataMessage = new MutableDataMessage();
    private final ConnectionEventDecoder connectionEventDecoder = new ConnectionEventDecoder();
    /**
     * Kept in a field so each receive passes the same method reference instead of creating a new
     * one per call.
     */
    private final MessageHandler onMessage = this::onMessage;


    public TransportReceiver(RingBuffer queue, Handler handler) {
        this.queue = queue;
        this.handler = handler;

        // Bound once here; after this, onMessage only rewraps data and sets the ids.
        dataMessage.setData(data);
    }

    public int receive(int messagesLimit)
    {
        return queue.read(onMessage, messagesLimit);
    }

    private void onMessage(int messageType, Buffer buffer, int offset, int length) {
        switch (messageType) {
            case ConnectionEvent.MESSAGE_TYPE -> {
                MutableConnectionEvent connectionEvent = connectionEventDecoder.decode(buffer, offset);
                handler.onConnectionEvent(connectionEvent);
            }

            // data message: connection id, session id, then payload
            case DataMessage.MESSAGE_TYPE -> {
                long connectionId = buffer.getLong(offset);
                long sessionId = buffer.getLong(offset + GatewayQueueHeaders.CONNECTION_ID_FIELD_SIZE);

                final int dataOffset = offset + GatewayQueueHeaders.CONNECTION_ID_FIELD_SIZE + GatewayQueueHeaders.SESSION_ID_FIELD_SIZE;
                // Payload length is the record length minus both id fields; for example, a 50-byte
                // record with two 8-byte ids leaves 34 bytes.
                final int dataLength = offset + length - dataOffset;
                data.wrap(buffer, dataOffset, dataLength);

                dataMessage.setConnectionId(connectionId);
                dataMessage.setSessionId(sessionId);

                // The handler gets the same object every time, and data is rewrapped for the next
                // record, so anything kept past this callback must be copied.
                handler.onDataMessage(dataMessage);
            }

            // An unknown type throws out of the queue read, and so out of receive.
            default -> throw new IllegalArgumentException("Unsupported message type: " + messageType);
        }
    }

    public interface Handler {
        void onConnectionEvent(ConnectionEvent connectionEvent);
        void onDataMessage(DataMessage dataMessage);
    }
}
