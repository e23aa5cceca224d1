// Stand-in for the outside anvil utility library (not part of efix): only the members efix calls.
package lansaren.anvil.util.buffer;

import java.nio.ByteBuffer;

public class UnsafeBuffer extends org.agrona.concurrent.UnsafeBuffer implements AtomicBuffer {

    public UnsafeBuffer() {
    }

    private UnsafeBuffer(byte[] array) {
        super(array);
    }

    private UnsafeBuffer(ByteBuffer buffer) {
        super(buffer);
    }

    /** Zeroed direct buffer. */
    public static UnsafeBuffer allocateDirect(int capacity) {
        return new UnsafeBuffer(ByteBuffer.allocateDirect(capacity));
    }

    public static UnsafeBuffer allocateDirectAligned(int capacity, int alignment) {
        return new UnsafeBuffer(org.agrona.BufferUtil.allocateDirectAligned(capacity, alignment));
    }

    public static UnsafeBuffer heapCopyOf(Buffer buffer) {
        UnsafeBuffer copy = new UnsafeBuffer(new byte[buffer.capacity()]);
        copy.putBytes(0, buffer, 0, buffer.capacity());
        return copy;
    }
}
