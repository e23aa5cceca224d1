/*
 * Decodes an authentication response into a reusable MutableAuthenticationResponse. It reads the
 * three ids and the ok flag from the root block, then the optional text that follows the block. It
 * returns the offset just past the text. The text is exposed through the decoder's single
 * flyweight field, which is rewrapped on each decode.
 */
package lansaren.efix.gateway.message.authentication;

import lansaren.anvil.util.AsciiStringFlyweight;
import lansaren.anvil.util.buffer.Buffer;
import lansaren.anvil.util.codec.MonoDecoder;

public final class AuthenticationResponseDecoder extends MonoDecoder<MutableAuthenticationResponse> {
    protected final AsciiStringFlyweight text = new AsciiStringFlyweight();

    public AuthenticationResponseDecoder() {
        this(new MutableAuthenticationResponse());
    }

    public AuthenticationResponseDecoder(final MutableAuthenticationResponse object) {
        super(AuthenticationResponse.MESSAGE_TYPE, object);
    }

    @Override
    public MutableAuthenticationResponse newObject() {
        return new MutableAuthenticationResponse();
    }

    @Override
    public int decode(final MutableAuthenticationResponse object, final Buffer buffer, final int offset) {

        // Root-block positions come from the encoder's published constants, keeping one source for
        // the layout.
        object.setCorrelationId(buffer.getLong(offset + AuthenticationResponseEncoder.CORRELATION_ID_OFFSET, AuthenticationResponseEncoder.BYTE_ORDER));

        object.setGatewayId(buffer.getLong(offset + AuthenticationResponseEncoder.GATEWAY_ID_OFFSET, AuthenticationResponseEncoder.BYTE_ORDER));

        object.setSessionId(buffer.getLong(offset + AuthenticationResponseEncoder.SESSION_ID_OFFSET, AuthenticationResponseEncoder.BYTE_ORDER));

        // The flag is a single byte, so no byte order is passed.
        object.setOk(buffer.getBool(offset + AuthenticationResponseEncoder.OK_OFFSET));

        int resultingOffset = offset + AuthenticationResponseEncoder.ROOT_BLOCK_SIZE;

        AsciiStringFlyweight field = null;
        // A negative length leaves the text null and consumes no bytes; a length of 0 gives empty,
        // non-null text.
        short length = buffer.getShort(offset + AuthenticationResponseEncoder.TEXT_LENGTH_OFFSET, AuthenticationResponseEncoder.BYTE_ORDER);

        if (length >= 0) {
            field = text;
            field.wrap(buffer, resultingOffset, length);
            resultingOffset += length;
        }

        object.setText(field);

        return (resultingOffset);

    }

    public int getAlignment(final int version) {
        return AuthenticationResponseEncoder.ALIGNMENT;

    }

    /**
     * Rebuilds the layout locally: ids at 0, 8 and 16, the 2-byte text length at 24 and the 1-byte
     * ok flag at 26, for a 27-byte root block. Text therefore starts at offset + 27, so with
     * offset 0 and a text length of 6 the method returns 33. The version argument is not read.
     */
    @Override
    public int decode(final MutableAuthenticationResponse object, final Buffer buffer, final int offset, final int version) {

        int fieldsOffset;

        fieldsOffset = 0;
        final int CORRELATION_ID_OFFSET = fieldsOffset; fieldsOffset += 8;
        final int GATEWAY_ID_OFFSET = fieldsOffset; fieldsOffset += 8;
        final int SESSION_ID_OFFSET = fieldsOffset; fieldsOffset += 8;
        final int TEXT_LENGTH_OFFSET = fieldsOffset; fieldsOffset += 2;
        final int OK_OFFSET = fieldsOffset; fieldsOffset += 1;

        final int ROOT_BLOCK_SIZE = fieldsOffset;

        object.setCorrelationId(buffer.getLong(offset + CORRELATION_ID_OFFSET, AuthenticationResponseEncoder.BYTE_ORDER));

        object.setGatewayId(buffer.getLong(offset + GATEWAY_ID_OFFSET, AuthenticationResponseEncoder.BYTE_ORDER));

        object.setSessionId(buffer.getLong(offset + SESSION_ID_OFFSET, AuthenticationResponseEncoder.BYTE_ORDER));

        // The ok flag sits after the text length in the layout. Reading it first is harmless,
        // because every root-block read uses an absolute offset.
        object.setOk(buffer.getBool(offset + OK_OFFSET));

        int resultingOffset = offset + ROOT_BLOCK_SIZE;

        AsciiStringFlyweight field = null;
        // Absent-or-empty rule as in the unversioned decode; the text is wrapped starting right
        // after the 27-byte root block.
        short length = buffer.getShort(offset + TEXT_LENGTH_OFFSET, AuthenticationResponseEncoder.BYTE_ORDER);

        if (length >= 0) {
            field = text;
            field.wrap(buffer, resultingOffset, length);
            resultingOffset += length;
        }

        object.setText(field);

        return (resultingOffset);

    }

}
