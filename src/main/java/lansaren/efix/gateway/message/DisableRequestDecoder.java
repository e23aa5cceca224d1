/*
 * Decodes the fieldless disable request. Neither decode method reads the buffer or touches the
 * object, and both return the given offset unchanged because the block size is 0. The versioned
 * one ignores journalVersion.
 */
package lansaren.efix.gateway.message;

import lansaren.anvil.util.buffer.Buffer;
import lansaren.anvil.util.codec.MonoDecoder;

public final class DisableRequestDecoder
    extends MonoDecoder<MutableDisableRequest>
{

    public DisableRequestDecoder () {
        this (new MutableDisableRequest ());
    }

    public DisableRequestDecoder (MutableDisableRequest object) {
        super (DisableRequest.MESSAGE_TYPE, object);
    }

    @Override
    public MutableDisableRequest newObject () {
        return new MutableDisableRequest ();
    }

    @Override
    public int decode (MutableDisableRequest object, Buffer buffer, int offset) {
        // ROOT_BLOCK_SIZE is 0, so offset 40 returns 40.
        int resultingOffset = offset + DisableRequestEncoder.ROOT_BLOCK_SIZE;
        return resultingOffset;
    }

    /**
     * Returns 1 for every journal version.
     */
    public int getAlignment (int journalVersion) {
        return DisableRequestEncoder.ALIGNMENT;
    }

    @Override
    public int decode (MutableDisableRequest object, Buffer buffer, int offset, int journalVersion) {
        int fieldsOffset = 0;
        // Fields Block:

        final int ROOT_BLOCK_SIZE = fieldsOffset;

        int resultingOffset = offset + ROOT_BLOCK_SIZE;
        return resultingOffset;
    }
}
