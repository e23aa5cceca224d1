/*
 * Declares the disconnect request, type 4, which names a session and a connection by their ids,
 * each with a has* check, and a copy that returns a DisconnectRequest.
 */
package lansaren.efix.gateway.message;

import lansaren.anvil.util.Copyable;
import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.annotation.Required;
import lansaren.gflog.Loggable;

public interface DisconnectRequest extends Loggable, Copyable {

    short MESSAGE_TYPE = 4;

    @Required
    @Alphanumeric
    long getSessionId ();

    boolean hasSessionId ();

    @Required
    long getConnectionId ();

    boolean hasConnectionId ();

    DisconnectRequest copy ();

}
