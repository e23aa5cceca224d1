/*
 * Assembles a gateway from a GatewayContext. After concluding the context, it builds a transport
 * server from the context's receive and send queues, clock and control, and a session engine from
 * the same context, and hands the server to a worker runner. open brings up the transport runner
 * before the session engine, and close takes them down in reverse order, recording the status each
 * time. addSession is accepted only while the status is RUNNING. Polling, enabling, disabling,
 * close signalling and session listing go straight to the session engine.
 */
package lansaren.efix.gateway;

import lansaren.anvil.util.Disposable;
import lansaren.anvil.util.LangUtil;
import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.clock.CachedEpochClock;
import lansaren.anvil.util.concurrent.WorkerRunner;
import lansaren.anvil.util.concurrent.buffer.RingBuffer;
import lansaren.anvil.util.concurrent.strategy.IdleStrategy;
import lansaren.anvil.util.io.nioserver.TransportContext;
import lansaren.efix.gateway.session.Session;
import lansaren.efix.gateway.session.SessionEngine;
import lansaren.efix.gateway.session.SessionEngineContext;
import lansaren.efix.gateway.transport.processing.FixGatewayServer;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ThreadFactory;

/**
 * Represents the gateway.
 * Gateway contains a single TCP server, and a list of simultaneously running sessions {@link Session}.
 */
public class Gateway implements Disposable {

    protected final String name;

    @Alphanumeric
    protected final long id;

    protected final GatewayContext context;

    protected final WorkerRunner transportRunner;

    protected final SessionEngine sessionEngine;

    protected GatewayStatus gatewayStatus = GatewayStatus.CREATED;

    public Gateway(GatewayContext context) {
        // Must come first: the queues, cached clock, gateway control, thread factory and idle
        // strategy read below are filled in by conclude when the caller left them null.
        context.conclude();

        try {
            RingBuffer receiveQueue = context.getReceiveQueue();
            RingBuffer sendQueue = context.getSendQueue();

            // The sizes and limits are read from the context fields at this point, so they have to
            // be set before this constructor runs.
            TransportContext transportContext = new TransportContext(null,
                    context.socketReceiveBufferSize,
                    context.socketSendBufferSize,
                    context.receiverBufferSize,
                    context.inboundThrottleLimit,
                    context.outboundMessagesLimit,
                    context.newConnectionCheckRatio,
                    false,
                    context.socketCheckBufferSize);

            FixGatewayServer fixGatewayServer = new FixGatewayServer(transportContext,
                    context.getGatewayName(), receiveQueue, sendQueue, context.getGatewayControl(),
                    context.getCachedEpochClock(), context.isUnbindPortsWhenDisabled());

            SessionEngineContext sessionEngineContext = new SessionEngineContext(context);

            SessionEngine sessionEngine = new SessionEngine(sessionEngineContext);

            ThreadFactory transportThreadFactory = context.getTransportThreadFactory();
            IdleStrategy transportIdleStrategy = context.getTransportIdleStrategy();

            this.name = context.getGatewayName();
            this.id = context.getGatewayId();
            this.context = context;

            // The server is driven by this runner with the context's thread factory and idle
            // strategy.
            this.transportRunner = new WorkerRunner(transportThreadFactory, fixGatewayServer, transportIdleStrategy);
            this.sessionEngine = sessionEngine;

        } catch (IOException e) {
            // An IOException while building the transport is rethrown unchecked, so the
            // constructor declares no checked exception and no Gateway is produced.
            throw LangUtil.rethrowUnchecked(e);
        }
    }

    public String getName() {
        return name;
    }

    @Alphanumeric
    public long getId() {
        return id;
    }

    public GatewayContext getContext() {
        return context;
    }

    public SessionEngine getSessionEngine() {
        return sessionEngine;
    }

    public GatewayStatus getGatewayStatus() {
        return gatewayStatus;
    }

    /**
     * The status becomes RUNNING only after both calls return, so an exception from either leaves
     * the previous status in place.
     */
    public void open() {
        transportRunner.open();
        sessionEngine.open();
        gatewayStatus = GatewayStatus.RUNNING;
    }

    /**
     * Reverse of open: the session engine closes before the transport runner. The status is set
     * without looking at the previous one.
     */
    public void close() {
        sessionEngine.close();
        transportRunner.close();
        gatewayStatus = GatewayStatus.CLOSED;
    }

    public void signalToClose() {
        sessionEngine.signalToClose();
    }

    public boolean readyToClose () {
        return sessionEngine.readyToClose();
    }

    /**
     * Turns the engine's false result into an IllegalStateException, so a refused enable is never
     * silent; disable below does the same.
     */
    public void enable() {
        if (!sessionEngine.enable())
            throw new IllegalStateException("Can't enable gateway");
    }

    public void disable() {
        if (!sessionEngine.disable())
            throw new IllegalStateException("Can't disable gateway");
    }

    public int poll(int messagesLimit) {
        return sessionEngine.poll(messagesLimit);
    }

    /**
     * Rejected before open and after close, because only open sets RUNNING; a session that the
     * engine refuses also raises IllegalStateException.
     */
    public void addSession(Session session) {
        if (gatewayStatus != GatewayStatus.RUNNING)
            throw new IllegalStateException("Adding a session in non running status: " + gatewayStatus);

        if (!sessionEngine.addSession(session))
            throw new IllegalStateException("Can't add session");
    }

    public List<Session> getSessions () {
        return sessionEngine.getAllSessions();
    }

    public List<Session> getActiveSessions () {
        return sessionEngine.getActiveSessions();
    }

    public List<Session> getInactiveSession () {
        return sessionEngine.getInactiveSessions();
    }

    /**
     * Taken from the session engine, not read from the context's field.
     */
    public CachedEpochClock getCachedEpochClock () {
        return sessionEngine.getCachedEpochClock();
    }
}
