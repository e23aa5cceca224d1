/*
 * Read-only view of an unregister request, message type 6, carrying only a session id plus a
 * has-method reporting whether it is set.
 */
package lansaren.efix.gateway.message;

import lansaren.anvil.util.Copyable;
import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.annotation.Required;
import lansaren.gflog.Loggable;

public interface UnregisterRequest extends Loggable, Copyable
{
   short MESSAGE_TYPE = 6;
   
   @Required
   @Alphanumeric
   long getSessionId();
   boolean hasSessionId();
   
   
   @Override
   UnregisterRequest copy();
}
