/*
 * Runs a worker that accepts TCP connections on per-session ports and moves data between those
 * sockets and two ring buffers. Each doWork cycle first reads senderQueue, which carries outbound
 * data, disconnect, register/unregister and enable/disable messages. It then retries delayed
 * disconnect notifications, and finally polls receiver endpoints into receiverQueue and accepts
 * new connections, unless inbound space is short. Two registration maps (by session id and by
 * port) plus a status map track each session as disabled, listening or connected. TcpServer
 * callbacks and the connectionControl hook move sessions between those states, and per-connection
 * endpoints are borrowed from pools and returned on removal.
 */
package lansaren.efix.gateway.transport.processing;

import lansaren.anvil.util.ObjectPool;
import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.annotation.Duration;
import lansaren.anvil.util.annotation.Timestamp;
import lansaren.anvil.util.buffer.Buffer;
import lansaren.anvil.util.clock.EpochClock;
import lansaren.anvil.util.concurrent.AbstractWorker;
import lansaren.anvil.util.concurrent.buffer.MessageHandler;
import lansaren.anvil.util.concurrent.buffer.RingBuffer;
import lansaren.anvil.util.counter.Counter;
import lansaren.anvil.util.counter.NoOpCounter;
import lansaren.anvil.util.io.NioSocketChannel;
import lansaren.anvil.util.io.nioserver.TcpServer;
import lansaren.anvil.util.io.nioserver.TcpServerContext;
import lansaren.anvil.util.io.nioserver.TransportContext;
import lansaren.anvil.util.io.nioserver.common.ConnectionControl;
import lansaren.anvil.util.io.nioserver.common.ConnectionIdGenerator;
import lansaren.anvil.util.io.nioserver.common.DisconnectReason;
import lansaren.anvil.util.io.nioserver.common.GatewayConnectionCheckResult;
import lansaren.anvil.util.io.nioserver.common.counters.ActivityCounter;
import lansaren.efix.control.SessionControl;
import lansaren.efix.gateway.message.DataMessage;
import lansaren.efix.gateway.message.DataMessageDecoder;
import lansaren.efix.gateway.message.DisableRequest;
import lansaren.efix.gateway.message.DisconnectRequest;
import lansaren.efix.gateway.message.DisconnectRequestDecoder;
import lansaren.efix.gateway.message.EnableRequest;
import lansaren.efix.gateway.message.MutableDataMessage;
import lansaren.efix.gateway.message.MutableDisconnectRequest;
import lansaren.efix.gateway.message.MutableRegisterRequest;
import lansaren.efix.gateway.message.MutableUnregisterRequest;
import lansaren.efix.gateway.message.RegisterRequest;
import lansaren.efix.gateway.message.RegisterRequestDecoder;
import lansaren.efix.gateway.message.UnregisterRequest;
import lansaren.efix.gateway.message.UnregisterRequestDecoder;
import lansaren.efix.gateway.monitor.GatewayControl;
import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;
import lansaren.util.collections.generated.LongArrayList;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.agrona.collections.Long2LongHashMap;
import org.agrona.collections.Long2ObjectHashMap;

@ParametersAreNonnullByDefault
public class FixGatewayServer extends AbstractWorker {
    /**
     * Minimum gap, in the units of clock.time(), between two publications of the peak send-queue
     * size.
     */
    @Duration
    private static final int SEND_QUEUE_SIZE_REPORT_INTERVAL = 1000;

    private static final Log log = LogFactory.getLog(FixGatewayServer.class);

    private static final int NOT_FOUND = -1;

    /**
     * Session-status Map listed sessionId as a key and
     * status of the session as a value.
     */
    private static final byte SESSION_DISABLED = 0;
    private static final byte SESSION_LISTENING = 1;
    private static final byte SESSION_HAS_ACTIVE_CONNECTION = 2;

