/*
 * Runs a group of FIX sessions from repeated poll calls. Each poll refreshes the cached clock,
 * then drains transport events, control requests and authentication responses. It routes each of
 * these to the session found by its id, then fires timers and advances the shutdown state machine.
 * Sessions are kept in allSessions and sessionById, and move between inactiveSessions and
 * activeSessions as connection events arrive. An optional schedule activates or deactivates every
 * session as the time enters or leaves its window. After signalToClose, the status goes WORKING,
 * PREPARING_TO_CLOSE, CLOSING, READY_TO_CLOSE, and readyToClose reports the final state.
 */
package lansaren.efix.gateway.session;

import lansaren.anvil.util.Disposable;
import lansaren.anvil.util.annotation.Timestamp;
import lansaren.anvil.util.clock.CachedEpochClock;
import lansaren.anvil.util.clock.EpochClock;
import lansaren.anvil.util.concurrent.buffer.RingBuffer;
import lansaren.efix.control.SessionControlHandler;
import lansaren.efix.control.SessionControlReceiver;
import lansaren.efix.control.SessionControlSender;
import lansaren.efix.control.message.SessionDisableRequest;
import lansaren.efix.control.message.SessionDisconnectRequest;
import lansaren.efix.control.message.SessionEnableRequest;
import lansaren.efix.control.message.SessionResetRequest;
import lansaren.efix.gateway.message.ConnectionEvent;
import lansaren.efix.gateway.message.DataMessage;
import lansaren.efix.gateway.message.authentication.AuthenticationResponse;
import lansaren.efix.schedule.SessionSchedule;
import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;

import java.util.ArrayList;
import java.util.function.BiConsumer;

import javax.annotation.CheckReturnValue;

import org.agrona.collections.ArrayListUtil;
import org.agrona.collections.Long2ObjectHashMap;

public class SessionEngine implements AuthenticationReceiver.Handler, SessionControlHandler, TransportReceiver.Handler, Disposable {

    protected static final Log LOG = LogFactory.getLog(SessionEngine.class);

    protected final SessionControlReceiver          controlReceiver;
    protected final SessionControlSender            controlSender;
    protected final AuthenticationReceiver          authenticationReceiver;
    protected final TransportReceiver               transportReceiver;
    /**
     * Every registered session, in registration order. The active and inactive lists split it by
     * the last connection event seen.
     */
    protected final ArrayList<Session>              allSessions = new ArrayList<>();
    protected final ArrayList<Session>              activeSessions = new ArrayList<>();
    protected final ArrayList<Session>              inactiveSessions = new ArrayList<>();
    protected final Long2ObjectHashMap<Session>     sessionById = new Long2ObjectHashMap<>();
    protected final SessionEngineContext            context;
    protected final EpochClock                      epochClock;
    protected final CachedEpochClock                cachedEpochClock;
    protected final SessionSchedule                 schedule;
    protected final TransportSender                 transportSender;

    @Timestamp
    protected long                                  timeOfLastTimerPoll = Long.MIN_VALUE;
    protected BiConsumer<SessionEngineStatus, SessionEngineStatus> statusListener;
    protected SessionEngineStatus                   status = SessionEngineStatus.CREATED;
    /**
     * Start index of the rotating active-session timer pass. It advances on each timer tick, so
     * the same session is not always polled first.
     */
    protected int                                   activeSessionRoundRobinTimerPollIndex;
    /**
     * True while inside the schedule window. With no schedule it starts true and never changes, so
     * sessions are never deactivated by time.
     */
    protected boolean                               scheduleTime;
    /**
     * Bounds of the window in force, meaningful only while scheduleTime is true.
     */
    protected long                                  scheduleStartTime = Long.MIN_VALUE;
    protected long                                  scheduleEndTime = Long.MAX_VALUE;
    protected boolean                               enabled = true;

    /**
     * Volatile so a close request set from another thread becomes visible to pollEngineStatus.
     */
    protected volatile boolean                      closeSignal;

