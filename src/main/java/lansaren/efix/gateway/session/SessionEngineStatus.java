/*
 * Lists the five states a session engine reports, declared in order from CREATED to
 * READY_TO_CLOSE.
 */
package lansaren.efix.gateway.session;

public enum SessionEngineStatus {
    CREATED,
    WORKING,
    PREPARING_TO_CLOSE,
    CLOSING,
    READY_TO_CLOSE
}
