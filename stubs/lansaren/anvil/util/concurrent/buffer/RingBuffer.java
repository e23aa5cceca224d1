// Stand-in for the outside anvil utility library (not part of efix): only the members efix calls.
package lansaren.anvil.util.concurrent.buffer;

import lansaren.anvil.util.buffer.AtomicBuffer;
import lansaren.anvil.util.buffer.Buffer;

public interface RingBuffer {

    /** Returns the record offset (the body starts 8 bytes later), or a negative value when there is no room. */
    int claim(int messageType, int length);

    void commit(int recordOffset);

    void abort(int recordOffset);

    AtomicBuffer buffer();

    boolean write(int messageType, Buffer buffer, int offset, int length);

    int read(MessageHandler handler, int limit);

    int capacity();

    int size();
}
