// Stand-in for the outside anvil utility library (not part of efix): only the members efix calls.
package lansaren.anvil.util;

/** Immutable copy of a character sequence; equal by content to any other {@link ByteSequence}. */
public final class AsciiString implements ByteSequence {

    private final String value;

    public AsciiString(CharSequence value) {
        this.value = value.toString();
    }

    public static AsciiString of(CharSequence value) {
        return value == null ? null : new AsciiString(value);
    }

    @Override
    public int length() {
        return value.length();
    }

    @Override
    public char charAt(int index) {
        return value.charAt(index);
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return new AsciiString(value.substring(start, end));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ByteSequence && CharSequenceUtil.equals(this, (ByteSequence) other);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
