/*
 * Receives the running retry count each time a queue write is refused.
 */
package lansaren.efix.gateway.util;

public interface BackPressureListener {
  void backPressure(int attemptNumber);
}