    private final ConnectionIdGenerator connectionIdGenerator;
    private final String gatewayName;
    private final TcpServer tcpServer;
    private final RingBuffer receiverQueue;
    private final RingBuffer senderQueue;
    private final TcpServerContext configuration;
    private final FixReceiverEndpoints receiverEndpoints = new FixReceiverEndpoints();
    private final SenderEndpoints senderEndpoints = new SenderEndpoints();
    /**
     * Missing keys read as -1, which matches none of the three status constants below.
     */
    private final Long2LongHashMap sessionsStatusMap = new Long2LongHashMap(-1);
    /**
     * Stored once as a field so every endpoint receives the same callback instance instead of a
     * new method-reference object per connection.
     */
    private final ConnectionControl connectionControl = this::removeConnection;
    private final FixGatewayTransportMessageSender messageSender;
    /**
     * Kept in a field so each senderQueue.read call reuses one handler rather than creating a
     * fresh method reference every cycle.
     */
    private final MessageHandler onMessage = this::onMessage;

    private final DataMessageDecoder dataMessageDecoder = new DataMessageDecoder();
    private final DisconnectRequestDecoder disconnectRequestDecoder = new DisconnectRequestDecoder();
    private final RegisterRequestDecoder registerRequestDecoder = new RegisterRequestDecoder();
    private final UnregisterRequestDecoder unregisterRequestDecoder = new UnregisterRequestDecoder();

    private final Counter connectionsAccepted;
    private final Counter connectionsRejected;
    private final Counter activeConnections;
    private final Counter serverInboundThrottle;
    private final Counter delayedDisconnectsTotal;
    private final ActivityCounter activityCounter;
    private final GatewayControl gatewayControl;
    private final EpochClock clock;
    private final Counter sendQueueSize;
    /**
     * Peak senderQueue size seen since the last report; reset to 0 each time it is published.
     */
    private int maxObservedSendQueueSize = 0;
    @Timestamp
    private long lastSendQueueSizeReport = Long.MIN_VALUE;
    private final int inboundThrottleLimit;
    private final int outboundMessagesPerCycle;
    private final boolean delayDisconnectEvents;
    /**
     * Number of cycles between polls for new connections when the worker is busy; must be at least
     * 1.
     */
    private final int newConnectionCheckRatio;
    private int iterationsAfterNewConnectionCheck = 0;

    /**
     * Gateway state. Starts enabled like the session engine; triggered by ENABLE/DISABLED messages
     */
    private boolean allowNewConnections = true;
    private final boolean unbindPortsWhenDisabled;

    /**
     * Active and inactive. Configured by REGISTER/UNREGISTER messages
     */
    private final Long2ObjectHashMap<SessionRegistration> sessionsBySessionId = new Long2ObjectHashMap<>();
    private final Long2ObjectHashMap<SessionRegistration> sessionsByPort= new Long2ObjectHashMap<>();

    // Filled when a disconnect notification can't be sent right away
    private final LongArrayList pendingDisconnectSessionIds = new LongArrayList();
    private final LongArrayList pendingDisconnectConnectionIds = new LongArrayList();

    private final ObjectPool<FixReceiverEndpoint> receiverEndpointPool;
    private final ObjectPool<SenderEndpoint> senderEndpointPool;

    public FixGatewayServer(
            TransportContext configuration, String gatewayName, RingBuffer receiverQueue, RingBuffer senderQueue,
            GatewayControl gatewayControl, EpochClock clock, boolean unbindPortsWhenDisabled) throws IOException {

        this.clock = clock;

        // A single receiver endpoint's buffer must fit in the receiver queue, otherwise one
        // connection's data could never be written.
        if (configuration.receiverBufferSize() > receiverQueue.capacity()) {
            throw new IllegalArgumentException("receiverBufferSize is too high");
        }

        // The limit must stay below capacity, or hasSpaceForInboundMessages could never be true
        // and inbound reading would stop for good.
        if (configuration.inboundThrottleLimit() >= receiverQueue.capacity()) {
            throw new IllegalArgumentException("inboundThrottleLimit is too high");
        }

        this.inboundThrottleLimit = configuration.inboundThrottleLimit();
        this.outboundMessagesPerCycle = configuration.getOutboundMessagesPerCycle();
        this.delayDisconnectEvents = configuration.isDelayDisconnectEvents();

        // A value of 0 would make processOutboundQueue read nothing and outbound messages would
        // never be drained.
        assert outboundMessagesPerCycle > 0;
        this.newConnectionCheckRatio = configuration.getNewConnectionCheckRatio();
        if (newConnectionCheckRatio < 1) {
            throw new IllegalArgumentException("newConnectionCheckRatio must be positive");
        }
        this.configuration = configuration;
        this.gatewayName = gatewayName;

        // TcpServer calls back into this class to vet, accept and count rejected connections, so
        // all three callbacks run on the worker thread that polls it.
        this.tcpServer = new TcpServer(configuration, this::onNewConnection, this::onConnectionReject,
                this::checkIfCanConnect);

        this.receiverQueue = receiverQueue;
        this.senderQueue = senderQueue;
        this.connectionIdGenerator = new ConnectionIdGenerator();

        this.messageSender = new FixGatewayTransportMessageSender(receiverQueue);

        // monitoring
        this.connectionsAccepted = gatewayControl.connectionsAccepted();
        this.connectionsRejected = gatewayControl.connectionsRejected();
        this.activeConnections = gatewayControl.connectionsActive();
        this.serverInboundThrottle = gatewayControl.inboundThrottle();
        this.delayedDisconnectsTotal = gatewayControl.delayedDisconnectsTotal();
        this.sendQueueSize = gatewayControl.sendQueueSize();
        this.activityCounter = gatewayControl.activityCounter();
        this.gatewayControl = gatewayControl;
        this.unbindPortsWhenDisabled = unbindPortsWhenDisabled;

        // Endpoints are created lazily through these factories and recycled, so each connection
        // reuses a pooled pair instead of allocating new buffers.
        receiverEndpointPool = new ObjectPool<>(16, () -> new FixReceiverEndpoint(configuration.receiverBufferSize(), gatewayControl));
        senderEndpointPool = new ObjectPool<>(16, () -> new SenderEndpoint(senderQueue, gatewayControl));
    }

