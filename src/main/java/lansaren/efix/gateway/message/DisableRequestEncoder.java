/*
 * Encodes the fieldless disable request through one shared INSTANCE. size and both encode methods
 * return the given offset unchanged and write nothing, since the block size is 0.
 */
package lansaren.efix.gateway.message;

import lansaren.anvil.util.buffer.MutableBuffer;
import lansaren.anvil.util.codec.MonoEncoder;

public final class DisableRequestEncoder
    extends MonoEncoder<DisableRequest>
{

    public static final DisableRequestEncoder INSTANCE = new DisableRequestEncoder ();

    /**
     * Alignment 1 allows any start offset, and a zero-length block needs no more.
     */
    public static final int
        ALIGNMENT = 1,
        ROOT_BLOCK_SIZE = 0;

    private DisableRequestEncoder () {
        super (DisableRequest.MESSAGE_TYPE);
    }

    @Override
    public int size (DisableRequest object, int offset) {
        return offset + DisableRequestEncoder.ROOT_BLOCK_SIZE;
    }

    @Override
    public int encode (DisableRequest object, MutableBuffer buffer, int offset) {
        // No bytes are written, so encoding needs no space in buffer.
        int resultingOffset = offset + DisableRequestEncoder.ROOT_BLOCK_SIZE;
        return resultingOffset;
    }

    public int getAlignment (int journalVersion) {
        return ALIGNMENT;
    }

    @Override
    public int encode (DisableRequest object, MutableBuffer buffer, int offset, int journalVersion) {
        int fieldsOffset = 0;
        // Fields Block:

        final int ROOT_BLOCK_SIZE = fieldsOffset;

        int resultingOffset = offset + ROOT_BLOCK_SIZE;
        return resultingOffset;
    }
}
