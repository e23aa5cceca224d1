/*
 * Encodes the field-less enable request as a zero-byte block, so size and both encode overloads
 * write nothing and return the offset unchanged. Callers reach it through the single shared
 * instance.
 */
package lansaren.efix.gateway.message;

import lansaren.anvil.util.buffer.MutableBuffer;
import lansaren.anvil.util.codec.MonoEncoder;

public final class EnableRequestEncoder extends MonoEncoder<EnableRequest> {

    public static final EnableRequestEncoder INSTANCE = new EnableRequestEncoder();
    /**
     * An alignment of 1 places no padding constraint on where the empty block starts.
     */
    public static final int ALIGNMENT = 1;
    public static final int ROOT_BLOCK_SIZE = 0;

    private EnableRequestEncoder() {
        super(EnableRequest.MESSAGE_TYPE);
    }

    @Override
    public int size(EnableRequest object, int offset) {
        return offset + ROOT_BLOCK_SIZE;
    }

    @Override
    public int encode(EnableRequest object, MutableBuffer buffer, int offset) {

        return offset + ROOT_BLOCK_SIZE;
    }

    public int getAlignment(int journalVersion) {
        return ALIGNMENT;
    }

    @Override
    public int encode(EnableRequest object, MutableBuffer buffer, int offset, int journalVersion) {
        int fieldsOffset = 0;
        // No fields are laid out, so the block size stays 0 and an offset of 12 returns 12.
        int ROOT_BLOCK_SIZE = fieldsOffset;

        return offset + ROOT_BLOCK_SIZE;
    }
}