    @Nullable
    private SessionRegistration getByPort(int localPort) {
        return sessionsByPort.get(localPort);
    }

    @Nullable
    private SessionRegistration getBySessionId(@Alphanumeric long sessionId) {
        return sessionsBySessionId.get(sessionId);
    }

    @Nonnull
    private GatewayConnectionCheckResult checkIfCanConnect(String remoteAddress, int port) {
        if (!allowNewConnections) {
            return GatewayConnectionCheckResult.GATEWAY_DISABLED;
        }

        // While disconnect notifications are backed up, new connections are refused so no
        // new-connection notification can overtake them in receiverQueue.
        if (!pendingDisconnectSessionIds.isEmpty()) {
            return GatewayConnectionCheckResult.INBOUND_QUEUE_OVERLOAD;
        }

        SessionRegistration session = getByPort(port);
        if (session == null) {
            return GatewayConnectionCheckResult.SESSION_INFO_IS_MISSING;
        }

        if (session.getRemoteAddress() != null && !session.getRemoteAddress().equals(remoteAddress)) {
            return GatewayConnectionCheckResult.INVALID_REMOTE_ADDRESS;
        }

        long sessionId = session.getSessionId();
        // A registered session is LISTENING or HAS_ACTIVE_CONNECTION here; any other value,
        // including -1 for a missing key, reaches the default branch and throws.
        int sessionStatus = (int)sessionsStatusMap.get(sessionId);

        switch (sessionStatus)
        {
            case SESSION_HAS_ACTIVE_CONNECTION:
                log.info("Gateway %s session %s (%s) attempted to establish duplicate connection (will refuse).")
                    .with(gatewayName)
                    .with(session.getTargetCompId())
                    .withAlphanumeric(sessionId);
                return GatewayConnectionCheckResult.SESSION_ALREADY_CONNECTED;
            case SESSION_LISTENING:
                // Room for the notification is reserved in advance because onNewConnection sends
                // it without checking the result.
                boolean hasSpaceForNotificationMessage = messageSender.canSendNewConnectionNotificationMessage();
                if (!hasSpaceForNotificationMessage) {
                    return GatewayConnectionCheckResult.INBOUND_QUEUE_OVERLOAD;
                }

                return GatewayConnectionCheckResult.CONNECTION_PERMITTED;
            default:
                throw new IllegalStateException("Unexpected session state value: " + sessionStatus);
        }
    }

