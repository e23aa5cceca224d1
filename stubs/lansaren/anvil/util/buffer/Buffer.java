// Stand-in for the outside anvil utility library (not part of efix): only the members efix calls.
package lansaren.anvil.util.buffer;

import org.agrona.DirectBuffer;

public interface Buffer extends DirectBuffer {

    default boolean getBool(int index) {
        return getByte(index) != 0;
    }
}
