/*
 * Reads connection events from a buffer into a MutableConnectionEvent using the fixed 33-byte
 * layout that ConnectionEventEncoder writes. Both decode methods read the same seven fields at
 * offsets 0, 8, 16, 20, 24, 28 and 32, and return the offset just past the block. The unversioned
 * one takes its offsets from the encoder's constants, while the versioned one recomputes them
 * locally and ignores journalVersion. Multi-byte fields use the encoder's BYTE_ORDER, so both
 * sides agree on byte order.
 */
package lansaren.efix.gateway.message;

import lansaren.anvil.util.buffer.Buffer;
import lansaren.anvil.util.codec.MonoDecoder;

public final class ConnectionEventDecoder
    extends MonoDecoder<MutableConnectionEvent>
{

    public ConnectionEventDecoder () {
        // Supplies a fresh target object to the superclass together with message type 2.
        this (new MutableConnectionEvent ());
    }

    public ConnectionEventDecoder (MutableConnectionEvent object) {
        super (ConnectionEvent.MESSAGE_TYPE, object);
    }

    @Override
    public MutableConnectionEvent newObject () {
        return new MutableConnectionEvent ();
    }

    @Override
    public int decode (MutableConnectionEvent object, Buffer buffer, int offset) {
        object.setConnectionId (buffer.getLong (offset + ConnectionEventEncoder.CONNECTION_ID_OFFSET, ConnectionEventEncoder.BYTE_ORDER));
        object.setSessionId (buffer.getLong (offset + ConnectionEventEncoder.SESSION_ID_OFFSET, ConnectionEventEncoder.BYTE_ORDER));
        object.setLocalIp (buffer.getInt (offset + ConnectionEventEncoder.LOCAL_IP_OFFSET, ConnectionEventEncoder.BYTE_ORDER));
        object.setLocalPort (buffer.getInt (offset + ConnectionEventEncoder.LOCAL_PORT_OFFSET, ConnectionEventEncoder.BYTE_ORDER));
        object.setRemoteIp (buffer.getInt (offset + ConnectionEventEncoder.REMOTE_IP_OFFSET, ConnectionEventEncoder.BYTE_ORDER));
        object.setRemotePort (buffer.getInt (offset + ConnectionEventEncoder.REMOTE_PORT_OFFSET, ConnectionEventEncoder.BYTE_ORDER));
        // The status is a single byte, so no byte order applies, and the decoder passes its value
        // on exactly as read.
        object.setConnectionStatus (buffer.getByte (offset + ConnectionEventEncoder.CONNECTION_STATUS_OFFSET));
        // The block has no variable part, so the end is always offset + 33; for example, offset
        // 100 returns 133.
        int resultingOffset = offset + ConnectionEventEncoder.ROOT_BLOCK_SIZE;
        return resultingOffset;
    }

    /**
     * Returns 8 for every journal version.
     */
    public int getAlignment (int journalVersion) {
        return ConnectionEventEncoder.ALIGNMENT;
    }

    @Override
    public int decode (MutableConnectionEvent object, Buffer buffer, int offset, int journalVersion) {
        // The layout is rebuilt from field widths, 8 + 8 + 4 + 4 + 4 + 4 + 1 = 33, matching the
        // encoder's constants, and journalVersion does not change it.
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

        object.setConnectionId (buffer.getLong (offset + CONNECTION_ID_OFFSET, ConnectionEventEncoder.BYTE_ORDER));
        object.setSessionId (buffer.getLong (offset + SESSION_ID_OFFSET, ConnectionEventEncoder.BYTE_ORDER));
        object.setLocalIp (buffer.getInt (offset + LOCAL_IP_OFFSET, ConnectionEventEncoder.BYTE_ORDER));
        object.setLocalPort (buffer.getInt (offset + LOCAL_PORT_OFFSET, ConnectionEventEncoder.BYTE_ORDER));
        object.setRemoteIp (buffer.getInt (offset + REMOTE_IP_OFFSET, ConnectionEventEncoder.BYTE_ORDER));
        object.setRemotePort (buffer.getInt (offset + REMOTE_PORT_OFFSET, ConnectionEventEncoder.BYTE_ORDER));
        object.setConnectionStatus (buffer.getByte (offset + CONNECTION_STATUS_OFFSET));
        int resultingOffset = offset + ROOT_BLOCK_SIZE;
        return resultingOffset;
    }
}
