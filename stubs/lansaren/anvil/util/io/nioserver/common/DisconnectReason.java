// Stand-in for the outside anvil utility library (not part of efix): only the members efix calls.
package lansaren.anvil.util.io.nioserver.common;

public enum DisconnectReason {
    /** The session asked for it. */
    SESSION_REQUEST,
    /** The counterpart closed the connection. */
    END_OF_STREAM,
    /** Reading or writing the socket failed. */
    SOCKET_ERROR,
    /** An inbound message is larger than the receiver buffer. */
    MESSAGE_TOO_LARGE,
    /** Inbound bytes are not a FIX message (header or trailer broken). */
    INVALID_MESSAGE,
    /** Unsent outbound bytes outgrew the connection's buffer. */
    OUTBOUND_BACK_PRESSURE
}
