/*
 * Writes an AuthenticationResponse into a MutableBuffer as a fixed 27-byte block followed by the
 * text bytes, and reports where that write ends. The block holds three 8-byte ids at 0, 8 and 16,
 * a 2-byte text length at 24 and the ok flag at 26, and the text characters start at byte 27. size
 * and both encode overloads agree on this layout, so a caller can check room with size and then
 * encode at the same offset.
 */
package lansaren.efix.gateway.message.authentication;

import lansaren.anvil.util.buffer.MutableBuffer;
import lansaren.anvil.util.codec.MonoEncoder;

public final class AuthenticationResponseEncoder extends MonoEncoder<AuthenticationResponse> {

    /**
     * Shared instance; the constructor is private, so no other instance can be built.
     */
    public final static AuthenticationResponseEncoder INSTANCE = new AuthenticationResponseEncoder();

    public static final int ALIGNMENT = 8;

    public static final int CORRELATION_ID_OFFSET = 0;
    public static final int GATEWAY_ID_OFFSET = CORRELATION_ID_OFFSET + 8;
    public static final int SESSION_ID_OFFSET = GATEWAY_ID_OFFSET + 8;
    public static final int TEXT_LENGTH_OFFSET = SESSION_ID_OFFSET + 8;
    public static final int OK_OFFSET = TEXT_LENGTH_OFFSET + 2;

    /**
     * 27 bytes: three longs, the 2-byte text length and the 1-byte flag.
     */
    public static final int ROOT_BLOCK_SIZE = OK_OFFSET + 1;

    private AuthenticationResponseEncoder() {
        super(AuthenticationResponse.MESSAGE_TYPE);
    }

    @Override
    public int size(AuthenticationResponse object, final int offset) {
        int size = offset + ROOT_BLOCK_SIZE;

        final CharSequence text = object.getText();
        if (text != null)
            size += text.length();

        return size;
    }

    @Override
    public int encode(AuthenticationResponse object, MutableBuffer buffer, int offset) {
        buffer.putLong(offset + CORRELATION_ID_OFFSET, object.getCorrelationId(), BYTE_ORDER);

        buffer.putLong(offset + GATEWAY_ID_OFFSET, object.getGatewayId(), BYTE_ORDER);
        buffer.putLong(offset + SESSION_ID_OFFSET, object.getSessionId(), BYTE_ORDER);

        buffer.putBool(offset + OK_OFFSET, object.isOk());
        int blockEnd = offset + ROOT_BLOCK_SIZE;

        final CharSequence text = object.getText();
        if (text == null) {
            // -1 in the length slot marks a null text, and nothing is written after the block; an
            // empty text writes 0 instead.
            buffer.putShort(offset + TEXT_LENGTH_OFFSET, (short) -1, BYTE_ORDER);
        }
        else {
            short size = (short) text.length();
            buffer.putShort(offset + TEXT_LENGTH_OFFSET, size, BYTE_ORDER);

            for (int i = 0; i < size; i++) {
                // Each char is narrowed to its low 8 bits, one byte per character, so the text
                // takes text.length() bytes, the count size adds.
                buffer.putByte(blockEnd++, (byte) text.charAt(i));
            }
        }

        return blockEnd;
    }

    public int getAlignment(final int journalVersion) {
        return ALIGNMENT;
    }

    @Override
    public int encode (AuthenticationResponse object, MutableBuffer buffer, int offset, final int journalVersion) {

        int fieldsOffset = 0;

        final int CORRELATION_ID_OFFSET = fieldsOffset;
        fieldsOffset += 8;

        final int GATEWAY_ID_OFFSET = fieldsOffset;
        fieldsOffset += 8;

        final int SESSION_ID_OFFSET = fieldsOffset;
        fieldsOffset += 8;

        final int TEXT_LENGTH_OFFSET = fieldsOffset;
        fieldsOffset += 2;

        final int OK_OFFSET = fieldsOffset;
        fieldsOffset += 1;

        final int ROOT_BLOCK_SIZE = fieldsOffset;

        buffer.putLong(offset + CORRELATION_ID_OFFSET, object.getCorrelationId(), BYTE_ORDER);

        buffer.putLong(offset + GATEWAY_ID_OFFSET, object.getGatewayId(), BYTE_ORDER);
        buffer.putLong(offset + SESSION_ID_OFFSET, object.getSessionId(), BYTE_ORDER);

        buffer.putBool(offset + OK_OFFSET, object.isOk());
        int blockEnd = offset + ROOT_BLOCK_SIZE;

        final CharSequence text = object.getText();
        if (text == null) {
            buffer.putShort(offset + TEXT_LENGTH_OFFSET, (short) -1, BYTE_ORDER);
        }
        else {
            short size = (short) text.length();
            buffer.putShort(offset + TEXT_LENGTH_OFFSET, size, BYTE_ORDER);

            for (int i = 0; i < size; i++) {
                buffer.putByte(blockEnd++, (byte) text.charAt(i));
            }
        }

        return blockEnd;
    }

}
