/*
 * Writes a DataMessage as a 20-byte header of connection id, session id and payload length,
 * followed by the payload bytes copied from its data buffer. size and encode follow the same rule:
 * header plus data capacity, or header alone with length -1 when data is null. The reserved length
 * therefore equals the bytes written. The versioned encode repeats this with locally built offsets
 * and ignores journalVersion.
 */
package lansaren.efix.gateway.message;

import lansaren.anvil.util.buffer.Buffer;
import lansaren.anvil.util.buffer.MutableBuffer;
import lansaren.anvil.util.codec.MonoEncoder;

/**
 * The format is variable-size: a 20-byte header followed by the raw data bytes.
 */
@SuppressWarnings("Duplicates")
public final class DataMessageEncoder
    extends MonoEncoder<DataMessage>
{

    /**
     * Shared by every caller, and the private constructor fixes the message type to 3.
     */
    public static final DataMessageEncoder INSTANCE = new DataMessageEncoder ();

    /**
     * int64 connectionId, then int64 sessionId, then an int32 length: 8 + 8 + 4 = 20.
     */
    public static final int
        ALIGNMENT = 8,
        CONNECTION_ID_OFFSET = 0,
        SESSION_ID_OFFSET = 8,
        DATA_LENGTH_OFFSET = 16,
        ROOT_BLOCK_SIZE = 20;

    private DataMessageEncoder () {
        super (DataMessage.MESSAGE_TYPE);
    }

    @Override
    public int size (DataMessage object, int offset) {
        // The end offset is offset + 20 + data capacity. Null data adds nothing.
        int size = offset + DataMessageEncoder.ROOT_BLOCK_SIZE;
        Buffer data = object.getData ();
        if (data != null) {
            // The whole capacity is counted because encode copies capacity bytes; capacity 5 at
            // offset 0 gives 25.
            size += data.capacity ();
        }
        return size;
    }

    @Override
    public int encode (DataMessage object, MutableBuffer buffer, int offset) {
        buffer.putLong (offset + DataMessageEncoder.CONNECTION_ID_OFFSET, object.getConnectionId (), BYTE_ORDER);
        buffer.putLong (offset + DataMessageEncoder.SESSION_ID_OFFSET, object.getSessionId (), BYTE_ORDER);
        int resultingOffset = offset + DataMessageEncoder.ROOT_BLOCK_SIZE;
        Buffer data = object.getData ();
        if (data == null) {
            // -1 marks absent data, and the decoder turns any negative length back into null and
            // consumes no payload bytes.
            buffer.putInt (offset + DataMessageEncoder.DATA_LENGTH_OFFSET, -1, BYTE_ORDER);
        } else {
            int size = data.capacity ();
            buffer.putInt (offset + DataMessageEncoder.DATA_LENGTH_OFFSET, size, BYTE_ORDER);
            // Copies data from index 0 up to its capacity into the bytes right after the header.
            buffer.putBytes (resultingOffset, data, 0, size);
            resultingOffset += size;
        }
        return resultingOffset;
    }

    public int getAlignment (int journalVersion) {
        return ALIGNMENT;
    }

    @Override
    public int encode (DataMessage object, MutableBuffer buffer, int offset, int journalVersion) {
        int fieldsOffset = 0;
        // Fields Block:
        final int CONNECTION_ID_OFFSET = fieldsOffset; // required int64 connectionId
        fieldsOffset += 8;
        final int SESSION_ID_OFFSET = fieldsOffset; // required int64 sessionId
        fieldsOffset += 8;
        final int DATA_LENGTH_OFFSET = fieldsOffset; // required alpha data
        fieldsOffset += 4;
        final int ROOT_BLOCK_SIZE = fieldsOffset;

        buffer.putLong (offset + CONNECTION_ID_OFFSET, object.getConnectionId (), BYTE_ORDER);
        buffer.putLong (offset + SESSION_ID_OFFSET, object.getSessionId (), BYTE_ORDER);
        int resultingOffset = offset + ROOT_BLOCK_SIZE;
        Buffer data = object.getData ();
        if (data == null) {
            // Null data again writes -1 and nothing after the header.
            buffer.putInt (offset + DATA_LENGTH_OFFSET, -1, BYTE_ORDER);
        } else {
            int size = data.capacity ();
            buffer.putInt (offset + DATA_LENGTH_OFFSET, size, BYTE_ORDER);
            buffer.putBytes (resultingOffset, data, 0, size);
            resultingOffset += size;
        }
        return resultingOffset;
    }
}