    public SessionEngine(SessionEngineContext context) {
        // Concluding the context first ensures the defaults read below are filled in.
        context.conclude();

        RingBuffer fromControlQueue = context.getFromControlQueue();
        RingBuffer toControlQueue = context.getToControlQueue();
        RingBuffer fromAuthenticationQueue = context.getFromAuthenticationQueue();

        this.context = context;
        this.epochClock = context.getEpochClock();
        this.cachedEpochClock = context.getCachedEpochClock();
        this.schedule = context.getSchedule();
        this.scheduleTime = (this.schedule == null);
        // Control and authentication queues are optional. A null queue leaves the matching
        // receiver or sender null, and the poll steps skip a null receiver.
        this.controlReceiver = fromControlQueue == null ? null : new SessionControlReceiver(fromControlQueue, this);
        this.controlSender = toControlQueue == null ? null : new SessionControlSender(toControlQueue);
        this.authenticationReceiver = fromAuthenticationQueue == null ? null : new AuthenticationReceiver(fromAuthenticationQueue, this);
        this.transportReceiver = new TransportReceiver(context.getReceiveQueue(), this);
        this.transportSender = context.getTransportSender();
    }

    public SessionEngineContext getContext() {
        return context;
    }

    public void open() {
        status = SessionEngineStatus.WORKING;
    }

    public void close() {
        // Only closes the sessions. The engine's lists and map keep their contents.
        allSessions.forEach(Session::close);
    }

    public void signalToClose() {
        closeSignal = true;
    }

    public boolean readyToClose() {
        return status == SessionEngineStatus.READY_TO_CLOSE;
    }

    @CheckReturnValue
    public boolean enable() {
        if (!enabled) {
            // Sessions switch only after the transport accepts the request. If the send fails, the
            // flag is unchanged and false is returned, so the caller can try again later.
            if (transportSender.sendEnableRequest()) {
                allSessions.forEach(Session::enable);
                enabled = true;
            }
        }
        return enabled;
    }

    @CheckReturnValue
    public boolean disable() {
        if (enabled) {
            // Same rule as enable: the disable request must be sent before any session is
            // disabled.
            if (transportSender.sendDisableRequest()) {
                allSessions.forEach(Session::disable);
                enabled = false;
            }
        }
        return !enabled;
    }

    @CheckReturnValue
    public boolean addSession(Session session) {
        long sessionId = session.getSessionId();
        // A duplicate id throws before anything is sent to the transport.
        if (sessionById.containsKey(sessionId)) {
            throw new IllegalArgumentException("Already contains a session with such session id: " + sessionId);
        }

        // Registration with the transport comes first. The session is recorded only if that send
        // succeeds, so a false return leaves the engine unchanged and the call can be repeated.
        if (transportSender.sendRegisterRequest(
            session.getSessionId(),
            session.getSenderCompId(),
            session.getTargetCompId(),
            session.getLocalAddress(),
            session.getLocalPort(),
            session.getRemoteAddress()
        )) {
            sessionById.put(sessionId, session);

            allSessions.add(session);
            // New sessions start inactive and move to activeSessions when a connection event
            // arrives.
            inactiveSessions.add(session);
            session.open();

            // Outside the schedule window a new session is deactivated at once, matching what the
            // schedule timer did to the existing ones.
            if (!scheduleTime) {
                session.deactivate();
            }

            // Likewise, a session added while the engine is disabled starts disabled.
            if (!enabled) {
                session.disable();
            }

            return true;
        }

        return false;
    }

    public ArrayList<Session> getAllSessions() {
        return allSessions;
    }

    public ArrayList<Session> getActiveSessions() {
        return activeSessions;
    }

    public ArrayList<Session> getInactiveSessions() {
        return inactiveSessions;
    }

    public int poll(int messagesLimit) {
        // Sums the work of each step, so zero means the call found nothing to do. The clock update
        // runs first so every later step reads the same cached time.
        return  pollClock() +
                pollTransportQueue(messagesLimit) +
                pollControlQueue() +
                pollAuthenticationQueue() +
                pollTimer() +
                pollEngineStatus();
    }