    /**
     * Registration is refused when the port is already taken, and the exception leaves all maps
     * unchanged. A new session starts as LISTENING.
     */
    private void registerSession(SessionRegistration session) {
        int localPort = session.getLocalPort();
        SessionRegistration existingSession = getByPort(localPort);

        if (existingSession != null) {
            throw new IllegalStateException("Can't register session " + session.getTargetCompId() + " on port " + localPort +
                 " because it's already used by " + existingSession.getTargetCompId());
        }

        // When the gateway is disabled and ports are unbound, only the registration is recorded;
        // rebindPorts binds the port later on enable.
        boolean needToBind = allowNewConnections || !unbindPortsWhenDisabled;
        if (needToBind) {
            try {
                tcpServer.registerSingleUserPort(localPort, session.getLocalAddress());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        long sessionId = session.getSessionId();
        sessionsBySessionId.put(sessionId, session);
        sessionsByPort.put(localPort, session);
        sessionsStatusMap.put(sessionId, SESSION_LISTENING);

        log.trace("Gateway %s registered session %s (%s) for port %s")
            .with(gatewayName)
            .with(session.getTargetCompId())
            .withAlphanumeric(sessionId)
            .with(localPort);
    }

    /**
     * Removes a session's port and registration and marks it DISABLED. Throws if the port has no
     * registration. The binding test mirrors registerSession so only a port that was actually
     * bound is removed.
     */
    private void unregisterPort(int port) throws IOException {
        SessionRegistration session = getByPort(port);
        if (session == null) {
            throw new IllegalStateException("Session was removed from database");
        }

        boolean isBound = allowNewConnections || !unbindPortsWhenDisabled;
        if (isBound) {
            tcpServer.removePort(port);
        }

        sessionsStatusMap.put(session.getSessionId(), SESSION_DISABLED);
        sessionsByPort.remove(port);
        sessionsBySessionId.remove(session.getSessionId());
        log.info("Gateway %s unregistered session %s (%s) from port %s")
            .with(gatewayName)
            .with(session.getTargetCompId())
            .withAlphanumeric(session.getSessionId())
            .with(port);
    }

    /**
     * Marks the session connected, then pairs a receiver and a sender endpoint on the same channel
     * under one new connection id. It announces the connection on receiverQueue and updates the
     * active count from the receiver endpoint total.
     */
    private void onNewConnection(NioSocketChannel tcpChannel, int localPort) {
        SessionRegistration session = getSessionByPort(localPort);

        long sessionId = session.getSessionId();
        // Only a LISTENING session may gain a connection, which is the state checkIfCanConnect
        // requires before permitting one.
        if (sessionsStatusMap.get(sessionId) != SESSION_LISTENING) {
            throw new IllegalStateException();
        }
        sessionsStatusMap.put(sessionId, SESSION_HAS_ACTIVE_CONNECTION);

        SessionControl sessionMonitor = gatewayControl.get(sessionId);
        long connectionId = connectionIdGenerator.getNewConnectionId();

        FixReceiverEndpoint receiverEndpoint = receiverEndpointPool.borrow()
                .setupForConnection(tcpChannel, connectionId, sessionId, connectionControl, sessionMonitor);
        receiverEndpoints.add(receiverEndpoint);

        SenderEndpoint senderEndpoint = senderEndpointPool.borrow()
                .setupForConnection(tcpChannel, connectionId, sessionId, connectionControl, sessionMonitor);
        senderEndpoints.add(senderEndpoint);

        messageSender.sendNewConnectionNotificationMessage(connectionId, sessionId, tcpChannel);

        log.info("Gateway %s accepted connection on port %s from %s as session %s (%s) (Conn id: %s)")
            .with(gatewayName)
            .with(localPort)
            .with(tcpChannel.getRemoteAddress())
            .with(session.getTargetCompId())
            .withAlphanumeric(sessionId)
            .with(connectionId);

        connectionsAccepted.incrementOrdered();
        activeConnections.setOrdered(receiverEndpoints.count());
    }

    @Nonnull
    private SessionRegistration getSessionByPort(int localPort) {
        SessionRegistration session = getByPort(localPort);
        if (session == null) {
            throw new IllegalStateException("Failed to find session by port");
        }

        return session;
    }

    private void onConnectionReject(int localPort, String remoteAddress) {
        connectionsRejected.incrementOrdered();
    }

    /**
     * Shared disconnect path for endpoint callbacks, DisconnectRequest messages and
     * unregistration. An unknown or already removed connection id finds no receiver endpoint, so a
     * repeated disconnect does nothing.
     */
    private void removeConnection(long connectionId, DisconnectReason reason) {
        FixReceiverEndpoint removedEndpoint = receiverEndpoints.removeConnection(connectionId);

        if (removedEndpoint != null) {
            long sessionId = removedEndpoint.sessionId();

            // The session must be connected here; it then returns to LISTENING so the port can
            // accept a new connection.
            if (sessionsStatusMap.get(sessionId) != SESSION_HAS_ACTIVE_CONNECTION) {
                throw new IllegalStateException();
            }
            sessionsStatusMap.put(sessionId, SESSION_LISTENING);

            SenderEndpoint senderEndpoint = senderEndpoints.removeConnection(connectionId);
            if (senderEndpoint != null) {
                senderEndpointPool.release(senderEndpoint.cleanup());
            }

            // With delayDisconnectEvents set, the send is never attempted here and every
            // notification is queued for the next cycle's processPendingDisconnects. Otherwise it
            // is queued only when receiverQueue has no room.
            boolean success = !delayDisconnectEvents && messageSender.sendDisconnectNotificationMessage(connectionId, sessionId);
            if (!success) {
                pendingDisconnectSessionIds.add(sessionId);
                pendingDisconnectConnectionIds.add(connectionId);
                delayedDisconnectsTotal.incrementOrdered();
            }

            SessionRegistration session = getBySessionId(sessionId);
            assert session != null; // linked session-registration was removed before active connection was closed
            log.info("Gateway %s disconnected session %s (%s) reason=%s (conn id:%s)")
                .with(gatewayName)
                .with(session.getTargetCompId())
                .withAlphanumeric(sessionId)
                .with(reason)
                .with(connectionId);

            activeConnections.setOrdered(receiverEndpoints.count());
            // The receiver endpoint is released last because its session id was still needed
            // above, and the active count is set after it left the endpoint list.
            receiverEndpointPool.release(removedEndpoint.cleanup());
        }
    }

    /**
     * Removes every connection found for the session, re-searching after each removal until
     * Long.MIN_VALUE signals none are left. The status map allows one connection per session, so
     * finding more than one is logged as an error.
     */
    private void removeConnectionBySessionId(@Alphanumeric long sessionId, DisconnectReason reason) {
        int connectionsRemoved = 0;
        long connectionId;
        while ((connectionId = receiverEndpoints.findConnectionBySessionId(sessionId)) != Long.MIN_VALUE) {
            removeConnection(connectionId, reason);
            connectionsRemoved++;
        }
        if (connectionsRemoved > 1) {
            log.error("Gateway %s detected more than one connection for sessionId=%s")
                    .with(gatewayName)
                    .with(sessionId);
        }
    }

    /**
     * An IOException while accepting is logged and counted as one unit of work, so the cycle is
     * not reported as idle.
     */
    private int processNewConnections() {
        try {
            return tcpServer.pollNewConnections();
        } catch (IOException e) {
            log.warn("Gateway %s has error processing new connection %s").with(gatewayName).with(e.getMessage());
            return 1;
        }
    }

    private int processInboundData() {
        // Reading sockets is paused while disconnect notifications are pending, keeping them ahead
        // of any further inbound data. Returning 1 marks the cycle as busy.
        if (!pendingDisconnectSessionIds.isEmpty()) {
            return 1;
        }
        return receiverEndpoints.pollEndPoints(receiverQueue);
    }

    private int processOutboundQueue() {
        return senderQueue.read(onMessage, outboundMessagesPerCycle);
    }

    /**
     * Outbound messages and delayed disconnects are handled every cycle. Inbound data and new
     * connections wait while free receiverQueue space is at or below inboundThrottleLimit.
     * Example: capacity 1024, size 900, limit 128 leaves 124 free, so the cycle only bumps the
     * throttle counter.
     */
    private int processAll() {
        activityCounter.beforeWork();
        recordOutboundQueueSize();

        int work = processOutboundQueue() + processPendingDisconnects();

        if (inboundThrottleLimit > 0 && !hasSpaceForInboundMessages()) {
            serverInboundThrottle.incrementOrdered();
        } else {
            work += processInboundData();
            // Disconnects that could not be sent this cycle count as work and also skip new
            // connections, which checkIfCanConnect would refuse anyway.
            if (pendingDisconnectSessionIds.size() > 0) {
                work++;
            } else {
                iterationsAfterNewConnectionCheck++;
                // With a ratio of 4, a busy worker polls on every fourth cycle, while an idle
                // cycle (work == 0) polls at once; either way the count restarts.
                if (iterationsAfterNewConnectionCheck >= newConnectionCheckRatio || work == 0) {
                    work += processNewConnections();
                    iterationsAfterNewConnectionCheck = 0;
                }
            }
        }
        activityCounter.afterWork(work);

        return work;
    }

    private void recordOutboundQueueSize() {
        // Skips the clock read and size tracking entirely when monitoring is off.
        if (sendQueueSize == NoOpCounter.INSTANCE) {
            return;
        }

        int currentSize = senderQueue.size();
        maxObservedSendQueueSize = Math.max(maxObservedSendQueueSize, currentSize);

        long time = clock.time();
        // Example with interval 1000: last report at 5000 and sizes 3, 10, 4 seen since then; at
        // time 6000 the counter is set to 10 and tracking restarts from 0.
        if (time >= lastSendQueueSizeReport + SEND_QUEUE_SIZE_REPORT_INTERVAL) {
            sendQueueSize.setOrdered(maxObservedSendQueueSize);
            maxObservedSendQueueSize = 0;
            lastSendQueueSizeReport = time;
        }
    }

    private boolean hasSpaceForInboundMessages() {
        return receiverQueue.capacity() - receiverQueue.size() > inboundThrottleLimit;
    }

    /**
     * Sends queued notifications oldest first and stops at the first failure, keeping their order.
     * Example: three pending, two sent, the third fails; the first two entries are removed and one
     * stays for the next cycle.
     */
    private int processPendingDisconnects() {
        int size = pendingDisconnectSessionIds.size();

        if (size == 0) {
            return 0;
        }

        int sent = 0;

        for (int i = 0; i < size; i++) {
            long sessionId = pendingDisconnectSessionIds.getLong(i);
            long connectionId = pendingDisconnectConnectionIds.getLong(i);

            boolean success = messageSender.sendDisconnectNotificationMessage(connectionId, sessionId);

            if (!success) {
                break;
            }

            sent++;
        }

        if (sent > 0) {
            // The number of messages to remove will not exceed either ArrayList size
            pendingDisconnectSessionIds.removeRange(0, sent);
            pendingDisconnectConnectionIds.removeRange(0, sent);
        }

        return sent;
    }


    @Override
    public void onOpen() {
        // do nothing
    }

    /**
     * Closes the listener and all endpoints, then republishes the active count taken from the
     * receiver endpoints after closing.
     */
    @Override
    public void onClose() {
        tcpServer.close();
        receiverEndpoints.close();
        senderEndpoints.close();
        activeConnections.setOrdered(receiverEndpoints.count());
    }

    @Override
    public int doWork() {
        return processAll();
    }

    /**
     * Called by senderQueue.read for each message. Unknown types are logged and skipped so reading
     * continues with the next message.
     */
    private void onMessage(int messageType, Buffer buffer, int offset, int length) {
        switch (messageType) {
            case DataMessage.MESSAGE_TYPE:
                processDataMessage(buffer, offset, length);
                break;
            case DisconnectRequest.MESSAGE_TYPE:
                processDisconnectRequest(buffer, offset, length);
                break;
            case RegisterRequest.MESSAGE_TYPE:
                processRegisterRequest(buffer, offset, length);
                break;
            case UnregisterRequest.MESSAGE_TYPE:
                processUnregisterRequest(buffer, offset, length);
                break;
            case DisableRequest.MESSAGE_TYPE:
                processDisableRequest();
                break;
            case EnableRequest.MESSAGE_TYPE:
                processEnableRequest();
                break;
            default:
                logUnknownMessage(messageType);
        }
    }

    private void logUnknownMessage(int messageType) {
        log.warn("Unknown messageTypeId: %s").with(messageType);
    }

    private void processDataMessage(Buffer buffer, int offset, int length) {
        MutableDataMessage message = dataMessageDecoder.decode(buffer, offset);
        // Routing to the socket is by connection id and session id carried in the message.
        senderEndpoints.onFullMessage(
                message.getConnectionId(), message.getSessionId(), message.getData()
        );
    }

    private void processDisconnectRequest(Buffer buffer, int offset, int length) {
        MutableDisconnectRequest message = disconnectRequestDecoder.decode(buffer, offset);
        // Uses the shared removal path, so a request for a connection that is already gone has no
        // effect.
        removeConnection(message.getConnectionId(), DisconnectReason.SESSION_REQUEST);
    }

    private void processRegisterRequest(Buffer buffer, int offset, int length) {
        MutableRegisterRequest message = registerRequestDecoder.decode(buffer, offset);

        // Masking keeps the port in 0..65535; a value of -1 becomes 65535.
        int localPort = message.getLocalPort() & 0xFFFF;
        try {
            registerSession(
                message.getSessionId(),
                message.getTargetCompId().toString(),
                localPort,
                message.hasLocalAddress() ? message.getLocalAddress().toString() : null,
                message.hasRemoteAddress() ? message.getRemoteAddress().toString() : null
            );
        } catch (Exception e) {
            // Failures such as a port already in use are logged rather than thrown, so one bad
            // registration does not stop the rest of the queue from being read.
            log.error("Failed to register session. %s").with(e);
        }
    }

    /**
     * Public entry point that builds the registration from plain values and applies the same rules
     * as a RegisterRequest, except that exceptions reach the caller.
     */
    public void registerSession(
            @Alphanumeric long sessionId, String targetCompId, int localPort, @Nullable String localAddress, @Nullable String remoteAddress) {
        SessionRegistration session = new SessionRegistration(sessionId, localPort, localAddress, remoteAddress, targetCompId);
        registerSession(session);
    }

    private void processUnregisterRequest(Buffer buffer, int offset, int length) {
        MutableUnregisterRequest message = unregisterRequestDecoder.decode(buffer, offset);
        long sessionId = message.getSessionId();

        // Looked up before connections are removed; a missing registration skips only the port
        // step below.
        SessionRegistration session = getBySessionId(sessionId);
        try {
            // Connections for the session are removed even when no registration is found for it,
            // and before the port is unregistered, which leaves the session status disabled and frees the port.
            removeConnectionBySessionId(sessionId, DisconnectReason.SESSION_REQUEST);
            if (session != null) {
                unregisterPort(session.getLocalPort());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Repeated disable requests are ignored. Existing connections stay open; only new ones are
     * refused, and ports are removed only when unbindPortsWhenDisabled is set.
     */
    private void processDisableRequest() {
        if (allowNewConnections) {
            allowNewConnections = false;
            if (unbindPortsWhenDisabled) {
                unbindPorts();
            }
            log.info("Gateway %s stopped accepting new connections")
                .with(gatewayName);
        }
    }

    /**
     * Repeated enable requests are ignored. Enabling rebinds every registered port whatever
     * unbindPortsWhenDisabled is set to.
     */
    private void processEnableRequest() {
        if (!allowNewConnections) {
            allowNewConnections = true;
            rebindPorts();
            log.info("Gateway %s resumed accepting new connections")
                .with(gatewayName);
        }
    }

    /**
     * Removes the listening port of every registered session but keeps the registrations, so
     * rebindPorts can find them. A failure on one port is logged and the loop goes on to the rest.
     */
    private void unbindPorts() {
        Iterator<SessionRegistration> iterator = sessionsBySessionId.values().iterator();
        while (iterator.hasNext()) {
            SessionRegistration sessionRegistration = iterator.next();
            int localPort = sessionRegistration.getLocalPort();
            try {
                tcpServer.removePort(localPort);
            } catch (Exception e) {
                log.warn("Failed to unbind port %s for session %s (%s): %s")
                    .with(localPort)
                    .with(sessionRegistration.getTargetCompId())
                    .withAlphanumeric(sessionRegistration.getSessionId())
                    .with(e);
            }
        }
    }

    /**
     * Binds each registered session's port again with its local address, logging any failure per
     * port and continuing so one failed bind does not block the others.
     */
    private void rebindPorts() {
        Iterator<SessionRegistration> iterator = sessionsBySessionId.values().iterator();
        while (iterator.hasNext()) {
            SessionRegistration sessionRegistration = iterator.next();
            int localPort = sessionRegistration.getLocalPort();
            try {
                tcpServer.registerSingleUserPort(localPort, sessionRegistration.getLocalAddress());
            } catch (Exception e) {
                log.warn("Failed to (re)bind port %s for session %s (%s): %s")
                    .with(localPort)
                    .with(sessionRegistration.getTargetCompId())
                    .withAlphanumeric(sessionRegistration.getSessionId())
                    .with(e);
            }
        }
    }
}
