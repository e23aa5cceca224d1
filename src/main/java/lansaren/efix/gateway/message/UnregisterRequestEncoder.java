/*
 * Writes an unregister request as a single 8-byte root block holding the session id, using the
 * BYTE_ORDER inherited from MonoEncoder. size and encode both return the end offset, so a caller
 * can size a buffer first and then encode into it at the same offset.
 */
package lansaren.efix.gateway.message;

import lansaren.anvil.util.buffer.MutableBuffer;
import lansaren.anvil.util.codec.MonoEncoder;

public final class UnregisterRequestEncoder extends MonoEncoder<UnregisterRequest> {
    /**
     * One shared instance serves all callers: the constructor is private and the class keeps no
     * per-call state.
     */
    public static final UnregisterRequestEncoder INSTANCE = new UnregisterRequestEncoder();

    public static final int ALIGNMENT = 8;

    public static final int SESSION_ID_OFFSET = 0;

    public static final int ROOT_BLOCK_SIZE = 8;

    private UnregisterRequestEncoder() {
        super(UnregisterRequest.MESSAGE_TYPE);
    }

    @Override
    public int size(final UnregisterRequest object, int offset) {
        offset += ROOT_BLOCK_SIZE;

        return (offset);

    }



    @Override
    public int encode(final UnregisterRequest object, final MutableBuffer buffer, int offset) {

        buffer.putLong(offset + SESSION_ID_OFFSET, object.getSessionId(), BYTE_ORDER);

        final int resultingOffset = offset + ROOT_BLOCK_SIZE;

        return (resultingOffset);

    }

    public int getAlignment(final int version) {
        return ALIGNMENT;
    }

    /**
     * Computes the offsets from a running counter and gets the same values as the constants above.
     * The version argument is ignored, so the output matches the three-argument encode.
     */
    @Override
    public int encode(final UnregisterRequest object, final MutableBuffer buffer, int offset, final int version) {

        int fieldsOffset;

        fieldsOffset = 0;
        final int SESSION_ID_OFFSET = fieldsOffset; fieldsOffset += 8;


        final int ROOT_BLOCK_SIZE = fieldsOffset;

        buffer.putLong(offset + SESSION_ID_OFFSET, object.getSessionId(), BYTE_ORDER);

        final int resultingOffset = offset + ROOT_BLOCK_SIZE;

        return (resultingOffset);

    }

}