    protected int pollClock() {
        long now = epochClock.time();
        cachedEpochClock.update(now);
        return 0;
    }

    protected int pollTransportQueue(int messagesLimit) {
        return transportReceiver.receive(messagesLimit);
    }

    protected int pollControlQueue() {
        int workDone = 0;
        if (controlReceiver != null) {
            workDone = controlReceiver.receive();
        }
        return workDone;
    }

    protected int pollAuthenticationQueue() {
        int workDone = 0;
        if (authenticationReceiver != null) {
            workDone = authenticationReceiver.receive();
        }
        return workDone;
    }

    protected int pollTimer() {
        int work = 0;

        long now = cachedEpochClock.time();
        // Timers run at most once per distinct cached time, so repeated polls within one clock
        // tick skip them.
        if (now != timeOfLastTimerPoll) {

            timeOfLastTimerPoll = now;

            work = pollActiveSessionTimers(now) + pollScheduleTimer(now) + pollInactiveSessionTimers(now);
        }

        return work;
    }

    protected int pollActiveSessionTimers(@Timestamp long now) {
        int work = 0;

        int size = activeSessions.size();
        // The reset keeps the index within 0..size, even if the list shrank since the last pass,
        // so neither loop reads past the end. With three sessions the index goes 1, 2, 3, 0, 1 and
        // so on. Both 3 and 0 start at the first session, because the first loop is empty when the
        // index equals the size.
        if (++activeSessionRoundRobinTimerPollIndex > size) {
            activeSessionRoundRobinTimerPollIndex = 0;
        }

        for (int i = activeSessionRoundRobinTimerPollIndex; i < size; i++) {
            Session session = activeSessions.get(i);
            work += session.pollTimer(now);
        }

        // The second loop wraps around to cover the sessions before the start index, so each
        // active session is polled once per tick.
        for (int i = 0; i < activeSessionRoundRobinTimerPollIndex; i++) {
            Session session = activeSessions.get(i);
            work += session.pollTimer(now);
        }

        return work;
    }

    protected int pollInactiveSessionTimers(@Timestamp long now) {
        return 0;
    }

    protected int pollScheduleTimer(@Timestamp long now) {
        int work = 0;

        if (schedule != null) {
            if (scheduleTime) {
                // Leaving the window is judged against the stored bounds, so the schedule is not
                // queried while inside. For example, with bounds 1000 and 2000, a now of 2000
                // deactivates every session.
                if (now < scheduleStartTime || now >= scheduleEndTime) {
                    scheduleTime = false;
                    allSessions.forEach(Session::deactivate);
                }
            }
            else {
                // Outside a window the schedule is asked for bounds on every timer tick.
                // Activation happens only when now falls in the half-open range from start to end.
                long startTime = schedule.getStartTime(now);
                long endTime = schedule.getEndTime(now);
                if (now >= startTime && now < endTime) {
                    scheduleTime = true;
                    scheduleStartTime = startTime;
                    scheduleEndTime = endTime;
                    allSessions.forEach(Session::activate);
                }
            }
        }

        // Schedule transitions are not counted as work, so this always returns zero.
        return work;
    }

    protected int pollEngineStatus() {
        int work = 0;

        switch (status) {

            case WORKING:
                if (closeSignal) {
                    updateStatus(SessionEngineStatus.PREPARING_TO_CLOSE);
                    work++;
                }
                break;

            case PREPARING_TO_CLOSE:
                // The disable request must reach the transport before sessions are told to close.
                // If it cannot be sent, this state is retried on the next poll.
                if (transportSender.sendDisableRequest()) {
                    allSessions.forEach(Session::signalToClose);
                    updateStatus(SessionEngineStatus.CLOSING);
                    work++;
                }
                break;

            case CLOSING:
                // Ready only once the active list is empty, meaning every session that connected
                // has since reported a disconnect.
                if (activeSessions.isEmpty()) {
                    updateStatus(SessionEngineStatus.READY_TO_CLOSE);
                    work++;
                }
                break;

            default:
                break;
        }

        return work;
    }

