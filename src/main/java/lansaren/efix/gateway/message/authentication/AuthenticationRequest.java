/*
 * Describes an authentication request, message type 3. On top of the shared authentication fields
 * it adds sender and target ids, an optional username and password, and local and remote address
 * and port values. The codecs write username and password as length-prefixed bytes and use a
 * length of -1 when a value is null.
 */
package lansaren.efix.gateway.message.authentication;

import lansaren.anvil.util.Copyable;
import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.annotation.Optional;
import lansaren.anvil.util.annotation.Required;
import lansaren.gflog.Loggable;

public interface AuthenticationRequest extends AuthenticationMessage, Loggable, Copyable {
    /**
     * Type tag that both the request encoder and decoder pass to their base codec constructor.
     */
    static final int MESSAGE_TYPE = 3;

    @Required @Alphanumeric public long getSenderId();
    public boolean hasSenderId();

    @Required @Alphanumeric public long getTargetId();
    public boolean hasTargetId();

    @Optional public CharSequence getUsername();
    public boolean hasUsername();
    
    @Optional public CharSequence getPassword();
    public boolean hasPassword();
    
    @Required public int getLocalIp();
    public boolean hasLocalIp();

    @Required public int getLocalPort();
    public boolean hasLocalPort();

    @Required public int getRemoteIp();
    public boolean hasRemoteIp();

    @Required public int getRemotePort();
    public boolean hasRemotePort();

    public AuthenticationRequest copy();
}
