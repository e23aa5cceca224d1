/*
 * Declares the field-less enable request, message type 8, as loggable and copyable, with copy
 * returning an EnableRequest.
 */
package lansaren.efix.gateway.message;

import lansaren.anvil.util.Copyable;
import lansaren.gflog.Loggable;

public interface EnableRequest extends Loggable, Copyable {

    static final short MESSAGE_TYPE = 8;

    @Override
    EnableRequest copy();

}