    public void onSessionEnableRequest(SessionEnableRequest request) {
        long connectionId = request.getConnectionId();
        long correlationId = request.getCorrelationId();
        long sessionId = request.getSessionId();

        Session session = sessionById.get(sessionId);
        if (session == null) {
            controlSender.sendErrorControlResponse(connectionId, correlationId, "Session is not found");
        }
        else if (!enabled) {
            controlSender.sendErrorControlResponse(connectionId, correlationId, "Gateway is disabled");
        }
        else {
            session.enable();
            controlSender.sendOkControlResponse(connectionId, correlationId);
        }
    }

    public void onSessionDisableRequest(SessionDisableRequest request) {
        long connectionId = request.getConnectionId();
        long correlationId = request.getCorrelationId();
        long sessionId = request.getSessionId();

        Session session = sessionById.get(sessionId);
        if (session == null) {
            controlSender.sendErrorControlResponse(connectionId, correlationId, "Session is not found");
        }
        else {
            session.disable();
            controlSender.sendOkControlResponse(connectionId, correlationId);
        }
    }

    public void onSessionDisconnectRequest(SessionDisconnectRequest request) {
        long connectionId = request.getConnectionId();
        long correlationId = request.getCorrelationId();
        long sessionId = request.getSessionId();

        Session session = sessionById.get(sessionId);
        if (session == null) {
            controlSender.sendErrorControlResponse(connectionId, correlationId, "Session is not found");
        }
        else {
            // Disconnect is carried out as a logout with a fixed reason. The OK reply follows the
            // logout call, not the closing of the connection.
            session.logout("Session is requested to disconnect");
            controlSender.sendOkControlResponse(connectionId, correlationId);
        }
    }

    public void onSessionResetRequest(SessionResetRequest request) {
        // Every reset request gets an error reply, whatever session it names.
        controlSender.sendErrorControlResponse(request.getConnectionId(), request.getCorrelationId(), "Resetting is not supported");
    }

    @Override
    public void onAuthenticationResponse(AuthenticationResponse response) {
        long sessionId = response.getSessionId();
        // The id is used without a null check, so a response is expected only for a registered
        // session.
        Session session = sessionById.get(sessionId);
        session.onAuthenticationResponse(response);
    }

    @Override
    public void onConnectionEvent(ConnectionEvent event) {
        long sessionId = event.getSessionId();
        Session session = sessionById.get(sessionId);
        // The session handles the event before its list membership changes.
        session.onConnectionEvent(event);

        // Any status other than disconnected moves the session to activeSessions.
        ArrayList<Session> moveFromList = inactiveSessions;
        ArrayList<Session> moveToList = activeSessions;

        if (event.getConnectionStatus() == ConnectionEvent.CONNECTION_STATUS_DISCONNECTED) {
            moveFromList = activeSessions;
            moveToList = inactiveSessions;
        }

        // fastUnorderedRemove moves the last element into the freed slot, so list order is not
        // kept. The add happens only if the session was on the source list, which stops a repeated
        // event from adding it twice.
        if (ArrayListUtil.fastUnorderedRemove(moveFromList, session)) {
            moveToList.add(session);
        }
    }

    @Override
    public void onDataMessage(DataMessage message) {
        long sessionId = message.getSessionId();
        Session session = sessionById.get(sessionId);
        // Messages for a session that cannot receive right now are dropped without notice.
        if (session.canReceiveMessage()) {
            session.onDataMessage(message);
        }
    }

    public void setStatusListener(BiConsumer<SessionEngineStatus, SessionEngineStatus> listener) {
        this.statusListener = listener;
    }

    protected void updateStatus(SessionEngineStatus newStatus) {
        SessionEngineStatus oldStatus = status;
        // The field is updated before the listener runs, so a listener that reads the engine sees
        // the new status.
        status = newStatus;
        if (statusListener != null) {
            statusListener.accept(oldStatus, newStatus);
        }
    }

    public CachedEpochClock getCachedEpochClock() {
        return cachedEpochClock;
    }

}
