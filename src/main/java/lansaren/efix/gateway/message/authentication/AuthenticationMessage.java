/*
 * Declares the fields shared by authentication requests and responses: correlation, gateway and
 * session ids, each paired with a presence check. It also declares a copy method that subtypes
 * narrow to their own type.
 */
package lansaren.efix.gateway.message.authentication;

import lansaren.anvil.util.Copyable;
import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.annotation.Required;
import lansaren.gflog.Loggable;

public interface AuthenticationMessage extends Loggable, Copyable {

    @Required public long getCorrelationId();
    public boolean hasCorrelationId();

    @Required @Alphanumeric public long getGatewayId();
    public boolean hasGatewayId();

    @Required @Alphanumeric public long getSessionId();
    public boolean hasSessionId();

    public AuthenticationMessage copy();
}
