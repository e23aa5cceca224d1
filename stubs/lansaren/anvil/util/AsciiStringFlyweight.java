// Stand-in for the outside anvil utility library (not part of efix): only the members efix calls.
package lansaren.anvil.util;

import lansaren.anvil.util.buffer.Buffer;

/** View of ASCII bytes in a buffer, valid until the next wrap; equal by content to any other {@link ByteSequence}. */
public class AsciiStringFlyweight implements ByteSequence {

    private Buffer buffer;
    private int offset;
    private int length;

    public AsciiStringFlyweight wrap(Buffer buffer, int offset, int length) {
        this.buffer = buffer;
        this.offset = offset;
        this.length = length;
        return this;
    }

    public AsciiStringFlyweight wrap(Buffer buffer) {
        return wrap(buffer, 0, buffer.capacity());
    }

    @Override
    public int length() {
        return length;
    }

    @Override
    public char charAt(int index) {
        if (index < 0 || index >= length) {
            throw new IndexOutOfBoundsException(index);
        }
        return (char) (buffer.getByte(offset + index) & 0xFF);
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return new AsciiString(toString().substring(start, end));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ByteSequence && CharSequenceUtil.equals(this, (ByteSequence) other);
    }

    @Override
    public int hashCode() {
        return CharSequenceUtil.hashCode(this);
    }

    @Override
    public String toString() {
        return length == 0 ? "" : buffer.getStringWithoutLengthAscii(offset, length);
    }
}
