/*
 * Tests QueueTools on a 64-byte SPSCRingBuffer. blockingWrite on a full queue must pass its failed
 * attempts, numbered from 1, to its callback, and must write once a consumer thread has drained
 * the filler records. hasFreeSpace must report the largest payload that fits without leaving a
 * record in the queue.
 */
package lansaren.efix.gateway.util;

import lansaren.anvil.util.buffer.UnsafeBuffer;
import lansaren.anvil.util.concurrent.buffer.SPSCRingBuffer;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class QueueToolsTest {

    private final SPSCRingBuffer queue = new SPSCRingBuffer(64); // four 8-byte records fill it
    private final UnsafeBuffer record = UnsafeBuffer.allocateDirect(8);

    @Test
    void blockingWriteReportsEachFailedAttemptAndWritesOnceRoomIsMade() throws Exception {
        // The loop stops at the first write that does not fit, so the queue is full when
        // blockingWrite starts.
        while (queue.write(1, record, 0, 8)) {
            // fill
        }
        List<Integer> attempts = new CopyOnWriteArrayList<>();
        AtomicInteger drained = new AtomicInteger();
        Thread consumer = new Thread(() -> {
            while (drained.get() < 4) {
                drained.addAndGet(queue.read((type, buffer, offset, length) -> { }, 10));
            }
        });
        record.putLong(0, 42);

        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> QueueTools.blockingWrite(queue, 2, record, 0, 8, attempt -> {
            attempts.add(attempt);
            if (attempt == 3) {
                // Starting the consumer from the third callback guarantees at least three failed
                // attempts, which the size check below relies on.
                consumer.start();
            }
        }));
        consumer.join();

        assertTrue(attempts.size() >= 3);
        for (int i = 0; i < attempts.size(); i++) {
            assertEquals(i + 1, attempts.get(i));
        }
        assertEquals(1, queue.read((type, buffer, offset, length) -> {
            assertEquals(2, type);
            assertEquals(42, buffer.getLong(offset));
        }, 10));
    }

    @Test
    void hasFreeSpaceLeavesNothingInTheQueue() {
        // One 8-byte payload takes 16 bytes, so each record costs 8 bytes beyond its payload; on
        // an empty 64-byte queue the largest fitting payload is 64 - 8 = 56.
        assertTrue(QueueTools.hasFreeSpace(queue, 56));
        assertFalse(QueueTools.hasFreeSpace(queue, 57));
        assertEquals(0, queue.size());
        assertEquals(0, queue.read((type, buffer, offset, length) -> fail("probe was read"), 10));

        assertTrue(queue.write(1, record, 0, 8));
        // After one 16-byte record, 48 bytes remain, so 48 - 8 = 40 is the largest payload that
        // fits.
        assertTrue(QueueTools.hasFreeSpace(queue, 40));
        assertFalse(QueueTools.hasFreeSpace(queue, 41));
        assertEquals(16, queue.size());
        assertEquals(1, queue.read((type, buffer, offset, length) -> assertEquals(1, type), 10));
    }
}
