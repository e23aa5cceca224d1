/*
 * Writes ok and error responses as ring-buffer records: claim space for the whole body, write
 * every field, then commit. Text is written one byte per character.
 */
package lansaren.efix.control;

import lansaren.anvil.util.buffer.AtomicBuffer;
import lansaren.anvil.util.codec.MonoEncoder;
import lansaren.anvil.util.concurrent.buffer.RingBuffer;

import java.nio.ByteOrder;

/**
 * Writes type 5 responses to the to-control queue: connectionId i64 @0, correlationId i64 @8,
 * status i8 @16 (0 ok, 1 error), text length i16 @17, ASCII text @19.
 */
public class SessionControlSender {

    /**
     * Kept apart from the request types 1 to 4 that SessionControlReceiver accepts.
     */
    private static final int RESPONSE_TYPE = 5;
    private static final int TEXT_OFFSET = 19;
    private static final ByteOrder BYTE_ORDER = MonoEncoder.BYTE_ORDER;

    private final RingBuffer queue;

    public SessionControlSender(RingBuffer toControlQueue) {
        this.queue = toControlQueue;
    }

    /**
     * Returns false when the queue has no room; nothing is sent then.
     */
    public boolean sendOkControlResponse(long connectionId, long correlationId) {
        // Empty text gives a 19-byte body with a text length of 0.
        return send(connectionId, correlationId, (byte) 0, "");
    }

    public boolean sendErrorControlResponse(long connectionId, long correlationId, CharSequence text) {
        return send(connectionId, correlationId, (byte) 1, text);
    }

    private boolean send(long connectionId, long correlationId, byte status, CharSequence text) {
        // The body is 19 bytes plus one per character; for example, "bad id" (6 chars) claims 25
        // bytes. Each char is cast to a byte, keeping only its low 8 bits.
        int textLength = text.length();
        int recordOffset = queue.claim(RESPONSE_TYPE, TEXT_OFFSET + textLength);
        if (recordOffset < 0) {
            return false;
        }

        AtomicBuffer buffer = queue.buffer();
        // The body begins 8 bytes past the offset claim returned, after the record header, as in
        // FixGatewayTransportMessageSender.
        int offset = recordOffset + 8;
        buffer.putLong(offset, connectionId, BYTE_ORDER);
        buffer.putLong(offset + 8, correlationId, BYTE_ORDER);
        buffer.putByte(offset + 16, status);
        buffer.putShort(offset + 17, (short) textLength, BYTE_ORDER);
        for (int i = 0; i < textLength; i++) {
            buffer.putByte(offset + TEXT_OFFSET + i, (byte) text.charAt(i));
        }
        // Commit comes only after every field is written.
        queue.commit(recordOffset);
        return true;
    }

}
