// Stand-in for the outside anvil utility library (not part of efix): only the members efix calls.
package lansaren.anvil.util;

import lansaren.anvil.util.buffer.Buffer;

public final class Checksum {

    private Checksum() {
    }

    /** Unsigned byte sum, not reduced modulo 256. */
    public static int sum(Buffer buffer, int offset, int length) {
        int sum = 0;
        for (int i = offset, end = offset + length; i < end; i++) {
            sum += buffer.getByte(i) & 0xFF;
        }
        return sum;
    }
}
