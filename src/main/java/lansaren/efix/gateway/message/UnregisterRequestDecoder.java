/*
 * Reads an unregister request from a buffer into a reusable MutableUnregisterRequest. The body is
 * one 8-byte root block that holds the session id at its start, read with the encoder's byte
 * order. Both decode overloads return the offset just past the block, so a caller can go on to
 * whatever follows.
 */
package lansaren.efix.gateway.message;

import lansaren.anvil.util.buffer.Buffer;
import lansaren.anvil.util.codec.MonoDecoder;

public final class UnregisterRequestDecoder extends MonoDecoder<MutableUnregisterRequest> {

    public UnregisterRequestDecoder() {
        this(new MutableUnregisterRequest());
    }

    public UnregisterRequestDecoder(final MutableUnregisterRequest object) {
        super(UnregisterRequest.MESSAGE_TYPE, object);
    }

    @Override
    public MutableUnregisterRequest newObject() {
        return new MutableUnregisterRequest();
    }

    /**
     * Reads through the offsets published by UnregisterRequestEncoder, so the two classes share
     * one layout. With offset 100, the id is read from bytes 100..107 and 108 is returned.
     */
    @Override
    public int decode(final MutableUnregisterRequest object, final Buffer buffer, final int offset) {

        object.setSessionId(buffer.getLong(offset + UnregisterRequestEncoder.SESSION_ID_OFFSET, UnregisterRequestEncoder.BYTE_ORDER));

        final int resultingOffset = offset + UnregisterRequestEncoder.ROOT_BLOCK_SIZE;

        return (resultingOffset);

    }

    public int getAlignment(final int version) {
        return UnregisterRequestEncoder.ALIGNMENT;

    }

    /**
     * Rebuilds the same 8-byte layout locally instead of using the encoder constants. The version
     * argument is not read, so every version decodes the same way.
     */
    @Override
    public int decode(final MutableUnregisterRequest object, final Buffer buffer, final int offset, final int version) {

        int fieldsOffset;

        fieldsOffset = 0;
        final int SESSION_ID_OFFSET = fieldsOffset; fieldsOffset += 8;


        final int ROOT_BLOCK_SIZE = fieldsOffset;

        object.setSessionId(buffer.getLong(offset + SESSION_ID_OFFSET, UnregisterRequestEncoder.BYTE_ORDER));

        final int resultingOffset = offset + ROOT_BLOCK_SIZE;

        return (resultingOffset);

    }

}
