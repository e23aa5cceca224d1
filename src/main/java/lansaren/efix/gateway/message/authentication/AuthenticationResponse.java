/*
 * Describes an authentication response, message type 1: the shared ids plus a required ok flag,
 * which has no presence check, and optional text.
 */
package lansaren.efix.gateway.message.authentication;

import lansaren.anvil.util.Copyable;
import lansaren.anvil.util.annotation.Optional;
import lansaren.anvil.util.annotation.Required;
import lansaren.gflog.Loggable;

public interface AuthenticationResponse extends AuthenticationMessage, Loggable, Copyable {

    static final int MESSAGE_TYPE = 1;

    @Required public boolean isOk();

    @Optional public CharSequence getText();
    public boolean hasText();

    public AuthenticationResponse copy();
}
