/*
 * Holds the settings one session is built from, on top of the shared BasicContext fields. The
 * Gateway constructor copies the session engine's context into this one. It then takes the
 * engine's cached clock, senders, message builder and lookup by reference, so the session shares
 * those objects with its engine. conclude checks the required values and fills defaults. The
 * cached clock falls back to the plain clock, a header template is sized from the message
 * builder's capacity, and a missing gateway control becomes the no-op one.
 */
package lansaren.efix.gateway.session;

import lansaren.anvil.util.Formatting;
import lansaren.anvil.util.clock.EpochClock;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.efix.gateway.BasicContext;
import lansaren.efix.gateway.Gateway;
import lansaren.efix.gateway.monitor.noop.NoOpGatewayControl;
import lansaren.efix.message.HeaderTemplate;
import lansaren.efix.message.TrailerTemplate;

import java.util.Objects;

public class SessionContext extends BasicContext {

    protected EpochClock            cachedEpochClock;
    protected AuthenticationSender  authenticationSender;
    protected TransportSender       transportSender;
    protected CharSequence          remoteAddress;
    protected int                   localPort = 9999;
    protected CharSequence          username;
    protected CharSequence          password;
    protected HeaderTemplate        headerTemplate;
    protected TrailerTemplate       trailerTemplate;

    /**
     * Leaves every field unset, for subclasses that fill them through the setters before conclude.
     */
    protected SessionContext() {}

    public SessionContext(Gateway gateway) {
        SessionEngine engine = gateway.getSessionEngine();
        SessionEngineContext context = engine.getContext();

        // Copies the engine context's settings first. The assignments after it then take over the
        // engine-owned objects.
        context.copyTo(this);
        this.cachedEpochClock = context.getCachedEpochClock();
        this.authenticationSender = context.getAuthenticationSender();
        this.transportSender = context.getTransportSender();
        this.messageBuilder = context.getMessageBuilder();
        this.messageLookup = context.getMessageLookup();
    }

    public EpochClock getCachedEpochClock() {
        return cachedEpochClock;
    }

    public void setCachedEpochClock(EpochClock cachedEpochClock) {
        this.cachedEpochClock = cachedEpochClock;
    }


    public AuthenticationSender getAuthenticationSender() {
        return authenticationSender;
    }

    public void setAuthenticationSender(AuthenticationSender authenticationSender) {
        this.authenticationSender = authenticationSender;
    }


    public TransportSender getTransportSender() {
        return transportSender;
    }

    public void setTransportSender(TransportSender transportSender) {
        this.transportSender = transportSender;
    }


    public CharSequence getRemoteAddress() {
        return remoteAddress;
    }

    public void setRemoteAddress(CharSequence remoteAddress) {
        this.remoteAddress = remoteAddress;
    }

    public int getLocalPort() {
        return localPort;
    }

    public void setLocalPort(int localPort) {
        this.localPort = localPort;
    }

    public CharSequence getUsername() {
        return username;
    }

    public void setUsername(CharSequence username) {
        this.username = username;
    }

    public CharSequence getPassword() {
        return password;
    }

    public void setPassword(CharSequence password) {
        this.password = password;
    }

    public HeaderTemplate getHeaderTemplate() {
        return headerTemplate;
    }

    public void setHeaderTemplate(HeaderTemplate headerTemplate) {
        this.headerTemplate = headerTemplate;
    }

    @Override
    public void conclude() {
        // Parent conclusion runs first, ahead of the session-specific checks and defaults below.
        super.conclude();

        // Both comp ids must be present, because the default header template is built from them.
        AlphanumericCodec.verifyNotEmpty(senderCompId);
        AlphanumericCodec.verifyNotEmpty(targetCompId);
        // A session cannot send without a transport sender, so a missing one fails here rather
        // than during the first send.
        Objects.requireNonNull(transportSender);

        if (cachedEpochClock == null) {
            // Without a separate cached clock, the session reads time from the same clock as
            // epochClock.
            cachedEpochClock = epochClock;
        }

        if (headerTemplate == null) {
            int maxMessageSize = messageBuilder.capacity();
            // The body length field is sized for the largest possible body. With a capacity of
            // 4096, the largest value is 4095, which takes four digits.
            int maxBodyLengthLength = Formatting.lengthOfUInt(maxMessageSize - 1);
            headerTemplate = new HeaderTemplate(beginString, senderCompId, targetCompId, maxBodyLengthLength);
        }

        if (gatewayControl == null) {
            // Ensures later code can use gatewayControl without null checks.
            gatewayControl = NoOpGatewayControl.INSTANCE;
        }
    }

}
