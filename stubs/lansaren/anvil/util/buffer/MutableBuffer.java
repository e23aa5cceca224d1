// Stand-in for the outside anvil utility library (not part of efix): only the members efix calls.
package lansaren.anvil.util.buffer;

import org.agrona.MutableDirectBuffer;

public interface MutableBuffer extends Buffer, MutableDirectBuffer {

    default void putBool(int index, boolean value) {
        putByte(index, (byte) (value ? 1 : 0));
    }
}
