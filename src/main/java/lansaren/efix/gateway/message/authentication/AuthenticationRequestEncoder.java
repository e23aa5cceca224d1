/*
 * Encodes an authentication request into a mutable buffer as a fixed 60-byte root block, followed
 * by the raw password bytes and then the username bytes. The offset constants chain from the
 * correlation id at 0 through five 8-byte ids, four 4-byte ints and two 2-byte string lengths.
 * size predicts the end offset that encode returns, so callers can reserve space and then encode
 * at the same starting offset. One shared instance serves all callers.
 */
package lansaren.efix.gateway.message.authentication;

import lansaren.anvil.util.buffer.MutableBuffer;
import lansaren.anvil.util.codec.MonoEncoder;

public final class AuthenticationRequestEncoder extends MonoEncoder<AuthenticationRequest> {
    public static final AuthenticationRequestEncoder INSTANCE = new AuthenticationRequestEncoder();

    /**
     * Returned by getAlignment for every version.
     */
    public static final int ALIGNMENT = 8;

    public static final int CORRELATION_ID_OFFSET = 0;

    /**
     * Each offset is the previous one plus that field's width, giving 8, 16, 24, 32, 40, 44, 48,
     * 52, 56 and 58 for the constants that follow.
     */
    public static final int GATEWAY_ID_OFFSET = CORRELATION_ID_OFFSET + 8;

    public static final int SENDER_ID_OFFSET = GATEWAY_ID_OFFSET + 8;

    public static final int SESSION_ID_OFFSET = SENDER_ID_OFFSET + 8;

    public static final int TARGET_ID_OFFSET = SESSION_ID_OFFSET + 8;

    public static final int LOCAL_IP_OFFSET = TARGET_ID_OFFSET + 8;

    public static final int LOCAL_PORT_OFFSET = LOCAL_IP_OFFSET + 4;

    public static final int REMOTE_IP_OFFSET = LOCAL_PORT_OFFSET + 4;

    public static final int REMOTE_PORT_OFFSET = REMOTE_IP_OFFSET + 4;

    public static final int PASSWORD_LENGTH_OFFSET = REMOTE_PORT_OFFSET + 4;

    public static final int USERNAME_LENGTH_OFFSET = PASSWORD_LENGTH_OFFSET + 2;

    /**
     * 58 plus the 2-byte username length gives 60, which is where string data begins.
     */
    public static final int ROOT_BLOCK_SIZE = USERNAME_LENGTH_OFFSET + 2;

    private AuthenticationRequestEncoder() {
        super(AuthenticationRequest.MESSAGE_TYPE);
    }

    @Override
    public int size(final AuthenticationRequest object, int offset) {
        offset += ROOT_BLOCK_SIZE;

        CharSequence field;
        field = object.getPassword();

        if (field != null)
            offset += field.length();

        field = object.getUsername();

        if (field != null)
            offset += field.length();

        return (offset);

    }



    @Override
    public int encode(final AuthenticationRequest object, final MutableBuffer buffer, int offset) {

        buffer.putLong(offset + CORRELATION_ID_OFFSET, object.getCorrelationId(), BYTE_ORDER);

        buffer.putLong(offset + GATEWAY_ID_OFFSET, object.getGatewayId(), BYTE_ORDER);

        buffer.putLong(offset + SENDER_ID_OFFSET, object.getSenderId(), BYTE_ORDER);

        buffer.putLong(offset + SESSION_ID_OFFSET, object.getSessionId(), BYTE_ORDER);

        buffer.putLong(offset + TARGET_ID_OFFSET, object.getTargetId(), BYTE_ORDER);

        buffer.putInt(offset + LOCAL_IP_OFFSET, object.getLocalIp(), BYTE_ORDER);

        buffer.putInt(offset + LOCAL_PORT_OFFSET, object.getLocalPort(), BYTE_ORDER);

        buffer.putInt(offset + REMOTE_IP_OFFSET, object.getRemoteIp(), BYTE_ORDER);

        buffer.putInt(offset + REMOTE_PORT_OFFSET, object.getRemotePort(), BYTE_ORDER);

        // String bytes are written from here, password first and then username. Their lengths go
        // into fixed root-block slots, so a reader finds both lengths before reading any string.
        int resultingOffset = offset + ROOT_BLOCK_SIZE;

        CharSequence field;
        field = object.getPassword();

        // Null is stored as length -1 so the decoder can tell an absent value from an empty one.
        // An empty string is written as length 0 with no bytes.
        if (field == null) {
            buffer.putShort(offset + PASSWORD_LENGTH_OFFSET, (short) -1, BYTE_ORDER);
        }
        else {
            final short length = (short) (field.length());
            buffer.putShort(offset + PASSWORD_LENGTH_OFFSET, length, BYTE_ORDER);

            // One byte per character: each char is cast to byte, which keeps its low 8 bits, and
            // the decoder reads these back through an ASCII flyweight.
            for (int index = 0; index < length; index++) {
                buffer.putByte(resultingOffset, (byte) field.charAt(index));
                resultingOffset++;
            }

        }

        field = object.getUsername();

        if (field == null) {
            buffer.putShort(offset + USERNAME_LENGTH_OFFSET, (short) -1, BYTE_ORDER);
        }
        else {
            final short length = (short) (field.length());
            buffer.putShort(offset + USERNAME_LENGTH_OFFSET, length, BYTE_ORDER);

            for (int index = 0; index < length; index++) {
                buffer.putByte(resultingOffset, (byte) field.charAt(index));
                resultingOffset++;
            }

        }

        // For the example traced at size, this returns 63: the root block ends at 60 and the three
        // password bytes follow it.
        return (resultingOffset);

    }

