/*
 * Appends FIX fields straight into a caller's buffer, with size serving as both the write position
 * and the length written so far. Each add method writes the tag digits and '=' through startField,
 * then the value, then SOH, moving size past every byte. For example, addInt(34, 12) from size 0
 * writes 34=12 plus SOH and leaves size at 6. Calling size(int) first places the next field
 * anywhere in the buffer.
 */
package lansaren.efix.message.builder;

import lansaren.anvil.util.buffer.MutableBuffer;

public class FastMessageBuilder implements MessageBuilder {

    private static final byte SOH = 1;

    protected final MutableBuffer buffer;
    protected int size;

    public FastMessageBuilder(MutableBuffer buffer) {
        this.buffer = buffer;
    }

    @Override
    public int capacity() {
        return buffer.capacity();
    }

    @Override
    public MutableBuffer buffer() {
        return buffer;
    }

    @Override
    public MessageBuilder size(int size) {
        this.size = size;
        return this;
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public MessageBuilder addInt(int tag, int value) {
        startField(tag);
        size += buffer.putIntAscii(size, value);
        buffer.putByte(size++, SOH);
        return this;
    }

    @Override
    public MessageBuilder addBoolean(int tag, boolean value) {
        startField(tag);
        buffer.putByte(size++, (byte) (value ? 'Y' : 'N'));
        buffer.putByte(size++, SOH);
        return this;
    }

    @Override
    public MessageBuilder addString(int tag, CharSequence value) {
        startField(tag);
        size += buffer.putStringWithoutLengthAscii(size, value);
        buffer.putByte(size++, SOH);
        return this;
    }

    private void startField(int tag) {
        size += buffer.putIntAscii(size, tag);
        buffer.putByte(size++, (byte) '=');
    }
}
