/*
 * Decodes control records from a ring buffer into reusable request objects and dispatches each to
 * a SessionControlHandler. receive() drains a bounded batch. onMessage checks the type, reads the
 * two ids every body starts with, then reads the session id for the types that carry one.
 */
package lansaren.efix.control;

import lansaren.anvil.util.buffer.Buffer;
import lansaren.anvil.util.codec.MonoEncoder;
import lansaren.anvil.util.concurrent.buffer.MessageHandler;
import lansaren.anvil.util.concurrent.buffer.RingBuffer;
import lansaren.efix.control.message.SessionDisableRequest;
import lansaren.efix.control.message.SessionDisconnectRequest;
import lansaren.efix.control.message.SessionEnableRequest;
import lansaren.efix.control.message.SessionResetRequest;

import java.nio.ByteOrder;

/**
 * Reads the requests a controller writes to the from-control queue. Bodies: connectionId i64 @0,
 * correlationId i64 @8, sessionId i64 @16 (none for reset).
 */
public class SessionControlReceiver {

    /**
     * Caps the records one receive() call handles at 16, so a full queue is drained over several
     * calls.
     */
    private static final int POLL_LIMIT = 16;
    /**
     * Must match the writer's byte order; SessionControlSender uses the same MonoEncoder constant.
     */
    private static final ByteOrder BYTE_ORDER = MonoEncoder.BYTE_ORDER;

    /**
     * One instance per type is refilled for every message, so decoding allocates nothing, and the
     * next message of that type overwrites what the handler last saw.
     */
    private final SessionEnableRequest enableRequest = new SessionEnableRequest();
    private final SessionDisableRequest disableRequest = new SessionDisableRequest();
    private final SessionDisconnectRequest disconnectRequest = new SessionDisconnectRequest();
    private final SessionResetRequest resetRequest = new SessionResetRequest();
    /**
     * The method reference is kept in a field so receive() does not create a new one per call.
     */
    private final MessageHandler onMessage = this::onMessage;
    private final RingBuffer queue;
    private final SessionControlHandler handler;

    public SessionControlReceiver(RingBuffer fromControlQueue, SessionControlHandler handler) {
        this.queue = fromControlQueue;
        this.handler = handler;
    }

    public int receive() {
        return queue.read(onMessage, POLL_LIMIT);
    }

    private void onMessage(int messageType, Buffer buffer, int offset, int length) {
        // Any type outside 1 to 4 throws out of queue.read before a field is read; type 5, the
        // response type SessionControlSender writes, would land here.
        if (messageType < 1 || messageType > 4) {
            throw new IllegalArgumentException("Unsupported message type: " + messageType);
        }

        // offset is the start of the body; the connection and correlation ids are common to all
        // four types, so they are read once before the switch.
        long connectionId = buffer.getLong(offset, BYTE_ORDER);
        long correlationId = buffer.getLong(offset + 8, BYTE_ORDER);
        switch (messageType) {
            case 1: // enable
                enableRequest.setConnectionId(connectionId);
                enableRequest.setCorrelationId(correlationId);
                enableRequest.setSessionId(buffer.getLong(offset + 16, BYTE_ORDER));
                handler.onSessionEnableRequest(enableRequest);
                break;
            case 2: // disable
                disableRequest.setConnectionId(connectionId);
                disableRequest.setCorrelationId(correlationId);
                disableRequest.setSessionId(buffer.getLong(offset + 16, BYTE_ORDER));
                handler.onSessionDisableRequest(disableRequest);
                break;
            case 3: // disconnect
                disconnectRequest.setConnectionId(connectionId);
                disconnectRequest.setCorrelationId(correlationId);
                disconnectRequest.setSessionId(buffer.getLong(offset + 16, BYTE_ORDER));
                handler.onSessionDisconnectRequest(disconnectRequest);
                break;
            // A reset body holds only the two ids (16 bytes), so no session id is read at offset
            // 16.
            case 4: // reset
                resetRequest.setConnectionId(connectionId);
                resetRequest.setCorrelationId(correlationId);
                handler.onSessionResetRequest(resetRequest);
                break;
        }
    }

}
