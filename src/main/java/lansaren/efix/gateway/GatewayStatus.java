/*
 * Lifecycle states of a Gateway: CREATED at construction, RUNNING after open, CLOSED after close.
 */
package lansaren.efix.gateway;

public enum  GatewayStatus {

    CREATED,
    RUNNING,
    CLOSED;

}
