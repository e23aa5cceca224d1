/*
 * Decodes a disconnect request, made of two int64 ids, into a MutableDisconnectRequest. The
 * unversioned decode takes its offsets, byte order and block size from DisconnectRequestEncoder.
 * The versioned one computes connectionId at 0 and sessionId at 8 itself, for a 16-byte block, and
 * ignores journalVersion.
 */
package lansaren.efix.gateway.message;

import lansaren.anvil.util.buffer.Buffer;
import lansaren.anvil.util.codec.MonoDecoder;

public final class DisconnectRequestDecoder
    extends MonoDecoder<MutableDisconnectRequest>
{

    public DisconnectRequestDecoder () {
        // Gives the superclass a fresh target object and message type 4.
        this (new MutableDisconnectRequest ());
    }

    public DisconnectRequestDecoder (MutableDisconnectRequest object) {
        super (DisconnectRequest.MESSAGE_TYPE, object);
    }

    @Override
    public MutableDisconnectRequest newObject () {
        return new MutableDisconnectRequest ();
    }

    @Override
    public int decode (MutableDisconnectRequest object, Buffer buffer, int offset) {
        object.setConnectionId (buffer.getLong (offset + DisconnectRequestEncoder.CONNECTION_ID_OFFSET, DisconnectRequestEncoder.BYTE_ORDER));
        object.setSessionId (buffer.getLong (offset + DisconnectRequestEncoder.SESSION_ID_OFFSET, DisconnectRequestEncoder.BYTE_ORDER));
        int resultingOffset = offset + DisconnectRequestEncoder.ROOT_BLOCK_SIZE;
        return resultingOffset;
    }

    /**
     * The alignment comes from the encoder and does not depend on journalVersion.
     */
    public int getAlignment (int journalVersion) {
        return DisconnectRequestEncoder.ALIGNMENT;
    }

    @Override
    public int decode (MutableDisconnectRequest object, Buffer buffer, int offset, int journalVersion) {
        // The block is 8 + 8 = 16 bytes; for example, offset 32 returns 48.
        int fieldsOffset = 0;
        // Fields Block:
        final int CONNECTION_ID_OFFSET = fieldsOffset; // required int64 connectionId
        fieldsOffset += 8;
        final int SESSION_ID_OFFSET = fieldsOffset; // required alpha sessionId
        fieldsOffset += 8;

        final int ROOT_BLOCK_SIZE = fieldsOffset;

        object.setConnectionId (buffer.getLong (offset + CONNECTION_ID_OFFSET, DisconnectRequestEncoder.BYTE_ORDER));
        object.setSessionId (buffer.getLong (offset + SESSION_ID_OFFSET, DisconnectRequestEncoder.BYTE_ORDER));
        int resultingOffset = offset + ROOT_BLOCK_SIZE;
        return resultingOffset;
    }
}
