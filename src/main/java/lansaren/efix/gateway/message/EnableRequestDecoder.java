/*
 * Decodes the field-less enable request: no bytes are read, so each decode returns the offset it
 * was given. newObject supplies fresh MutableEnableRequest instances, and the no-argument
 * constructor hands the base decoder a reusable object of its own.
 */
package lansaren.efix.gateway.message;

import lansaren.anvil.util.buffer.Buffer;
import lansaren.anvil.util.codec.MonoDecoder;

public final class EnableRequestDecoder extends MonoDecoder<MutableEnableRequest> {

    public EnableRequestDecoder() {
        this(new MutableEnableRequest());
    }

    public EnableRequestDecoder(MutableEnableRequest object) {
        super(EnableRequest.MESSAGE_TYPE, object);
    }

    @Override
    public MutableEnableRequest newObject() {
        return new MutableEnableRequest();
    }

    @Override
    public int decode(MutableEnableRequest object, Buffer buffer, int offset) {
        return offset;
    }

    public int getAlignment(int journalVersion) {
        // Takes the encoder's alignment of 1 for every journal version.
        return EnableRequestEncoder.ALIGNMENT;
    }

    @Override
    public int decode(MutableEnableRequest object, Buffer buffer, int offset, int journalVersion) {
        // An empty layout, so the block size stays 0 and an offset of 12 returns 12.
        int fieldsOffset = 0;
        int ROOT_BLOCK_SIZE = fieldsOffset;

        return offset + ROOT_BLOCK_SIZE;
    }
}
