/*
 * Declares the connection event message, type 2: session and connection ids, a status byte, and
 * local and remote ip and port, each with a has* check. The status values are 0 for connected and
 * 1 for disconnected, and copy returns a ConnectionEvent.
 */
package lansaren.efix.gateway.message;

import lansaren.anvil.util.Copyable;
import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.annotation.Required;
import lansaren.gflog.Loggable;

public interface ConnectionEvent extends Loggable, Copyable {

    short MESSAGE_TYPE = 2;

    byte CONNECTION_STATUS_CONNECTED = 0;

    byte CONNECTION_STATUS_DISCONNECTED = 1;

    @Required
    @Alphanumeric
    long getSessionId ();

    boolean hasSessionId ();

    @Required
    long getConnectionId ();

    boolean hasConnectionId ();

    @Required
    byte getConnectionStatus ();

    boolean hasConnectionStatus ();

    @Required
    int getLocalIp ();

    boolean hasLocalIp ();

    @Required
    int getLocalPort ();

    boolean hasLocalPort ();

    @Required
    int getRemoteIp ();

    boolean hasRemoteIp ();

    @Required
    int getRemotePort ();

    boolean hasRemotePort ();

    ConnectionEvent copy ();

}
