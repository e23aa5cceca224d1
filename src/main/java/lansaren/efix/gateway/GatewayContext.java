/*
 * Extends the basic settings with what a running gateway needs: an id encoded from its name,
 * clocks, socket and queue sizes, transport thread settings, and the control, authentication, send
 * and receive queues. As in the base class, fields are set first and conclude fills in defaults
 * afterwards. Here conclude runs the base conclude, then creates the cached clock, the send and
 * receive queues, the transport thread factory and idle strategy, the optional control and
 * authentication queue pairs, and the gateway control. Gateway's constructor calls conclude, so
 * every setter has to be used before the Gateway is built.
 */
package lansaren.efix.gateway;

import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.clock.CachedEpochClock;
import lansaren.anvil.util.clock.NanoClock;
import lansaren.anvil.util.clock.SystemNanoClock;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.anvil.util.concurrent.buffer.RingBuffer;
import lansaren.anvil.util.concurrent.buffer.SPSCRingBuffer;
import lansaren.anvil.util.concurrent.strategy.BackoffIdleStrategy;
import lansaren.anvil.util.concurrent.strategy.IdleStrategy;
import lansaren.efix.gateway.monitor.def.DefaultGatewayControl;
import lansaren.efix.gateway.monitor.def.DefaultGatewayCounterNaming;
import lansaren.efix.schedule.SessionSchedule;

import java.util.concurrent.ThreadFactory;

public class GatewayContext extends BasicContext {

    @Alphanumeric
    protected final long gatewayId;

    /**
     * Read only by conclude, which passes it to the default gateway control, so it must be set
     * before conclude to take effect.
     */
    protected long gatewayTag;

    protected NanoClock nanoClock = SystemNanoClock.INSTANCE;
    /**
     * Null until conclude creates one, unless a clock is supplied; Gateway hands this instance to
     * the transport server.
     */
    protected CachedEpochClock cachedEpochClock;

    protected SessionSchedule schedule;

    protected ThreadFactory transportThreadFactory;
    protected IdleStrategy transportIdleStrategy;

    protected int socketSendBufferSize = 1024 * 1024;
    protected int socketReceiveBufferSize = 1024 * 1024;

    /**
     * 64 * 1024 = 65,536 for each control or authentication queue, and 16 * 1024 * 1024 =
     * 16,777,216 for each of the send and receive queues. A size is used only when conclude
     * creates that queue; a queue supplied through a setter keeps its own capacity.
     */
    protected int controlQueueSize = 64 * 1024;
    protected int authenticatorQueueSize = 64 * 1024;
    protected int receiveQueueSize = 16 * 1024 * 1024;
    protected int sendQueueSize = 16 * 1024 * 1024;

    /**
     * Gateway passes these, together with the socket sizes and newConnectionCheckRatio, to
     * TransportContext: 131,072 for the receiver buffer and 262,144 for the inbound throttle
     * limit.
     */
    protected int receiverBufferSize = 128 * 1024;
    protected int inboundThrottleLimit = 256 * 1024;
    protected int outboundMessagesLimit = Integer.MAX_VALUE;

    protected int newConnectionCheckRatio = 10;

    protected boolean unbindPortsWhenDisabled;

    /**
     * Each pair is created by conclude only when its enable flag is set. Otherwise it stays null
     * unless supplied through a setter, so code reading these queues must allow for null.
     */
    protected RingBuffer fromControlQueue;
    protected RingBuffer toControlQueue;

    protected RingBuffer fromAuthenticationQueue;
    protected RingBuffer toAuthenticationQueue;

    protected RingBuffer sendQueue;
    protected RingBuffer receiveQueue;

    /**
     * These flags must be set before conclude, which reads them to decide which queue pairs to
     * create; enableControl and measureActiveTime are also passed to the default gateway control.
     */
    protected boolean enableControl;
    protected boolean enableAuthentication;
    protected boolean measureActiveTime = false;

    protected boolean socketCheckBufferSize = true;

    /**
     * The id is encoded from name with AlphanumericCodec, and the same name replaces the base
     * default gatewayName.
     */
    public GatewayContext(String name) {
        this.gatewayId = AlphanumericCodec.encode(name);
        this.gatewayName = name;
    }

