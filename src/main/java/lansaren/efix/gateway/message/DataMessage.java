/*
 * Declares the data message, type 3: session and connection ids plus a Buffer of payload bytes,
 * each with a has* check, and a copy that returns a DataMessage.
 */
package lansaren.efix.gateway.message;

import lansaren.anvil.util.Copyable;
import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.annotation.Required;
import lansaren.anvil.util.buffer.Buffer;
import lansaren.gflog.Loggable;

public interface DataMessage extends Loggable, Copyable {

    short MESSAGE_TYPE = 3;

    @Required
    @Alphanumeric
    long getSessionId ();

    boolean hasSessionId ();

    @Required
    long getConnectionId ();

    boolean hasConnectionId ();

    @Required
    Buffer getData ();

    boolean hasData ();

    DataMessage copy ();

}
