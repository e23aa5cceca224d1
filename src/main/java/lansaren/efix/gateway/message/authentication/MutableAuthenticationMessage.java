/*
 * Holds the three long ids shared by authentication requests and responses, with Long.MIN_VALUE
 * standing for a value that has not been set. Each has method compares its field with that marker,
 * and reuse puts every field back to it. The copy constructor and copyFrom fill the fields from
 * any AuthenticationMessage through its getters. Subclasses call super.reuse and super.copyFrom
 * first and then handle their own fields.
 */
package lansaren.efix.gateway.message.authentication;

import lansaren.anvil.util.Reusable;
import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.annotation.Required;

public abstract class
MutableAuthenticationMessage
    implements AuthenticationMessage, Reusable
{
    /**
     * Long.MIN_VALUE is the unset marker for all three ids; a setter given Long.MIN_VALUE leaves
     * that field reading as unset.
     */
    @Required
    protected long correlationId = Long.MIN_VALUE;

    @Required
    @Alphanumeric
    protected long gatewayId = Long.MIN_VALUE;

    @Required
    @Alphanumeric
    protected long sessionId = Long.MIN_VALUE;


    public MutableAuthenticationMessage () {}

    /**
     * Reads the source only through its getters, so any AuthenticationMessage implementation can
     * be copied, not only this class.
     */
    public MutableAuthenticationMessage (AuthenticationMessage object) {

        this.correlationId = object.getCorrelationId ();
        this.gatewayId = object.getGatewayId ();
        this.sessionId = object.getSessionId ();
    }

    /** The correlation id of the corresponding request. See also {@link lansaren.efix.gateway.message.authentication.AuthenticationRequest#getCorrelationId()}. */
    public final void
    setCorrelationId (@Required long correlationId)
    {
        this.correlationId = correlationId;
    }

    /** The correlation id of the corresponding request. See also {@link lansaren.efix.gateway.message.authentication.AuthenticationRequest#getCorrelationId()}. */
    @Override
    @Required
    public final long
    getCorrelationId ()
    {
        return (correlationId);
    }

    @Override
    public final boolean
    hasCorrelationId ()
    {
        return (this.correlationId != Long.MIN_VALUE);
    }

    /** The gateway id. See also {@link lansaren.efix.gateway.message.authentication.AuthenticationRequest#getGatewayId()}. */
    public final void
    setGatewayId (@Required @Alphanumeric long gatewayId)
    {
        this.gatewayId = gatewayId;
    }

    /** The gateway id. See also {@link lansaren.efix.gateway.message.authentication.AuthenticationRequest#getGatewayId()}. */
    @Override
    @Required
    @Alphanumeric
    public final long
    getGatewayId ()
    {
        return (gatewayId);
    }

    @Override
    public final boolean
    hasGatewayId ()
    {
        return (this.gatewayId != Long.MIN_VALUE);
    }

    /** The session id. See also {@link lansaren.efix.gateway.message.authentication.AuthenticationRequest#getSessionId()}. */
    public final void
    setSessionId (@Required @Alphanumeric long sessionId)
    {
        this.sessionId = sessionId;
    }

    /** The session id. See also {@link lansaren.efix.gateway.message.authentication.AuthenticationRequest#getSessionId()}. */
    @Override
    @Required
    @Alphanumeric
    public final long
    getSessionId ()
    {
        return (sessionId);
    }

    @Override
    public final boolean
    hasSessionId ()
    {
        return (this.sessionId != Long.MIN_VALUE);
    }

    public void
    reuse ()
    {
        // Returns the object to the state of a freshly built one, so each has method reports false
        // again.
        this.correlationId = Long.MIN_VALUE;
        this.gatewayId = Long.MIN_VALUE;
        this.sessionId = Long.MIN_VALUE;
    }

    public void
    copyFrom (final AuthenticationMessage object)
    {
        this.correlationId = object.getCorrelationId ();
        this.gatewayId = object.getGatewayId ();
        this.sessionId = object.getSessionId ();
    }

    @Override
    public boolean
    equals (final Object o)
    {
        if (this == o)
            return true;
        // Accepts any AuthenticationMessage and compares the three ids through the other object's
        // getters; an id unset on both sides counts as equal, since both hold Long.MIN_VALUE.
        if ( ! (o instanceof AuthenticationMessage) )
            return false;

        final AuthenticationMessage that = (AuthenticationMessage) o;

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

        // Folds the same three ids that equals compares, with 31 as the multiplier, so objects
        // equal by these fields hash alike.
        hash = 31 * hash + Long.hashCode(this.correlationId);

        hash = 31 * hash + Long.hashCode(this.gatewayId);

        hash = 31 * hash + Long.hashCode(this.sessionId);

        return hash;
    }
}