    public long getGatewayId() {
        return gatewayId;
    }

    public long getGatewayTag() {
        return gatewayTag;
    }

    public void setGatewayTag(long gatewayTag) {
        this.gatewayTag = gatewayTag;
    }

    public NanoClock getNanoClock() {
        return nanoClock;
    }

    public void setNanoClock(NanoClock nanoClock) {
        this.nanoClock = nanoClock;
    }

    public CachedEpochClock getCachedEpochClock() {
        return cachedEpochClock;
    }

    public void setCachedEpochClock(CachedEpochClock cachedEpochClock) {
        this.cachedEpochClock = cachedEpochClock;
    }

    public SessionSchedule getSchedule() {
        return schedule;
    }

    public void setSchedule(SessionSchedule schedule) {
        this.schedule = schedule;
    }

    public int getSocketSendBufferSize() {
        return socketSendBufferSize;
    }

    public void setSocketSendBufferSize(int socketSendBufferSize) {
        this.socketSendBufferSize = socketSendBufferSize;
    }

    public int getSocketReceiveBufferSize() {
        return socketReceiveBufferSize;
    }

    public void setSocketReceiveBufferSize(int socketReceiveBufferSize) {
        this.socketReceiveBufferSize = socketReceiveBufferSize;
    }

    public int getControlQueueSize() {
        return controlQueueSize;
    }

    public void setControlQueueSize(int controlQueueSize) {
        this.controlQueueSize = controlQueueSize;
    }

    public RingBuffer getFromControlQueue() {
        return fromControlQueue;
    }

    public void setFromControlQueue(RingBuffer fromControlQueue) {
        this.fromControlQueue = fromControlQueue;
    }

    public RingBuffer getToControlQueue() {
        return toControlQueue;
    }

    public void setToControlQueue(RingBuffer toControlQueue) {
        this.toControlQueue = toControlQueue;
    }

    public int getAuthenticatorQueueSize() {
        return authenticatorQueueSize;
    }

    public void setAuthenticatorQueueSize(int authenticatorQueueSize) {
        this.authenticatorQueueSize = authenticatorQueueSize;
    }

    public RingBuffer getFromAuthenticationQueue() {
        return fromAuthenticationQueue;
    }

    public void setFromAuthenticationQueue(RingBuffer fromAuthenticationQueue) {
        this.fromAuthenticationQueue = fromAuthenticationQueue;
    }

    public RingBuffer getToAuthenticationQueue() {
        return toAuthenticationQueue;
    }

    public void setToAuthenticationQueue(RingBuffer toAuthenticationQueue) {
        this.toAuthenticationQueue = toAuthenticationQueue;
    }

    public RingBuffer getSendQueue() {
        return sendQueue;
    }

    public void setSendQueue(RingBuffer sendQueue) {
        this.sendQueue = sendQueue;
    }

    public RingBuffer getReceiveQueue() {
        return receiveQueue;
    }

    public void setReceiveQueue(RingBuffer receiveQueue) {
        this.receiveQueue = receiveQueue;
    }

    public int getReceiveQueueSize() {
        return receiveQueueSize;
    }

    public void setReceiveQueueSize(int receiveQueueSize) {
        this.receiveQueueSize = receiveQueueSize;
    }

    public int getSendQueueSize() {
        return sendQueueSize;
    }

    public void setSendQueueSize(int sendQueueSize) {
        this.sendQueueSize = sendQueueSize;
    }

    public ThreadFactory getTransportThreadFactory() {
        return transportThreadFactory;
    }

    public void setTransportThreadFactory(ThreadFactory transportThreadFactory) {
        this.transportThreadFactory = transportThreadFactory;
    }

    public IdleStrategy getTransportIdleStrategy() {
        return transportIdleStrategy;
    }

    public void setTransportIdleStrategy(IdleStrategy transportIdleStrategy) {
        this.transportIdleStrategy = transportIdleStrategy;
    }

    public int getInboundThrottleLimit() {
        return inboundThrottleLimit;
    }

