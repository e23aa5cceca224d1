/*
 * Byte widths of the connection and session id fields, Long.BYTES each.
 */
package lansaren.efix.gateway.message;

public class GatewayQueueHeaders {
    public static final int CONNECTION_ID_FIELD_SIZE = Long.BYTES;
    public static final int SESSION_ID_FIELD_SIZE = Long.BYTES;
}
