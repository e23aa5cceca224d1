/*
 * Declares the disable request, type 7, which carries no fields.
 */
package lansaren.efix.gateway.message;

import lansaren.anvil.util.Copyable;
import lansaren.gflog.Loggable;

public interface DisableRequest extends Loggable, Copyable {

    short MESSAGE_TYPE = 7;

    DisableRequest copy ();

}
