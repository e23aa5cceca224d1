// Stand-in for the outside anvil utility library (not part of efix): only the members efix calls.
package lansaren.anvil.util.concurrent.buffer;

import java.util.concurrent.atomic.AtomicLong;

import lansaren.anvil.util.buffer.AtomicBuffer;
import lansaren.anvil.util.buffer.Buffer;
import lansaren.anvil.util.buffer.UnsafeBuffer;
import org.agrona.BitUtil;

/**
 * One producer thread, one consumer thread. A record is an 8-byte header (int body length, int type)
 * and the body, padded to 8 bytes. A wrap leaves a padding record whose length field is minus its size.
 * A claim is published only by commit, so an aborted claim leaves nothing behind.
 */
public class SPSCRingBuffer implements RingBuffer {

    private static final int HEADER_LENGTH = 8;
    private static final int ALIGNMENT = 8;

    private final AtomicBuffer buffer;
    private final int capacity;
    private final int mask;
    private final AtomicLong head = new AtomicLong();
    private final AtomicLong tail = new AtomicLong();

    private long headCache;
    private long claimedTail;

    public SPSCRingBuffer(int capacityBytes) {
        capacity = BitUtil.findNextPositivePowerOfTwo(capacityBytes);
        mask = capacity - 1;
        buffer = UnsafeBuffer.allocateDirect(capacity);
    }

    @Override
    public int claim(int messageType, int length) {
        int recordLength = BitUtil.align(HEADER_LENGTH + length, ALIGNMENT);
        long position = tail.get();
        int index = (int) position & mask;
        int toEnd = capacity - index;
        int padding = recordLength > toEnd ? toEnd : 0;
        long required = position + padding + recordLength - capacity;
        if (required > headCache && required > (headCache = head.get())) {
            return -1;
        }

        if (padding > 0) {
            buffer.putInt(index, -padding);
            index = 0;
        }

        buffer.putInt(index, length);
        buffer.putInt(index + 4, messageType);
        claimedTail = position + padding + recordLength;
        return index;
    }

    /** Publishes the last claim. */
    @Override
    public void commit(int recordOffset) {
        tail.lazySet(claimedTail);
    }

    /** Drops the last claim: it was never published. */
    @Override
    public void abort(int recordOffset) {
    }

    @Override
    public AtomicBuffer buffer() {
        return buffer;
    }

    @Override
    public boolean write(int messageType, Buffer src, int offset, int length) {
        int recordOffset = claim(messageType, length);
        if (recordOffset < 0) {
            return false;
        }

        buffer.putBytes(recordOffset + HEADER_LENGTH, src, offset, length);
        commit(recordOffset);
        return true;
    }

    /** A record whose handler throws is still consumed. */
    @Override
    public int read(MessageHandler handler, int limit) {
        long position = head.get();
        long end = tail.get();
        int count = 0;
        try {
            while (count < limit && position < end) {
                int index = (int) position & mask;
                int length = buffer.getInt(index);
                if (length < 0) {
                    position -= length;
                    continue;
                }

                position += BitUtil.align(HEADER_LENGTH + length, ALIGNMENT);
                count++;
                handler.onMessage(buffer.getInt(index + 4), buffer, index + HEADER_LENGTH, length);
            }
        } finally {
            head.lazySet(position);
        }
        return count;
    }

    @Override
    public int capacity() {
        return capacity;
    }

    @Override
    public int size() {
        // head first: tail read after it is never behind it
        long position = head.get();
        return (int) (tail.get() - position);
    }
}
