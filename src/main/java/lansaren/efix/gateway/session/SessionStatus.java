/*
 * Seven session states, grouped as disconnected transport states and connected ones that run
 * through authentication to logout.
 */
package lansaren.efix.gateway.session;

public enum SessionStatus {
    // Transport disconnected
    TRANSPORT_DISCONNECTED,
    TRANSPORT_DISCONNECT_REQUESTING,
    TRANSPORT_DISCONNECT_REQUESTED,

    // Transport connected
    TRANSPORT_CONNECTED,

    SESSION_AUTHENTICATION,
    SESSION_CONNECTED,
    SESSION_LOGOUT_REQUESTED
}