    public void setInboundThrottleLimit(int inboundThrottleLimit) {
        this.inboundThrottleLimit = inboundThrottleLimit;
    }

    public int getReceiverBufferSize() {
        return receiverBufferSize;
    }

    public void setReceiverBufferSize(int receiverBufferSize) {
        this.receiverBufferSize = receiverBufferSize;
    }

    public int getOutboundMessagesLimit() {
        return outboundMessagesLimit;
    }

    public void setOutboundMessagesLimit(int outboundMessagesLimit) {
        this.outboundMessagesLimit = outboundMessagesLimit;
    }

    public int getNewConnectionCheckRatio() {
        return newConnectionCheckRatio;
    }

    public void setNewConnectionCheckRatio(int newConnectionCheckRatio) {
        this.newConnectionCheckRatio = newConnectionCheckRatio;
    }

    public boolean isEnableControl() {
        return enableControl;
    }

    public void setEnableControl(boolean enableControl) {
        this.enableControl = enableControl;
    }

    public boolean isEnableAuthentication() {
        return enableAuthentication;
    }

    public void setEnableAuthentication(boolean enableAuthentication) {
        this.enableAuthentication = enableAuthentication;
    }

    public boolean isUnbindPortsWhenDisabled() {
        return unbindPortsWhenDisabled;
    }

    public void setUnbindPortsWhenDisabled(boolean unbindPortsWhenDisabled) {
        this.unbindPortsWhenDisabled = unbindPortsWhenDisabled;
    }

    public boolean isMeasureActiveTime() {
        return measureActiveTime;
    }

    public void setMeasureActiveTime(boolean measureActiveTime) {
        this.measureActiveTime = measureActiveTime;
    }

    public boolean isSocketCheckBufferSize() {
        return socketCheckBufferSize;
    }

    public void setSocketCheckBufferSize(boolean socketCheckBufferSize) {
        this.socketCheckBufferSize = socketCheckBufferSize;
    }

    @Override
    public void conclude() {
        // Base defaults come first, because the default gateway control below is given
        // counterFactory, which stays null until super.conclude installs the no-op factory. Every
        // later step also fills only nulls, so values set beforehand survive and repeated calls
        // add nothing.
        super.conclude();

        if (cachedEpochClock == null)
            cachedEpochClock = new CachedEpochClock();

        // The sizes are read here, so with defaults each queue gets 16,777,216, and a size changed
        // after this point has no effect.
        if (sendQueue == null)
            sendQueue = new SPSCRingBuffer(sendQueueSize);

        if (receiveQueue == null)
            receiveQueue = new SPSCRingBuffer(receiveQueueSize);

        // Every thread made by the default factory gets the same name, "gateway-transport".
        if (transportThreadFactory == null)
            transportThreadFactory = r -> new Thread(r, "gateway-transport");

        if (transportIdleStrategy == null)
            transportIdleStrategy = new BackoffIdleStrategy();

        // When enableControl is false, no control queues are created, yet the default gateway
        // control below is still built, with enableControl passed as false.
        if (enableControl) {
            if (fromControlQueue == null)
                fromControlQueue = new SPSCRingBuffer(controlQueueSize);

            if (toControlQueue == null)
                toControlQueue = new SPSCRingBuffer(controlQueueSize);
        }

        // Built after the control queue step, from gatewayId, gatewayTag, counterFactory, the two
        // flags and nanoClock as they stand at this moment.
        if (gatewayControl == null)
            gatewayControl = new DefaultGatewayControl(gatewayId, gatewayTag, new DefaultGatewayCounterNaming(),
                    counterFactory, enableControl, measureActiveTime, nanoClock);

        // Same pattern as control: both authentication queues are created only when enabled, each
        // sized authenticatorQueueSize, 65,536 by default.
        if (enableAuthentication) {
            if (fromAuthenticationQueue == null)
                fromAuthenticationQueue = new SPSCRingBuffer(authenticatorQueueSize);

            if (toAuthenticationQueue == null)
                toAuthenticationQueue = new SPSCRingBuffer(authenticatorQueueSize);
        }

    }
}
