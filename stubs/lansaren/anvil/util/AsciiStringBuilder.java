// Stand-in for the outside anvil utility library (not part of efix): only the members efix calls.
package lansaren.anvil.util;

/** Reusable text builder; a null CharSequence appends "null". */
public class AsciiStringBuilder implements CharSequence {

    private final StringBuilder builder = new StringBuilder();

    public AsciiStringBuilder clear() {
        builder.setLength(0);
        return this;
    }

    public AsciiStringBuilder append(CharSequence value) {
        builder.append(value);
        return this;
    }

    public AsciiStringBuilder append(int value) {
        builder.append(value);
        return this;
    }

    public AsciiStringBuilder append(Object value) {
        builder.append(value);
        return this;
    }

    @Override
    public int length() {
        return builder.length();
    }

    @Override
    public char charAt(int index) {
        return builder.charAt(index);
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return builder.subSequence(start, end);
    }

    @Override
    public String toString() {
        return builder.toString();
    }
}
