// Stand-in for the outside anvil utility library (not part of efix): only the members efix calls.
package lansaren.anvil.util.io.nioserver.common;

public enum GatewayConnectionCheckResult {
    CONNECTION_PERMITTED,
    GATEWAY_DISABLED,
    INBOUND_QUEUE_OVERLOAD,
    INVALID_REMOTE_ADDRESS,
    SESSION_ALREADY_CONNECTED,
    SESSION_INFO_IS_MISSING
}
