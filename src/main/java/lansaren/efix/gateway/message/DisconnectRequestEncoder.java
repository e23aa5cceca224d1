/*
 * Writes a disconnect request as a fixed 16-byte block: the connection id as a long at byte 0,
 * then the session id as a long at byte 8, both in the inherited BYTE_ORDER. Callers use the
 * single shared instance. Both encode overloads write the same bytes and return the offset just
 * past the block.
 */
package lansaren.efix.gateway.message;

import lansaren.anvil.util.buffer.MutableBuffer;
import lansaren.anvil.util.codec.MonoEncoder;

public final class DisconnectRequestEncoder extends MonoEncoder<DisconnectRequest> {

    /**
     * The only instance, since the constructor is private; the encoder holds no per-call state,
     * only static constants.
     */
    public static final DisconnectRequestEncoder INSTANCE = new DisconnectRequestEncoder();
    public static final int ALIGNMENT = 8;
    public static final int CONNECTION_ID_OFFSET = 0;
    public static final int SESSION_ID_OFFSET = 8;
    public static final int ROOT_BLOCK_SIZE = 16;

    private DisconnectRequestEncoder() {
        super(DisconnectRequest.MESSAGE_TYPE);
    }

    @Override
    public int size(DisconnectRequest object, int offset) {
        // Returns the end offset rather than a length: an offset of 24 gives 40.
        return offset + ROOT_BLOCK_SIZE;
    }

    @Override
    public int encode(DisconnectRequest object, MutableBuffer buffer, int offset) {
        buffer.putLong(offset + CONNECTION_ID_OFFSET, object.getConnectionId(), BYTE_ORDER);
        buffer.putLong(offset + SESSION_ID_OFFSET, object.getSessionId(), BYTE_ORDER);

        return offset + ROOT_BLOCK_SIZE;
    }

    /**
     * The alignment is 8 whatever journal version is passed.
     */
    public int getAlignment(int journalVersion) {
        return ALIGNMENT;
    }

    @Override
    public int encode(DisconnectRequest object, MutableBuffer buffer, int offset, int journalVersion) {
        // field layout computed per journal version
        int fieldsOffset = 0;
        // These locals shadow the static constants but come out the same: offsets 0 and 8, and a
        // block of 16.
        int CONNECTION_ID_OFFSET = fieldsOffset;
        fieldsOffset += 8;
        int SESSION_ID_OFFSET = fieldsOffset;
        fieldsOffset += 8;
        int ROOT_BLOCK_SIZE = fieldsOffset;

        buffer.putLong(offset + CONNECTION_ID_OFFSET, object.getConnectionId(), BYTE_ORDER);
        buffer.putLong(offset + SESSION_ID_OFFSET, object.getSessionId(), BYTE_ORDER);

        return offset + ROOT_BLOCK_SIZE;
    }
}