    public int getAlignment(final int version) {
        return ALIGNMENT;
    }

    /**
     * Builds the same offsets from a running counter instead of the class constants. The version
     * argument is not read, so the output matches the three-argument encode.
     */
    @Override
    public int encode(final AuthenticationRequest object, final MutableBuffer buffer, int offset, final int version) {

        int fieldsOffset;

        fieldsOffset = 0;
        final int CORRELATION_ID_OFFSET = fieldsOffset; fieldsOffset += 8;
        final int GATEWAY_ID_OFFSET = fieldsOffset; fieldsOffset += 8;
        final int SENDER_ID_OFFSET = fieldsOffset; fieldsOffset += 8;
        final int SESSION_ID_OFFSET = fieldsOffset; fieldsOffset += 8;
        final int TARGET_ID_OFFSET = fieldsOffset; fieldsOffset += 8;
        final int LOCAL_IP_OFFSET = fieldsOffset; fieldsOffset += 4;
        final int LOCAL_PORT_OFFSET = fieldsOffset; fieldsOffset += 4;
        final int REMOTE_IP_OFFSET = fieldsOffset; fieldsOffset += 4;
        final int REMOTE_PORT_OFFSET = fieldsOffset; fieldsOffset += 4;
        final int PASSWORD_LENGTH_OFFSET = fieldsOffset; fieldsOffset += 2;
        final int USERNAME_LENGTH_OFFSET = fieldsOffset; fieldsOffset += 2;

        final int ROOT_BLOCK_SIZE = fieldsOffset;

        buffer.putLong(offset + CORRELATION_ID_OFFSET, object.getCorrelationId(), BYTE_ORDER);

        buffer.putLong(offset + GATEWAY_ID_OFFSET, object.getGatewayId(), BYTE_ORDER);

        buffer.putLong(offset + SENDER_ID_OFFSET, object.getSenderId(), BYTE_ORDER);

        buffer.putLong(offset + SESSION_ID_OFFSET, object.getSessionId(), BYTE_ORDER);

        buffer.putLong(offset + TARGET_ID_OFFSET, object.getTargetId(), BYTE_ORDER);

        buffer.putInt(offset + LOCAL_IP_OFFSET, object.getLocalIp(), BYTE_ORDER);

        buffer.putInt(offset + LOCAL_PORT_OFFSET, object.getLocalPort(), BYTE_ORDER);

        buffer.putInt(offset + REMOTE_IP_OFFSET, object.getRemoteIp(), BYTE_ORDER);

        buffer.putInt(offset + REMOTE_PORT_OFFSET, object.getRemotePort(), BYTE_ORDER);

        int resultingOffset = offset + ROOT_BLOCK_SIZE;

        CharSequence field;
        field = object.getPassword();

        if (field == null) {
            buffer.putShort(offset + PASSWORD_LENGTH_OFFSET, (short) -1, BYTE_ORDER);
        }
        else {
            final short length = (short) (field.length());
            buffer.putShort(offset + PASSWORD_LENGTH_OFFSET, length, BYTE_ORDER);

            for (int index = 0; index < length; index++) {
                buffer.putByte(resultingOffset, (byte) field.charAt(index));
                resultingOffset++;
            }

        }

        field = object.getUsername();

        if (field == null) {
            buffer.putShort(offset + USERNAME_LENGTH_OFFSET, (short) -1, BYTE_ORDER);
        }
        else {
            final short length = (short) (field.length());
            buffer.putShort(offset + USERNAME_LENGTH_OFFSET, length, BYTE_ORDER);

            for (int index = 0; index < length; index++) {
                buffer.putByte(resultingOffset, (byte) field.charAt(index));
                resultingOffset++;
            }

        }

        return (resultingOffset);

    }

}
