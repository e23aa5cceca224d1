package lansaren.efix.message;

import lansaren.anvil.util.buffer.MutableBuffer;

public class TrailerTemplate {

    private static final int SIZE = 7; // 10=nnn<SOH>

    /** Writes CheckSum(10) for the raw byte sum and returns the end offset. */
    public static int copyTo(int sum, MutableBuffer buffer, int offset) {
        buffer.putByte(offset, (byte) '1');
        buffer.putByte(offset + 1, (byte) '0');
        buffer.putByte(offset + 2, (byte) '=');
        buffer.putNaturalPaddedIntAscii(offset + 3, 3, sum & 0xFF);
        buffer.putByte(offset + 6, (byte) 1);
        return offset + SIZE;
    }
}
