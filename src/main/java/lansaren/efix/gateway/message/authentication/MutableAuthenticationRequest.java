package lansaren.efix.gateway.message.authentication;

import lansaren.anvil.util.AppendableEntryBuilder;
import lansaren.anvil.util.AsciiString;
import lansaren.anvil.util.CharSequenceUtil;
import lansaren.anvil.util.JsonUtil;
import lansaren.anvil.util.Reusable;
import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.annotation.Optional;
import lansaren.anvil.util.annotation.Required;
import lansaren.gflog.AppendableEntry;

/**
 * <p>
 *  Authentication request sent by the client. The server responds with AuthenticationResponse.
 * </p>
 */
public class
MutableAuthenticationRequest
    extends MutableAuthenticationMessage
    implements AuthenticationRequest, Reusable
{

    /**
     * <p>
     * The sender id of the message.
     * </p>
     */
    @Required
    @Alphanumeric
    protected long senderId = Long.MIN_VALUE;

    /**
     * <p>
     * The target id of the message.
     * </p>
     */
    @Required
    @Alphanumeric
    protected long targetId = Long.MIN_VALUE;

    /**
     * <p>
     * The username.
     * </p>
     */
    @Optional
    protected CharSequence username = null;

    /**
     * <p>
     * The user password.
     * </p>
     */
    @Optional
    protected CharSequence password = null;

    /**
     * <p>
     * The local ip address. This is the address on the client side.
     * </p>
     */
    @Required
    protected int localIp = Integer.MIN_VALUE;

    /**
     * <p>
     * The local port. This is the port on the client side.
     * </p>
     */
    @Required
    protected int localPort = Integer.MIN_VALUE;

    /**
     * <p>
     * The remote ip address. This is the address on the server side.
     * </p>
     */
    @Required
    protected int remoteIp = Integer.MIN_VALUE;

    /**
     * <p>
     * The remote port. This is the port on the server side.
     * </p>
     */
    @Required
    protected int remotePort = Integer.MIN_VALUE;


    public MutableAuthenticationRequest () {}

    /**
     * Username and password pass through AsciiString.of here. copyFrom stores the source's
     * references instead.
     */
    public MutableAuthenticationRequest (AuthenticationRequest object) {
        super (object);

        this.senderId = object.getSenderId ();
        this.targetId = object.getTargetId ();
        this.username = AsciiString.of(object.getUsername ());
        this.password = AsciiString.of(object.getPassword ());
        this.localIp = object.getLocalIp ();
        this.localPort = object.getLocalPort ();
        this.remoteIp = object.getRemoteIp ();
        this.remotePort = object.getRemotePort ();
    }

    /**
     * <p>
     * The sender id of the message.
     * </p>
     */
    public final void
    setSenderId (@Required @Alphanumeric long senderId)
    {
        this.senderId = senderId;
    }

    /**
     * <p>
     * The sender id of the message.
     * </p>
     */
    @Override
    @Required
    @Alphanumeric
    public final long
    getSenderId ()
    {
        return (senderId);
    }

    /**
     * Like every has method, this only compares against the unset marker. A sender id set to
     * Long.MIN_VALUE reads as absent and is left out of appendTo.
     */
    @Override
    public final boolean
    hasSenderId ()
    {
        return (this.senderId != Long.MIN_VALUE);
    }

    /**
     * <p>
     * The target id of the message.
     * </p>
     */
    public final void
    setTargetId (@Required @Alphanumeric long targetId)
    {
        this.targetId = targetId;
    }

    /**
     * <p>
     * The target id of the message.
     * </p>
     */
    @Override
    @Required
    @Alphanumeric
    public final long
    getTargetId ()
    {
        return (targetId);
    }

    @Override
    public final boolean
    hasTargetId ()
    {
        return (this.targetId != Long.MIN_VALUE);
    }

    /**
     * <p>
     * The username.
     * </p>
     */
    public final void
    setUsername (@Optional CharSequence username)
    {
        this.username = username;
    }

    /**
     * <p>
     * The username.
     * </p>
     */
    @Override
    @Optional
    public final CharSequence
    getUsername ()
    {
        return (username);
    }

    @Override
    public final boolean
    hasUsername ()
    {
        return (this.username != null);
    }

    /**
     * <p>
     * The user password.
     * </p>
     */
    public final void
    setPassword (@Optional CharSequence password)
    {
        this.password = password;
    }

    /**
     * <p>
     * The user password.
     * </p>
     */
    @Override
    @Optional
    public final CharSequence
    getPassword ()
    {
        return (password);
    }

    @Override
    public final boolean
    hasPassword ()
    {
        return (this.password != null);
    }

    /**
     * <p>
     * The local ip address. This is the address on the client side.
     * </p>
     */
    public final void
    setLocalIp (@Required int localIp)
    {
        this.localIp = localIp;
    }

    /**
     * <p>
     * The local ip address. This is the address on the client side.
     * </p>
     */
    @Override
    @Required
    public final int
    getLocalIp ()
    {
        return (localIp);
    }

    @Override
    public final boolean
    hasLocalIp ()
    {
        // An address or port equal to Integer.MIN_VALUE cannot be told apart from unset.
        return (this.localIp != Integer.MIN_VALUE);
    }

    /**
     * <p>
     * The local port. This is the port on the client side.
     * </p>
     */
    public final void
    setLocalPort (@Required int localPort)
    {
        this.localPort = localPort;
    }

    /**
     * <p>
     * The local port. This is the port on the client side.
     * </p>
     */
    @Override
    @Required
    public final int
    getLocalPort ()
    {
        return (localPort);
    }

    @Override
    public final boolean
    hasLocalPort ()
    {
        return (this.localPort != Integer.MIN_VALUE);
    }

    /**
     * <p>
     * The remote ip address. This is the address on the server side.
     * </p>
     */
    public final void
    setRemoteIp (@Required int remoteIp)
    {
        this.remoteIp = remoteIp;
    }

    /**
     * <p>
     * The remote ip address. This is the address on the server side.
     * </p>
     */
    @Override
    @Required
    public final int
    getRemoteIp ()
    {
        return (remoteIp);
    }

    @Override
    public final boolean
    hasRemoteIp ()
    {
        return (this.remoteIp != Integer.MIN_VALUE);
    }

    /**
     * <p>
     * The remote port. This is the port on the server side.
     * </p>
     */
    public final void
    setRemotePort (@Required int remotePort)
    {
        this.remotePort = remotePort;
    }

    /**
     * <p>
     * The remote port. This is the port on the server side.
     * </p>
     */
    @Override
    @Required
    public final int
    getRemotePort ()
    {
        return (remotePort);
    }

    @Override
    public final boolean
    hasRemotePort ()
    {
        return (this.remotePort != Integer.MIN_VALUE);
    }

    /**
     * Clears the shared ids through super first, then resets each request field to null or its
     * MIN_VALUE marker.
     */
    @Override
    public void
    reuse ()
    {
        super.reuse ();

        this.senderId = Long.MIN_VALUE;
        this.targetId = Long.MIN_VALUE;
        this.username = null;
        this.password = null;
        this.localIp = Integer.MIN_VALUE;
        this.localPort = Integer.MIN_VALUE;
        this.remoteIp = Integer.MIN_VALUE;
        this.remotePort = Integer.MIN_VALUE;
    }

    public void
    copyFrom (final AuthenticationRequest object)
    {
        super.copyFrom (object);

        this.senderId = object.getSenderId ();
        this.targetId = object.getTargetId ();
        // Keeps the same CharSequence instances the source returns, so later changes to the
        // source's text show up here.
        this.username = object.getUsername ();
        this.password = object.getPassword ();
        this.localIp = object.getLocalIp ();
        this.localPort = object.getLocalPort ();
        this.remoteIp = object.getRemoteIp ();
        this.remotePort = object.getRemotePort ();
    }

    @Override
    public boolean
    equals (final Object o)
    {
        if (this == o)
            return true;
        // Matches any AuthenticationRequest. It compares all eleven fields, including the
        // password, and compares text fields by content through CharSequenceUtil.
        if ( ! (o instanceof AuthenticationRequest) )
            return false;

        final AuthenticationRequest that = (AuthenticationRequest) o;

        if (this.senderId != that.getSenderId ())
            return false;

        if (this.targetId != that.getTargetId ())
            return false;

        if ( ! CharSequenceUtil.equals (this.username, that.getUsername ()) )
            return false;

        if ( ! CharSequenceUtil.equals (this.password, that.getPassword ()) )
            return false;

        if (this.localIp != that.getLocalIp ())
            return false;

        if (this.localPort != that.getLocalPort ())
            return false;

        if (this.remoteIp != that.getRemoteIp ())
            return false;

        if (this.remotePort != that.getRemotePort ())
            return false;

        if (this.correlationId != that.getCorrelationId ())
            return false;

        if (this.gatewayId != that.getGatewayId ())
            return false;

        if (this.sessionId != that.getSessionId ())
            return false;

        return true;
    }

    /**
     * Hashes the same eleven fields that equals compares, keeping hashCode consistent with equals.
     */
    @Override
    public int
    hashCode ()
    {
        int hash = 0;

        hash = 31 * hash + Long.hashCode(this.senderId);

        hash = 31 * hash + Long.hashCode(this.targetId);

        hash = 31 * hash + CharSequenceUtil.hashCode(this.username);

        hash = 31 * hash + CharSequenceUtil.hashCode(this.password);

        // Int fields are added as they are. Only the long fields need Long.hashCode to fold 64
        // bits into 32.
        hash = 31 * hash + this.localIp;

        hash = 31 * hash + this.localPort;

        hash = 31 * hash + this.remoteIp;

        hash = 31 * hash + this.remotePort;

        hash = 31 * hash + Long.hashCode(this.correlationId);

        hash = 31 * hash + Long.hashCode(this.gatewayId);

        hash = 31 * hash + Long.hashCode(this.sessionId);

        return hash;
    }

    @Override
    public MutableAuthenticationRequest
    copy ()
    {
        // Goes through the copy constructor, so the copy's username and password pass through
        // AsciiString.of.
        return new MutableAuthenticationRequest(this);
    }

    /**
     * Writes a JSON-like object and leaves out every unset field. A freshly built or reused
     * request prints only the type tag and the closing brace.
     */
    public void
    appendTo (AppendableEntry entry)
    {

        entry.append("{\"$type\":\"AuthenticationRequest\"");

        if (hasSenderId()) {
            entry.append(", \"senderId\":");
            // Ids marked Alphanumeric are written through JsonUtil.appendAlphanumeric rather than
            // as plain numbers.
            JsonUtil.appendAlphanumeric(getSenderId(), entry);
        }

        if (hasTargetId()) {
            entry.append(", \"targetId\":");
            JsonUtil.appendAlphanumeric(getTargetId(), entry);
        }

        if (hasUsername ()) {
            entry.append (",\"username\":");
            JsonUtil.appendQuotedText (getUsername(), entry);
        }

        if (hasPassword ()) {
            entry.append (",\"password\":");
            // the password itself is masked so it never reaches the log
            entry.append ("\"*****\"");
        }

        if (hasLocalIp ()) {
            entry.append (",\"localIp\":");
            entry.append (getLocalIp());
        }

        if (hasLocalPort ()) {
            entry.append (",\"localPort\":");
            entry.append (getLocalPort());
        }

        if (hasRemoteIp ()) {
            entry.append (",\"remoteIp\":");
            entry.append (getRemoteIp());
        }

        if (hasRemotePort ()) {
            entry.append (",\"remotePort\":");
            entry.append (getRemotePort());
        }

        if (hasCorrelationId ()) {
            entry.append (",\"correlationId\":");
            // correlationId has no Alphanumeric mark, so it is appended as a plain decimal number.
            entry.append (getCorrelationId ());
        }

        if (hasGatewayId()) {
            entry.append(", \"gatewayId\":");
            JsonUtil.appendAlphanumeric(getGatewayId(), entry);
        }

        if (hasSessionId()) {
            entry.append(", \"sessionId\":");
            JsonUtil.appendAlphanumeric(getSessionId(), entry);
        }

        entry.append ('}');
    }

    @Override
    public String
    toString ()
    {
        final AppendableEntryBuilder sb = new AppendableEntryBuilder(256);
        appendTo(sb);
        return sb.toString();
    }
}
