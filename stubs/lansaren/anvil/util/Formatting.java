// Stand-in for the outside anvil utility library (not part of efix): only the members efix calls.
package lansaren.anvil.util;

import org.agrona.AsciiEncoding;

public final class Formatting {

    private Formatting() {
    }

    /** Number of decimal digits of a non-negative value. */
    public static int lengthOfUInt(int value) {
        return AsciiEncoding.digitCount(value);
    }
}
