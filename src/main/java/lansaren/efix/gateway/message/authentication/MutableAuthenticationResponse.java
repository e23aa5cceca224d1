/*
 * Mutable, reusable authentication response that adds an ok flag and an optional text to the
 * inherited ids. Unlike the ids, ok has no unset marker and defaults to false, while text uses
 * null for absent. equals and hashCode cover ok, text and the three ids; appendTo renders set
 * fields as a JSON-style object, and toString builds on it.
 */
package lansaren.efix.gateway.message.authentication;

import lansaren.anvil.util.AppendableEntryBuilder;
import lansaren.anvil.util.AsciiString;
import lansaren.anvil.util.CharSequenceUtil;
import lansaren.anvil.util.JsonUtil;
import lansaren.anvil.util.Reusable;
import lansaren.anvil.util.annotation.Optional;
import lansaren.anvil.util.annotation.Required;
import lansaren.gflog.AppendableEntry;

/**
 * Response from the server.
 */
public class
MutableAuthenticationResponse
    extends MutableAuthenticationMessage
    implements AuthenticationResponse, Reusable
{

    /**
     * <p>
     * Indicates whether the authentication is successful.
     * </p>
     */
    @Required
    protected boolean ok = false;

    /**
     * <p>
     * Optional text of the message.
     * </p>
     */
    @Optional
    protected CharSequence text = null;


    public MutableAuthenticationResponse () {}

    public MutableAuthenticationResponse (AuthenticationResponse object) {
        super (object);

        this.ok = object.isOk ();
        // The copy constructor passes text through AsciiString.of, whereas copyFrom stores the
        // returned reference as it is.
        this.text = AsciiString.of(object.getText ());
    }

    /**
     * <p>
     * Indicates whether the authentication is successful.
     * </p>
     */
    public final void
    setOk (@Required boolean ok)
    {
        this.ok = ok;
    }

    /**
     * <p>
     * Indicates whether the authentication is successful.
     * </p>
     */
    @Override
    @Required
    public final boolean
    isOk ()
    {
        return (ok);
    }

    /**
     * <p>
     * Optional text of the message.
     * </p>
     */
    public final void
    setText (@Optional CharSequence text)
    {
        this.text = text;
    }

    /**
     * <p>
     * Optional text of the message.
     * </p>
     */
    @Override
    @Optional
    public final CharSequence
    getText ()
    {
        return (text);
    }

    @Override
    public final boolean
    hasText ()
    {
        // There is no matching has check for ok, since a boolean has no spare value to mean unset.
        return (this.text != null);
    }

    @Override
    public void
    reuse ()
    {
        // Resets the inherited ids first, then ok to false and text to null, matching a new
        // instance.
        super.reuse ();

        this.ok = false;
        this.text = null;
    }

    public void
    copyFrom (final AuthenticationResponse object)
    {
        super.copyFrom (object);

        this.ok = object.isOk ();
        // Keeps the same CharSequence object the source returns, so later changes to that object
        // show through here.
        this.text = object.getText ();
    }

    @Override
    public boolean
    equals (final Object o)
    {
        if (this == o)
            return true;
        if ( ! (o instanceof AuthenticationResponse) )
            return false;

        final AuthenticationResponse that = (AuthenticationResponse) o;

        if (this.ok != that.isOk ())
            return false;

        // Text is compared through CharSequenceUtil; the inherited ids follow, read through the
        // other object's getters.
        if ( ! CharSequenceUtil.equals (this.text, that.getText ()) )
            return false;

        if (this.correlationId != that.getCorrelationId ())
            return false;

        if (this.gatewayId != that.getGatewayId ())
            return false;

        if (this.sessionId != that.getSessionId ())
            return false;

        return true;
    }

    @Override
    public int
    hashCode ()
    {
        int hash = 0;

        // Folds ok, text and then the three ids in the order equals checks them, with 31 as the
        // multiplier.
        hash = 31 * hash + Boolean.hashCode(this.ok);

        hash = 31 * hash + CharSequenceUtil.hashCode(this.text);

        hash = 31 * hash + Long.hashCode(this.correlationId);

        hash = 31 * hash + Long.hashCode(this.gatewayId);

        hash = 31 * hash + Long.hashCode(this.sessionId);

        return hash;
    }

    @Override
    public MutableAuthenticationResponse
    copy ()
    {
        // Goes through the copy constructor, so the text passes through AsciiString.of.
        return new MutableAuthenticationResponse(this);
    }

    public void
    appendTo (AppendableEntry entry)
    {

        entry.append("{\"$type\":\"AuthenticationResponse\"");

        // ok is written every time, because it has no unset state to skip.
        entry.append(",\"ok\":");
        entry.append(isOk());

        if (hasText ()) {
            entry.append (",\"text\":");
            JsonUtil.appendQuotedText (getText(), entry);
        }

        // Each id appears only when set; correlationId is printed as a plain number, while
        // gatewayId and sessionId go through appendAlphanumeric. With both of those unset the
        // output is like {"$type":"AuthenticationResponse","ok":true,"correlationId":5}.
        if (hasCorrelationId ()) {
            entry.append (",\"correlationId\":");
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
        // 128 is only the builder's starting capacity.
        final AppendableEntryBuilder sb = new AppendableEntryBuilder(128);
        appendTo(sb);
        return sb.toString();
    }
}
