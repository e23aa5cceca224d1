/*
 * Reads a DataMessage from its 20-byte header and the payload that follows it. Instead of copying
 * the payload, decode rewraps one reused UnsafeBuffer over the source bytes and stores that view
 * on the object. The data therefore stays tied to the source buffer and is repointed by the next
 * decode on this decoder. The versioned decode repeats the same steps with locally computed
 * offsets and ignores journalVersion.
 */
package lansaren.efix.gateway.message;

import lansaren.anvil.util.buffer.Buffer;
import lansaren.anvil.util.buffer.UnsafeBuffer;
import lansaren.anvil.util.codec.MonoDecoder;

@SuppressWarnings("Duplicates")
public final class DataMessageDecoder
    extends MonoDecoder<MutableDataMessage>
{

    /**
     * There is one view per decoder, and an object decoded earlier still holds this same instance,
     * so its data changes when a later decode wraps the view elsewhere.
     */
    protected final UnsafeBuffer data = new UnsafeBuffer ();

    public DataMessageDecoder () {
        this (new MutableDataMessage ());
    }

    public DataMessageDecoder (MutableDataMessage object) {
        super (DataMessage.MESSAGE_TYPE, object);
    }

    @Override
    public MutableDataMessage newObject () {
        return new MutableDataMessage ();
    }

    @Override
    public int decode (MutableDataMessage object, Buffer buffer, int offset) {
        object.setConnectionId (buffer.getLong (offset + DataMessageEncoder.CONNECTION_ID_OFFSET, DataMessageEncoder.BYTE_ORDER));
        object.setSessionId (buffer.getLong (offset + DataMessageEncoder.SESSION_ID_OFFSET, DataMessageEncoder.BYTE_ORDER));
        int resultingOffset = offset + DataMessageEncoder.ROOT_BLOCK_SIZE;
        UnsafeBuffer data = null;
        // The length is a signed 32-bit value. A negative length means absent data, so data stays
        // null and no bytes are consumed. Zero gives an empty view.
        int size = buffer.getInt (offset + DataMessageEncoder.DATA_LENGTH_OFFSET, DataMessageEncoder.BYTE_ORDER);
        if (size >= 0) {
            data = this.data;
            data.wrap (buffer, resultingOffset, size);
            // The end offset covers the header and payload. For example, offset 0 with size 5
            // returns 25.
            resultingOffset += size;
        }
        object.setData (data);
        return resultingOffset;
    }

    public int getAlignment (int journalVersion) {
        return DataMessageEncoder.ALIGNMENT;
    }

    @Override
    public int decode (MutableDataMessage object, Buffer buffer, int offset, int journalVersion) {
        // The offsets are rebuilt from widths: connectionId at 0, sessionId at 8 and the length at
        // 16, for a header of 8 + 8 + 4 = 20, the same as the encoder's constants.
        int fieldsOffset = 0;
        // Fields Block:
        final int CONNECTION_ID_OFFSET = fieldsOffset; // required int64 connectionId
        fieldsOffset += 8;
        final int SESSION_ID_OFFSET = fieldsOffset; // required int64 sessionId
        fieldsOffset += 8;
        final int DATA_LENGTH_OFFSET = fieldsOffset; // required alpha data
        fieldsOffset += 4;
        final int ROOT_BLOCK_SIZE = fieldsOffset;

        object.setConnectionId (buffer.getLong (offset + CONNECTION_ID_OFFSET, DataMessageEncoder.BYTE_ORDER));
        object.setSessionId (buffer.getLong (offset + SESSION_ID_OFFSET, DataMessageEncoder.BYTE_ORDER));
        int resultingOffset = offset + ROOT_BLOCK_SIZE;
        UnsafeBuffer data = null;
        int size = buffer.getInt (offset + DATA_LENGTH_OFFSET, DataMessageEncoder.BYTE_ORDER);
        // As in the unversioned decode, a negative length leaves data null and the returned offset
        // at offset + 20.
        if (size >= 0) {
            data = this.data;
            data.wrap (buffer, resultingOffset, size);
            resultingOffset += size;
        }
        object.setData (data);
        return resultingOffset;
    }
}
