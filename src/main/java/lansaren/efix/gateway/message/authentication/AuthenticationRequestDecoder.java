/*
 * Decodes an authentication request from a buffer into a reusable MutableAuthenticationRequest.
 * The fixed 60-byte root block is read first: five longs, four ints and two short length fields.
 * The password bytes follow the block directly, and the username bytes follow the password. Each
 * string is exposed through one of the decoder's two flyweight fields, which are rewrapped on
 * every decode. The return value is the offset just past the last string byte.
 */
package lansaren.efix.gateway.message.authentication;

import lansaren.anvil.util.AsciiStringFlyweight;
import lansaren.anvil.util.buffer.Buffer;
import lansaren.anvil.util.codec.MonoDecoder;

public final class AuthenticationRequestDecoder extends MonoDecoder<MutableAuthenticationRequest> {
    /**
     * The same instance is rewrapped and handed to setPassword on every decode that carries a
     * password.
     */
    protected final AsciiStringFlyweight password = new AsciiStringFlyweight();
    protected final AsciiStringFlyweight username = new AsciiStringFlyweight();

    public AuthenticationRequestDecoder() {
        this(new MutableAuthenticationRequest());
    }

    public AuthenticationRequestDecoder(final MutableAuthenticationRequest object) {
        super(AuthenticationRequest.MESSAGE_TYPE, object);
    }

    /**
     * Supplies a fresh target object of the type this decoder fills.
     */
    @Override
    public MutableAuthenticationRequest newObject() {
        return new MutableAuthenticationRequest();
    }

    /**
     * Reads through the encoder's published offset constants, so the layout is defined in one
     * place.
     */
    @Override
    public int decode(final MutableAuthenticationRequest object, final Buffer buffer, final int offset) {

        object.setCorrelationId(buffer.getLong(offset + AuthenticationRequestEncoder.CORRELATION_ID_OFFSET, AuthenticationRequestEncoder.BYTE_ORDER));

        object.setGatewayId(buffer.getLong(offset + AuthenticationRequestEncoder.GATEWAY_ID_OFFSET, AuthenticationRequestEncoder.BYTE_ORDER));

        object.setSenderId(buffer.getLong(offset + AuthenticationRequestEncoder.SENDER_ID_OFFSET, AuthenticationRequestEncoder.BYTE_ORDER));

        object.setSessionId(buffer.getLong(offset + AuthenticationRequestEncoder.SESSION_ID_OFFSET, AuthenticationRequestEncoder.BYTE_ORDER));

        object.setTargetId(buffer.getLong(offset + AuthenticationRequestEncoder.TARGET_ID_OFFSET, AuthenticationRequestEncoder.BYTE_ORDER));

        object.setLocalIp(buffer.getInt(offset + AuthenticationRequestEncoder.LOCAL_IP_OFFSET, AuthenticationRequestEncoder.BYTE_ORDER));

        object.setLocalPort(buffer.getInt(offset + AuthenticationRequestEncoder.LOCAL_PORT_OFFSET, AuthenticationRequestEncoder.BYTE_ORDER));

        object.setRemoteIp(buffer.getInt(offset + AuthenticationRequestEncoder.REMOTE_IP_OFFSET, AuthenticationRequestEncoder.BYTE_ORDER));

        object.setRemotePort(buffer.getInt(offset + AuthenticationRequestEncoder.REMOTE_PORT_OFFSET, AuthenticationRequestEncoder.BYTE_ORDER));

        // Variable data starts right after the root block. The two strings are read in a fixed
        // order, password then username, which is the order the encoder writes them.
        int resultingOffset = offset + AuthenticationRequestEncoder.ROOT_BLOCK_SIZE;

        AsciiStringFlyweight field = null;
        // A negative length marks an absent value: the field stays null and no bytes are consumed.
        // A length of 0 yields an empty, non-null string. For example, with offset 0, lengths 3
        // and -1 wrap the password over bytes 60..62, leave username null and return 63.
        short length = buffer.getShort(offset + AuthenticationRequestEncoder.PASSWORD_LENGTH_OFFSET, AuthenticationRequestEncoder.BYTE_ORDER);

        if (length >= 0) {
            field = password;
            field.wrap(buffer, resultingOffset, length);
            resultingOffset += length;
        }

        object.setPassword(field);

        // Reset so that an absent username is stored as null instead of reusing the password
        // flyweight.
        field = null;
        length = buffer.getShort(offset + AuthenticationRequestEncoder.USERNAME_LENGTH_OFFSET, AuthenticationRequestEncoder.BYTE_ORDER);

        if (length >= 0) {
            field = username;
            field.wrap(buffer, resultingOffset, length);
            resultingOffset += length;
        }

        object.setUsername(field);

        return (resultingOffset);

    }

    public int getAlignment(final int version) {
        return AuthenticationRequestEncoder.ALIGNMENT;

    }

    /**
     * Recomputes the layout locally. The running fieldsOffset yields the same offsets as the
     * encoder constants and ends at 60. The version argument is not consulted.
     */
    @Override
    public int decode(final MutableAuthenticationRequest object, final Buffer buffer, final int offset, final int version) {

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

        object.setCorrelationId(buffer.getLong(offset + CORRELATION_ID_OFFSET, AuthenticationRequestEncoder.BYTE_ORDER));

        object.setGatewayId(buffer.getLong(offset + GATEWAY_ID_OFFSET, AuthenticationRequestEncoder.BYTE_ORDER));

        object.setSenderId(buffer.getLong(offset + SENDER_ID_OFFSET, AuthenticationRequestEncoder.BYTE_ORDER));

        object.setSessionId(buffer.getLong(offset + SESSION_ID_OFFSET, AuthenticationRequestEncoder.BYTE_ORDER));

        object.setTargetId(buffer.getLong(offset + TARGET_ID_OFFSET, AuthenticationRequestEncoder.BYTE_ORDER));

        object.setLocalIp(buffer.getInt(offset + LOCAL_IP_OFFSET, AuthenticationRequestEncoder.BYTE_ORDER));

        object.setLocalPort(buffer.getInt(offset + LOCAL_PORT_OFFSET, AuthenticationRequestEncoder.BYTE_ORDER));

        object.setRemoteIp(buffer.getInt(offset + REMOTE_IP_OFFSET, AuthenticationRequestEncoder.BYTE_ORDER));

        object.setRemotePort(buffer.getInt(offset + REMOTE_PORT_OFFSET, AuthenticationRequestEncoder.BYTE_ORDER));

        int resultingOffset = offset + ROOT_BLOCK_SIZE;

        AsciiStringFlyweight field = null;
        // Same absent-or-empty rule as the unversioned decode. The password must be handled before
        // the username, because the username bytes start where the password ends.
        short length = buffer.getShort(offset + PASSWORD_LENGTH_OFFSET, AuthenticationRequestEncoder.BYTE_ORDER);

        if (length >= 0) {
            field = password;
            field.wrap(buffer, resultingOffset, length);
            resultingOffset += length;
        }

        object.setPassword(field);

        field = null;
        length = buffer.getShort(offset + USERNAME_LENGTH_OFFSET, AuthenticationRequestEncoder.BYTE_ORDER);

        if (length >= 0) {
            field = username;
            field.wrap(buffer, resultingOffset, length);
            resultingOffset += length;
        }

        object.setUsername(field);

        return (resultingOffset);

    }

}
