/*
 * Holds what a session engine needs: a cached clock, a session schedule, ring buffers to and from
 * control, authentication and transport, and the senders that write to them. The constructor runs
 * the gateway context's copyTo on this object, then takes each clock, schedule and queue from the
 * gateway context, and leaves both senders null. conclude should run after any setters. It checks
 * the required parts and builds whichever senders were not supplied, so values set after it are
 * not checked.
 */
package lansaren.efix.gateway.session;

import lansaren.anvil.util.clock.CachedEpochClock;
import lansaren.anvil.util.concurrent.buffer.RingBuffer;
import lansaren.efix.gateway.BasicContext;
import lansaren.efix.gateway.GatewayContext;
import lansaren.efix.schedule.SessionSchedule;

import java.util.Objects;

public class SessionEngineContext extends BasicContext {
    protected CachedEpochClock cachedEpochClock;
    protected SessionSchedule schedule;
    protected RingBuffer toControlQueue;
    protected RingBuffer fromControlQueue;
    protected RingBuffer toAuthenticationQueue;
    protected RingBuffer fromAuthenticationQueue;
    protected AuthenticationSender authenticationSender;
    protected RingBuffer receiveQueue;
    protected RingBuffer sendQueue;
    protected TransportSender transportSender;

    /**
     * The two senders are not taken from the gateway context; they stay null here until their
     * setters or conclude fill them.
     */
    public SessionEngineContext(GatewayContext gatewayContext) {
        gatewayContext.copyTo(this);

        this.cachedEpochClock = gatewayContext.getCachedEpochClock();
        this.schedule = gatewayContext.getSchedule();
        this.toControlQueue = gatewayContext.getToControlQueue();
        this.fromControlQueue = gatewayContext.getFromControlQueue();
        this.toAuthenticationQueue = gatewayContext.getToAuthenticationQueue();
        this.fromAuthenticationQueue = gatewayContext.getFromAuthenticationQueue();
        this.receiveQueue = gatewayContext.getReceiveQueue();
        this.sendQueue = gatewayContext.getSendQueue();
    }

    public CachedEpochClock getCachedEpochClock() {
        return cachedEpochClock;
    }

    public void setCachedEpochClock(final CachedEpochClock cachedEpochClock) {
        this.cachedEpochClock = cachedEpochClock;
    }

    public SessionSchedule getSchedule() {
        return schedule;
    }

    public void setSchedule(SessionSchedule schedule) {
        this.schedule = schedule;
    }

    public RingBuffer getToControlQueue() {
        return toControlQueue;
    }

    public void setToControlQueue(RingBuffer toControlQueue) {
        this.toControlQueue = toControlQueue;
    }

    public RingBuffer getFromControlQueue() {
        return fromControlQueue;
    }

    public void setFromControlQueue(RingBuffer fromControlQueue) {
        this.fromControlQueue = fromControlQueue;
    }

    public RingBuffer getToAuthenticationQueue() {
        return toAuthenticationQueue;
    }

    public void setToAuthenticationQueue(RingBuffer toAuthenticationQueue) {
        this.toAuthenticationQueue = toAuthenticationQueue;
    }

    public RingBuffer getFromAuthenticationQueue() {
        return fromAuthenticationQueue;
    }

    public void setFromAuthenticationQueue(RingBuffer fromAuthenticationQueue) {
        this.fromAuthenticationQueue = fromAuthenticationQueue;
    }

    public AuthenticationSender getAuthenticationSender() {
        return authenticationSender;
    }

    public void setAuthenticationSender(AuthenticationSender authenticationSender) {
        this.authenticationSender = authenticationSender;
    }

    public RingBuffer getReceiveQueue() {
        return receiveQueue;
    }

    public void setReceiveQueue(RingBuffer receiveQueue) {
        this.receiveQueue = receiveQueue;
    }

    public RingBuffer getSendQueue() {
        return sendQueue;
    }

    public void setSendQueue(RingBuffer sendQueue) {
        this.sendQueue = sendQueue;
    }

    public TransportSender getTransportSender() {
        return transportSender;
    }

    public void setTransportSender(TransportSender transportSender) {
        this.transportSender = transportSender;
    }

    @Override
    public void conclude() {
        // The inherited checks run first, then the fields this engine needs are verified.
        super.conclude();

        // Only the clock, both transport queues and the inherited messageBuilder and messageLookup
        // are required; the schedule, control queues and authentication queues may still be null
        // when conclude returns.
        Objects.requireNonNull(cachedEpochClock);
        Objects.requireNonNull(receiveQueue);
        Objects.requireNonNull(sendQueue);
        Objects.requireNonNull(messageBuilder);
        Objects.requireNonNull(messageLookup);

        // Authentication is optional: with no toAuthenticationQueue and no sender set,
        // authenticationSender stays null, and a sender that was set explicitly is kept as is.
        if (authenticationSender == null && toAuthenticationQueue != null)
            authenticationSender = new AuthenticationSender(toAuthenticationQueue);

        // The default sender writes to sendQueue and counts refused claims in the gateway
        // control's send queue back-pressure counter; a sender supplied through setTransportSender
        // is used instead.
        if (transportSender == null)
            transportSender = new TransportSender(sendQueue, gatewayControl.sendQueueBackPressure());
    }
}
