/*
 * Writes a ConnectionEvent as a fixed 33-byte block of two int64 ids, four int32 address fields
 * and one status byte. One shared INSTANCE serves every caller. size reports the same end offset
 * that encode returns, so a caller can reserve room before encoding. The versioned encode rebuilds
 * the same offsets locally and ignores journalVersion, so both encode methods produce identical
 * bytes.
 */
package lansaren.efix.gateway.message;

import lansaren.anvil.util.buffer.MutableBuffer;
import lansaren.anvil.util.codec.MonoEncoder;

public final class ConnectionEventEncoder
    extends MonoEncoder<ConnectionEvent>
{

    public static final ConnectionEventEncoder INSTANCE = new ConnectionEventEncoder ();

    /**
     * The offsets follow from field widths: the 8-byte ids sit at 0 and 8, the 4-byte ip and port
     * values at 16 to 28, and the status byte at 32, giving a 33-byte block.
     * ConnectionEventDecoder reads with these same constants, so changing one changes the wire
     * format on both sides.
     */
    public static final int
        ALIGNMENT = 8,
        CONNECTION_ID_OFFSET = 0,
        SESSION_ID_OFFSET = 8,
        LOCAL_IP_OFFSET = 16,
        LOCAL_PORT_OFFSET = 20,
        REMOTE_IP_OFFSET = 24,
        REMOTE_PORT_OFFSET = 28,
        CONNECTION_STATUS_OFFSET = 32,
        ROOT_BLOCK_SIZE = 33;

    /**
     * The constructor is private, so use INSTANCE.
     */
    private ConnectionEventEncoder () {
        super (ConnectionEvent.MESSAGE_TYPE);
    }

    @Override
    public int size (ConnectionEvent object, int offset) {
        // No field varies in length, so the size is constant; offset 0 gives 33.
        return offset + ConnectionEventEncoder.ROOT_BLOCK_SIZE;
    }

    @Override
    public int encode (ConnectionEvent object, MutableBuffer buffer, int offset) {
        // Each getter is called without checking its has* flag, so an unset field is written as
        // whatever its getter returns.
        buffer.putLong (offset + ConnectionEventEncoder.CONNECTION_ID_OFFSET, object.getConnectionId (), BYTE_ORDER);
        buffer.putLong (offset + ConnectionEventEncoder.SESSION_ID_OFFSET, object.getSessionId (), BYTE_ORDER);
        buffer.putInt (offset + ConnectionEventEncoder.LOCAL_IP_OFFSET, object.getLocalIp (), BYTE_ORDER);
        buffer.putInt (offset + ConnectionEventEncoder.LOCAL_PORT_OFFSET, object.getLocalPort (), BYTE_ORDER);
        buffer.putInt (offset + ConnectionEventEncoder.REMOTE_IP_OFFSET, object.getRemoteIp (), BYTE_ORDER);
        buffer.putInt (offset + ConnectionEventEncoder.REMOTE_PORT_OFFSET, object.getRemotePort (), BYTE_ORDER);
        buffer.putByte (offset + ConnectionEventEncoder.CONNECTION_STATUS_OFFSET, object.getConnectionStatus ());
        int resultingOffset = offset + ConnectionEventEncoder.ROOT_BLOCK_SIZE;
        return resultingOffset;
    }

    /**
     * Returns 8 regardless of journalVersion.
     */
    public int getAlignment (int journalVersion) {
        return ALIGNMENT;
    }

    @Override
    public int encode (ConnectionEvent object, MutableBuffer buffer, int offset, int journalVersion) {
        // Same layout as the constants, summed from widths: 8 + 8 + 4 * 4 + 1 = 33.
        int fieldsOffset = 0;
        // Fields Block:
        final int CONNECTION_ID_OFFSET = fieldsOffset; // required int64 connectionId
        fieldsOffset += 8;
        final int SESSION_ID_OFFSET = fieldsOffset; // required int64 sessionId
        fieldsOffset += 8;
        final int LOCAL_IP_OFFSET = fieldsOffset; // required int32 localIp
        fieldsOffset += 4;
        final int LOCAL_PORT_OFFSET = fieldsOffset; // required int32 localPort
        fieldsOffset += 4;
        final int REMOTE_IP_OFFSET = fieldsOffset; // required int32 remoteIp
        fieldsOffset += 4;
        final int REMOTE_PORT_OFFSET = fieldsOffset; // required int32 remotePort
        fieldsOffset += 4;
        final int CONNECTION_STATUS_OFFSET = fieldsOffset; // required int8 connectionStatus
        fieldsOffset ++;

        final int ROOT_BLOCK_SIZE = fieldsOffset;

        buffer.putLong (offset + CONNECTION_ID_OFFSET, object.getConnectionId (), BYTE_ORDER);
        buffer.putLong (offset + SESSION_ID_OFFSET, object.getSessionId (), BYTE_ORDER);
        buffer.putInt (offset + LOCAL_IP_OFFSET, object.getLocalIp (), BYTE_ORDER);
        buffer.putInt (offset + LOCAL_PORT_OFFSET, object.getLocalPort (), BYTE_ORDER);
        buffer.putInt (offset + REMOTE_IP_OFFSET, object.getRemoteIp (), BYTE_ORDER);
        buffer.putInt (offset + REMOTE_PORT_OFFSET, object.getRemotePort (), BYTE_ORDER);
        buffer.putByte (offset + CONNECTION_STATUS_OFFSET, object.getConnectionStatus ());
        int resultingOffset = offset + ROOT_BLOCK_SIZE;
        return resultingOffset;
    }
}
