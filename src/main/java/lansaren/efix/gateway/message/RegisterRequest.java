/*
 * Read-only view of a register request, message type 5, where each field pairs a getter with a
 * has-method that reports whether a value is set. Implementations can be logged and copied.
 */
package lansaren.efix.gateway.message;

import lansaren.anvil.util.Copyable;
import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.annotation.Required;
import lansaren.gflog.Loggable;

public interface RegisterRequest extends Loggable, Copyable
{
   short MESSAGE_TYPE = 5;
   
   @Required
   @Alphanumeric
   long getSessionId();
   boolean hasSessionId();
   
   
   @Required
   CharSequence getSenderCompId();
   boolean hasSenderCompId();
   
   
   @Required
   CharSequence getTargetCompId();
   boolean hasTargetCompId();
   
   
   @Required
   CharSequence getLocalAddress();
   boolean hasLocalAddress();
   
   
   @Required
   int getLocalPort();
   boolean hasLocalPort();
   
   
   @Required
   CharSequence getRemoteAddress();
   boolean hasRemoteAddress();
   
   
   @Override
   RegisterRequest copy();
}
