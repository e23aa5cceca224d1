/*
 * Helpers for a RingBuffer: a write that retries until accepted, reporting each refusal to a
 * listener, and a free-space probe.
 */
package lansaren.efix.gateway.util;

import lansaren.anvil.util.buffer.Buffer;
import lansaren.anvil.util.concurrent.buffer.RingBuffer;

public class QueueTools {
  public static void blockingWrite(RingBuffer queue, int messageType, Buffer buffer, int offset, int length,
      BackPressureListener bpListener) {
    int attempts = 0;

    while (!queue.write(messageType, buffer, offset, length)) {
      // Counts from 1, so the first refusal reports attempt 1.
      attempts++;

      bpListener.backPressure(attempts);

      Thread.yield();
    }
  }

  public static boolean hasFreeSpace(RingBuffer queue, int requiredFreeSpaceSize) {
    // probe by claiming the space and releasing the claim right away
    int result = queue.claim(-1, requiredFreeSpaceSize);

    // Only a non-negative claim result is treated as a held claim.
    if (result >= 0) {
      queue.abort(result);
      return true;
    }

    return false;
  }
}
