/*
 * Runs one FIX session over a transport connection as a single-threaded state machine driven by
 * three inputs: connection events, inbound data messages and authentication responses, plus
 * periodic pollTimer calls that check timeouts for the current status. Inbound messages are parsed
 * into a reused Message and Header, checked for status and MsgSeqNum, then dispatched to admin
 * handlers or the onAdminMessage/onAppMessage hooks. Outbound messages share one MessageBuilder,
 * header template and buffer, so each must go beginSend, add fields, then finishSend before
 * another starts. Sequence numbers, connection and enabled state are mirrored to a SessionControl,
 * and any failure to send or validate ends in disconnect, which retries from the timer under back
 * pressure.
 */
package lansaren.efix.gateway.session;

import lansaren.anvil.util.AsciiString;
import lansaren.anvil.util.AsciiStringBuilder;
import lansaren.anvil.util.AsciiStringFlyweight;
import lansaren.anvil.util.ByteSequence;
import lansaren.anvil.util.Checksum;
import lansaren.anvil.util.Disposable;
import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.annotation.Timestamp;
import lansaren.anvil.util.buffer.Buffer;
import lansaren.anvil.util.buffer.MutableBuffer;
import lansaren.anvil.util.clock.EpochClock;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.anvil.util.io.NetworkUtil;
import lansaren.efix.control.SessionControl;
import lansaren.efix.gateway.message.ConnectionEvent;
import lansaren.efix.gateway.message.DataMessage;
import lansaren.efix.gateway.message.authentication.AuthenticationResponse;
import lansaren.efix.message.AdminMsgType;
import lansaren.efix.message.Header;
import lansaren.efix.message.HeaderTemplate;
import lansaren.efix.message.Message;
import lansaren.efix.message.TrailerTemplate;
import lansaren.efix.message.builder.MessageBuilder;
import lansaren.efix.message.field.MsgType;
import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import javax.annotation.CheckReturnValue;
import javax.annotation.Nullable;

import static lansaren.efix.gateway.session.SessionStatus.*;

/** NOT THREAD SAFE */
@SuppressFBWarnings ("RV_RETURN_VALUE_IGNORED")
public class Session implements Disposable {
    protected static final Log LOG = LogFactory.getLog(Session.class);

    // TestReqID(112) this session puts on its own TestRequest; a Heartbeat echoing it clears
    // testRequestSent so another TestRequest may be sent later.
    protected static final AsciiString TEST_REQUEST_ID = new AsciiString("Heartbeat timeout");

    protected final AsciiString gatewayName;
    // Alphanumeric encoding of the gateway name; it is passed with each authentication request.
    @Alphanumeric
    protected final long gatewayId;

    protected final EpochClock epochClock;
    // Every timestamp this class records or sends (lastReceivedTime, lastSentTime, SendingTime) is
    // read from this cached clock.
    protected final EpochClock cachedEpochClock;

    protected final TransportSender transportSender;
    protected final AsciiString localAddress;
    protected final AsciiString remoteAddress;
    // IPv4 address parsed from the configured local address string, reported to the monitor and
    // the authentication service.
    protected final int localIp;
    protected final int localPort;
    // Remote endpoint and connectionId are overwritten on each CONNECTED event; connectionId
    // addresses every data and disconnect request sent to the transport.
    protected int remoteIp;
    protected int remotePort;
    protected long connectionId;

    protected final AuthenticationSender authenticationSender;
    protected final int authenticationTimeout;
    // Pre-incremented for each authentication request; a response is acted on only if its
    // correlation id equals the current value, so responses to earlier requests are dropped.
    protected long authenticationId =  0;

    // Registered per session in the constructor; receives sequence numbers, connect/disconnect
    // times and the enabled flag.
    protected final SessionControl sessionMonitor;
    @Alphanumeric
    protected final long sessionId;
    @Alphanumeric
    protected final long senderId;
    @Alphanumeric
    protected final long targetId;

    // Reused parser for every inbound data message, so a parsed message is valid only until the
    // next onDataMessage.
    protected final Message messageLookup;
    protected final MessageBuilder messageBuilder;
    // The builder's own buffer: finishMessage copies the header template over its start and
    // appends the trailer after the body.
    protected final MutableBuffer messageBuffer;
    // Reused for every inbound message; handleMessage reparses it before each dispatch.
    protected final Header header = new Header();
    protected final HeaderTemplate headerTemplate;

    protected final AsciiString beginString;
    protected final AsciiString senderCompId;
    protected final AsciiString targetCompId;
    protected final AsciiString username;
    protected final AsciiString password;
    // Separate flyweights for credentials so reading Username(553) and Password(554) does not
    // overwrite values held in stringFlyweight.
    protected final AsciiStringFlyweight usernameFlyweight = new AsciiStringFlyweight();
    protected final AsciiStringFlyweight passwordFlyweight = new AsciiStringFlyweight();


    // Timeouts are added to recorded timestamps and compared with pollTimer's now, so they share
    // the clock's unit.
    protected final int heartbeatInterval;
    protected final int heartbeatTimeout;
    protected final int testRequestTimeout;
    protected final int keepAliveTimeout;
    protected final int logonTimeout;
    protected final int logoutTimeout;
    protected final int sessionResetTimeout;

    // Shared view for received strings; each getString through it invalidates the previous value.
    protected final AsciiStringFlyweight stringFlyweight = new AsciiStringFlyweight();
    // Shared builder for reason and Logout texts; a text built here stays valid only until the
    // next clear.
    protected final AsciiStringBuilder stringBuilder = new AsciiStringBuilder();

    // When either next sequence number reaches its limit, verifySessionReset starts a reset or a
    // logout.
    protected final int senderMsgSeqNumLimit;
    protected final int targetMsgSeqNumLimit;
    // Whether an in-session Logon(A) may reset sequence numbers; without it such a Logon fails the
    // status check and disconnects.
    protected final boolean sessionReset;

    // Next MsgSeqNum to send and next one expected from the counterpart; both start at 1 and are
    // reset to 1 on each new Logon.
    protected int senderMsgSeqNum = 1;
    protected int targetMsgSeqNum = 1;

    @Timestamp protected long lastSentTime = Long.MIN_VALUE;
    @Timestamp protected long lastReceivedTime = Long.MIN_VALUE;
    @Timestamp protected long sessionResetTime = Long.MIN_VALUE;

    // Set after this session's TestRequest is sent; blocks further TestRequests until a matching
    // Heartbeat or a fresh Logon clears it.
    protected boolean testRequestSent;
    // Set while a reset initiated by this session awaits the counterpart's Logon; it also
    // distinguishes our reset from theirs in handleLogon.
    protected boolean sessionResetSent;

    protected SessionStatus sessionStatus = TRANSPORT_DISCONNECTED;
    protected boolean closing; // Session close is requested
    protected boolean deactivated; // Session is not yet active or already expired
    protected boolean disabled; // Session is manually disabled

    // context.conclude() runs before any getter is read; the gateway control registration comes
    // last, once ids and comp ids are set.
    public Session(SessionContext context) {
        context.conclude();

        this.gatewayName = AsciiString.of(context.getGatewayName());
        this.gatewayId = AlphanumericCodec.encode(context.getGatewayName());

        this.sessionId = AlphanumericCodec.encode(context.getTargetCompId());
        this.senderId = AlphanumericCodec.encode(context.getSenderCompId());
        this.targetId = this.sessionId;

        this.epochClock = context.getEpochClock();
        this.cachedEpochClock = context.getCachedEpochClock();

        this.transportSender = context.getTransportSender();
        this.localAddress = new AsciiString(context.getLocalAddress());
        this.localIp = NetworkUtil.ipv4(context.getLocalAddress());
        this.localPort = context.getLocalPort();
        this.remoteAddress = AsciiString.of(context.getRemoteAddress());

        this.authenticationSender = context.getAuthenticationSender();
        this.authenticationTimeout = context.getAuthenticationTimeout();

        this.beginString = new AsciiString(context.getBeginString());
        this.senderCompId  = new AsciiString(context.getSenderCompId());
        this.targetCompId = new AsciiString(context.getTargetCompId());
        this.username = AsciiString.of(context.getUsername());
        this.password = AsciiString.of(context.getPassword());

        this.heartbeatInterval = context.getHeartbeatInterval();
        this.heartbeatTimeout = context.getHeartbeatTimeout();
        this.testRequestTimeout = context.getTestRequestTimeout();
        this.keepAliveTimeout = context.getKeepAliveTimeout();
        this.logonTimeout = context.getLogonTimeout();
        this.logoutTimeout = context.getLogoutTimeout();
        this.sessionResetTimeout = context.getSessionResetTimeout();

        this.senderMsgSeqNumLimit = context.getSenderSeqNumLimit();
        this.targetMsgSeqNumLimit = context.getTargetSeqNumLimit();
        this.sessionReset = context.isSessionReset();

        this.headerTemplate = context.getHeaderTemplate();
        this.messageLookup = context.getMessageLookup();
        this.messageBuilder = context.getMessageBuilder();
        this.messageBuffer = messageBuilder.buffer();


        // The control returned by registration becomes sessionMonitor, keyed by sessionId with the
        // local endpoint.
        this.sessionMonitor = context.getGatewayControl().add(sessionId, senderCompId, targetCompId, localIp, localPort);
    }

    @Alphanumeric
    public long getSessionId() {
        return sessionId;
    }
    public long getConnectionId() {
        return connectionId;
    }

    public AsciiString getLocalAddress() {
        return localAddress;
    }

    public int getLocalPort() {
        return localPort;
    }

    public AsciiString getRemoteAddress() {
        return remoteAddress;
    }

    public AsciiString getSenderCompId() {
        return senderCompId;
    }

    public AsciiString getTargetCompId() {
        return targetCompId;
    }

    public SessionStatus getSessionStatus() {
        return sessionStatus;
    }

    /** Session has these additional states, which extend SessionStatus
     * 1. closing - during shutdown, signal to Session to logout and disconnect
     * 2. deactivated - by schedule, not active until scheduled start time
     * 3. disabled - manual
     */


    public void open() {
    }

    public void close() {
    }

    // The closing flag makes verifyLogon refuse later Logons; the logout call only acts in
    // SESSION_CONNECTED or SESSION_AUTHENTICATION.
    public void signalToClose() {
        closing = true;
        logout("Session is being closed");
    }

    // True only after the transport reports the connection as disconnected, not merely once a
    // disconnect was requested.
    public boolean readyToClose() {
        return sessionStatus == TRANSPORT_DISCONNECTED;
    }

    public void activate() {
        // Only clears the flag; later Logons pass the deactivated check in verifyLogon again.
        deactivated = false;
    }

    public void deactivate() {
        // While set, verifyLogon answers every Logon with Logout(5).
        deactivated = true;
        logout("Session is not active, come back after scheduled start time");
    }

    public void enable() {
        // The monitor is updated alongside the flag so both report the same enabled state.
        disabled = false;
        sessionMonitor.updateEnabled(true);
    }

    public void disable() {
        disabled = true;
        sessionMonitor.updateEnabled(false);
        logout("Session has been disabled");
    }

    // In SESSION_CONNECTED sends Logout(5) and waits for the reply in SESSION_LOGOUT_REQUESTED; in
    // SESSION_AUTHENTICATION replies Logout(5) and disconnects at once; other statuses are left as
    // they are.
    public void logout(CharSequence text) {
        if (sessionStatus == SESSION_CONNECTED) {
            requestLogout(text);
        } else if (sessionStatus == SESSION_AUTHENTICATION) {
            replyLogout(text);
        }
    }

    protected void resetSenderMsgSeqNum() {
        // The header template holds its own MsgSeqNum, so it is reset together with the counter;
        // otherwise outgoing headers would carry the old number.
        senderMsgSeqNum = 1;
        sessionMonitor.updateSenderSequence(senderMsgSeqNum);
        headerTemplate.setMsgSeqNum(1);
    }
    protected void resetTargetMsgSeqNum() {
        targetMsgSeqNum = 1;
        sessionMonitor.updateTargetSequence(targetMsgSeqNum);
    }
    protected void incrementSenderMsgSeqNum() {
        // Called only by finishSend after the transport accepted the message, so a refused send
        // reuses the same MsgSeqNum next time.
        senderMsgSeqNum++;
        sessionMonitor.updateSenderSequence(senderMsgSeqNum);
        headerTemplate.incrementMsgSeqNum();
    }
    protected void incrementTargetMsgSeqNum() {
        targetMsgSeqNum++;
        sessionMonitor.updateTargetSequence(targetMsgSeqNum);
    }

    //
    // Public API
    //

    public boolean canSendMessage() {
        // Application messages may be sent only in SESSION_CONNECTED, not while a logout is
        // pending.
        return sessionStatus == SESSION_CONNECTED;
    }
    public boolean canReceiveMessage() {
        // Receiving stops once a disconnect is being requested or has been requested.
        return  sessionStatus != TRANSPORT_DISCONNECT_REQUESTING &&  sessionStatus != TRANSPORT_DISCONNECT_REQUESTED;
    }



    //
    // Protected API
    //

    public int pollTimer(@Timestamp long now) {
        // Any Throwable thrown by a timer check is logged by onError, which disconnects and
        // reports work done.
        try {
            return onTimer(now);
        } catch (Throwable e) {
            return onError(e);
        }
    }

    // Returns 1 if a check acted, else 0. In SESSION_CONNECTED the checks short-circuit, so only
    // the first one that acts runs in a poll, in the order reset, keep-alive, TestRequest,
    // Heartbeat; statuses without a case do nothing.
    protected int onTimer(@Timestamp long now) {
        boolean workDone = false;
        switch (sessionStatus) {
            case TRANSPORT_DISCONNECT_REQUESTING:
                // Retries a disconnect the transport refused earlier; success moves the status to
                // TRANSPORT_DISCONNECT_REQUESTED and ends the retries.
                workDone = disconnect("Delayed disconnect request (back pressure)");
                break;
            case TRANSPORT_CONNECTED:
                // lastReceivedTime was set at connect, so the logon timeout counts from the
                // connection unless a message arrived later.
                workDone = verifyLogonTimeout(now);
                break;
            case SESSION_AUTHENTICATION:
                workDone = verifyAuthenticationTimeout(now);
                break;
            case SESSION_CONNECTED:
                workDone =
                        verifySessionReset(now) ||
                        verifyKeepAliveTimeout(now) ||
                        verifyTestRequestTimeout(now) ||
                        verifyHeartbeatTimeout(now);
                break;
            case SESSION_LOGOUT_REQUESTED:
                workDone = verifyLogoutTimeout(now);
                break;
        }
        return workDone ? 1 : 0;
    }

    // Returns true only when the transport accepted the request. A refusal leaves the status
    // TRANSPORT_DISCONNECT_REQUESTING so onTimer retries on each poll; once disconnected or
    // requested, further calls do nothing and return false.
    protected boolean disconnect(CharSequence reason) {
        if (sessionStatus != TRANSPORT_DISCONNECTED && sessionStatus != TRANSPORT_DISCONNECT_REQUESTED) {
            if (transportSender.sendDisconnectRequest(sessionId, connectionId)) {
                updateSessionStatus(TRANSPORT_DISCONNECT_REQUESTED, reason);
                return true;
            }
            if (sessionStatus != TRANSPORT_DISCONNECT_REQUESTING) {
                updateSessionStatus(TRANSPORT_DISCONNECT_REQUESTING, reason);
            }
        }
        return false;
    }


    // Only a sent Logon(A) moves the session to SESSION_CONNECTED; a refused one disconnects
    // instead.
    protected void replyLogon() {
        if (sendLogon()) {
            updateSessionStatus(SESSION_CONNECTED, "Session is established");
        } else {
            disconnect("Can't reply with Logon(A) because of back pressure");
        }
     }
    // The session is already connected, so success leaves the status unchanged and only failure
    // acts.
    protected void replyLogonInSession() {
        if (!sendLogon()) {
            disconnect("Can't reply with in-session Logon(A) because of back pressure");
        }
    }
    protected void requestLogonInSession() {
        if (!sendLogon()) {
            disconnect("Can't request in-session Logon(A) because of back pressure");
        }
    }

    // A sent Logout(5) enters SESSION_LOGOUT_REQUESTED; finishSend has just set lastSentTime, from
    // which verifyLogoutTimeout counts.
    protected void requestLogout(CharSequence text) {
        if (sendLogout(text)) {
            updateSessionStatus(SESSION_LOGOUT_REQUESTED, text);
        } else {
            disconnect("Can't request Logout(5) because of back pressure");
        }
    }

    // Disconnects whether or not the Logout(5) went out; only the reason text differs.
    protected void replyLogout(CharSequence text) {
        boolean sent = sendLogout(text);
        disconnect(sent ? text : "Can't reply with Logout(5) because of back pressure");
    }

    // The hook fires only on a real change, so repeated requests for the same status are silent;
    // reason may be null or text held in the shared stringBuilder.
    protected void updateSessionStatus(SessionStatus newStatus, @Nullable CharSequence reason) {
        SessionStatus oldStatus = this.sessionStatus;
        if (newStatus != oldStatus) {
            this.sessionStatus = newStatus;
            onSessionStatusUpdate(oldStatus, newStatus, reason);
        }
    }

    protected void onSessionStatusUpdate(SessionStatus oldStatus, SessionStatus newStatus, @Nullable CharSequence reason) {
    }

    protected void onConnectionEvent(ConnectionEvent event) {
        switch (event.getConnectionStatus()) {
            case ConnectionEvent.CONNECTION_STATUS_CONNECTED:
                // Counting from connect gives the logon timeout its start time.
                lastReceivedTime = cachedEpochClock.time();
                connectionId = event.getConnectionId();
                remoteIp = event.getRemoteIp();
                remotePort = event.getRemotePort();
                sessionMonitor.updateConnected(lastReceivedTime, localIp, localPort, remoteIp, remotePort);
                updateSessionStatus(TRANSPORT_CONNECTED, "Connection is established");
                break;
            case ConnectionEvent.CONNECTION_STATUS_DISCONNECTED:
                sessionMonitor.updateDisconnected(cachedEpochClock.time());
                updateSessionStatus(TRANSPORT_DISCONNECTED, "Connection is finished");
                break;
        }
    }

    // Any error while parsing or handling is logged together with the raw data and leads to a
    // disconnect.
    protected void onDataMessage(DataMessage message) {
        try {
            Buffer data = message.getData();

            // Parses the whole buffer from 0 to its capacity, so the data buffer must hold exactly
            // one message.
            messageLookup.parse(data, 0, data.capacity());
            handleMessage(messageLookup);
        } catch (Throwable e) {
            LOG.warn("Gateway %s. Session %s -> %s. Skipping data message: %s. Disconnecting due to error: %s")
            .with(gatewayName).with(senderCompId).with(targetCompId)
            .with(stringFlyweight.wrap(message.getData()))
            .with(e);
            disconnect("Can't handle data message");
        }
    }

    protected void onAuthenticationResponse(AuthenticationResponse response) {
        // Responses are ignored unless the session is still waiting for authentication and the
        // correlation id matches the latest request.
        if (sessionStatus == SESSION_AUTHENTICATION && authenticationId == response.getCorrelationId()) {
            try {
                if (response.isOk()) {
                    replyLogon();
                } else {
                    replyLogout(response.getText());
                }
            } catch (Throwable e) {
                LOG.warn("Gateway %s. Session %s -> %s. Skipping authentication response: %s. Disconnecting due to error: %s")
                        .with(gatewayName).with(senderCompId).with(targetCompId)
                        .with(response)
                        .with(e);
                disconnect("Can't handle authentication message");
            }
        }
    }

    // Always returns 1 so a timer error is counted as work done.
    protected int onError(Throwable e) {
        LOG.warn("Gateway %s. Session %s -> %s. Error occurred %s")
                .with(gatewayName).with(senderCompId).with(targetCompId)
                .with(e);
        disconnect("Session error");
        return 1;
    }

    protected void handleMessage(Message message) {
        header.parse(message);

        // Updated for every parsed message before any validation, so even a message that is then
        // rejected resets the keep-alive and TestRequest timers.
        lastReceivedTime = cachedEpochClock.time();

        if (AdminMsgType.isAdmin(header.msgType())) {
            handleAdminMessage(header, message);
        } else {
            handleAppMessage(header, message);
        }
    }

    protected void handleAdminMessage(Header header, Message message) {
        // Dispatch uses only the first character of MsgType; admin types without a case are
        // ignored.
        switch (header.msgType().charAt(0)) {
            case 'A': // Logon
                handleLogon(header, message);
                break;
            case '0': // Heartbeat
                handleHeartbeat(header, message);
                break;
            case '1': // TestRequest
                handleTestRequest(header, message);
                break;
            case '2': // ResendRequest
                handleResendRequest(header, message);
                break;
            case '3': // Reject
                handleReject(header, message);
                break;
            case '4': // SequenceReset
                handleSequenceReset(header, message);
                break;
            case '5': // Logout
                handleLogout(header, message);
                break;
        }
    }

    // Two paths: with session reset enabled, a Logon while connected or logging out is an
    // in-session reset; otherwise only TRANSPORT_CONNECTED is accepted and any other status
    // disconnects. The first Logon resets both counters and flags, then is checked for identity,
    // sequence and credentials.
    protected void handleLogon(Header header, Message message) {
        if ((sessionStatus == SESSION_CONNECTED || sessionStatus == SESSION_LOGOUT_REQUESTED) && sessionReset) { // Handle Logon(A) in session
            // Expected number is reset first, so the in-session Logon must carry MsgSeqNum 1, or
            // updateTargetMsgSeqNum replies Logout and disconnects.
            resetTargetMsgSeqNum();
            if (updateTargetMsgSeqNum(header)) {
                // reset is true when the counterpart started the reset, false when it answers this
                // session's own reset Logon.
                boolean reset = !sessionResetSent;
                sessionResetSent = false; // Finish session reset if needed
                if (reset) {
                    resetSenderMsgSeqNum(); // Counterpart has resumed after sequence number exceeding.
                }
                onAdminMessage(header, message);
                if (reset && sessionStatus == SESSION_CONNECTED) { // if counterpart has requested session reset - respond with Logon(A)
                    replyLogonInSession();
                }
            }
        } else if (verifySessionStatus(TRANSPORT_CONNECTED)) {
            resetSenderMsgSeqNum();
            resetTargetMsgSeqNum();
            testRequestSent = false;
            sessionResetSent = false;
            // Each check handles its own failure with a Logout or disconnect; a first Logon must
            // carry MsgSeqNum 1 because the expected number was just reset.
            if (verifyLogon(message) && updateTargetMsgSeqNum(header)) {
                onAdminMessage(header, message);
                // With a sender, the Logon(A) reply waits for onAuthenticationResponse instead.
                if (authenticateLogon(message)) { // authenticateLogon(...) return true only if callback is not presented
                    replyLogon();
                }
            }
        }
    }

    protected void handleHeartbeat(Header header, Message message) {
        // Each handler below first requires an in-session status and the expected MsgSeqNum, which
        // both disconnect or log out on failure.
        if (verifySessionStatus(SESSION_CONNECTED, SESSION_LOGOUT_REQUESTED) && updateTargetMsgSeqNum(header)) {
            onAdminMessage(header, message);

            ByteSequence testRequestId = message.getString(112, stringFlyweight, null); // TestRequestID
            // A missing TestReqID gives the null default, which never equals the constant, so only
            // an echo of this session's id clears the flag.
            if (TEST_REQUEST_ID.equals(testRequestId)) {
                testRequestSent = false; // testRequestSent might be set to false, even if Heartbeat came for user TestRequest
            }
        }
    }

    @SuppressFBWarnings("RV_RETURN_VALUE_IGNORED")
    protected void handleTestRequest(Header header, Message message) {
        if (verifySessionStatus(SESSION_CONNECTED, SESSION_LOGOUT_REQUESTED) && updateTargetMsgSeqNum(header)) {
            onAdminMessage(header, message);

            if (sessionStatus == SESSION_CONNECTED) { // Reply with Heartbeat(0) only when in session
                // The send result is discarded; a refused Heartbeat changes nothing because
                // finishSend increments only on success.
                ByteSequence testRequest = message.getString(112, stringFlyweight);
                sendHeartbeat(testRequest);
            }
        }
    }

    protected void handleResendRequest(Header header, Message message) {
        if (verifySessionStatus(SESSION_CONNECTED, SESSION_LOGOUT_REQUESTED) && updateTargetMsgSeqNum(header)) {
            onAdminMessage(header, message);

            // The request consumes one expected sequence number and gets no resend.
            LOG.warn("Gateway %s. Session %s -> %s. Received ResendRequest. Ignoring.")
                    .with(gatewayName).with(senderCompId).with(targetCompId);
        }
    }

    protected void handleReject(Header header, Message message) {
        if (verifySessionStatus(SESSION_CONNECTED, SESSION_LOGOUT_REQUESTED) && updateTargetMsgSeqNum(header)) {
            onAdminMessage(header, message);
        }
    }

    protected void handleSequenceReset(Header header, Message message) {
        if (verifySessionStatus(SESSION_CONNECTED, SESSION_LOGOUT_REQUESTED) && updateTargetMsgSeqNum(header)) {
            onAdminMessage(header, message);

            // Consumes one sequence number like any other message; otherwise it is only logged.
            LOG.warn("Gateway %s. Session %s -> %s. Received SequenceReset. Ignoring.")
                    .with(gatewayName).with(senderCompId).with(targetCompId);
        }
    }

    protected void handleLogout(Header header, Message message) {
        if (verifySessionStatus(SESSION_LOGOUT_REQUESTED, SESSION_CONNECTED) && updateTargetMsgSeqNum(header)) {
            onAdminMessage(header, message);
            // SESSION_LOGOUT_REQUESTED means this side began the logout, so the counterpart's
            // Logout completes it.
            if (sessionStatus == SESSION_LOGOUT_REQUESTED) { // If Session has already sent Logout(5), just disconnect
                disconnect("Session is finished");
            } else { // If Session haven't sent Logout(5) yet, reply with Logout(5) and disconnect
                replyLogout("Replying to Logout(5)");
            }
        }
    }

    protected void handleAppMessage(Header header, Message message) {
        // Application messages are accepted only in session and only in sequence; status or
        // sequence failures end the session.
        if (verifySessionStatus(SESSION_CONNECTED, SESSION_LOGOUT_REQUESTED) && updateTargetMsgSeqNum(header)) {
            onAppMessage(header, message);
        }
    }

    // Subclass hooks, called only after the status and MsgSeqNum checks passed and the expected
    // number was advanced.
    protected void onAdminMessage(Header header, Message message) {

    }
    protected void onAppMessage(Header header, Message message) {

    }

    // Any gap, higher or lower, ends the session: expected 5 and received 7 gives the text
    // "MsgSeqNum doesn't match. Expected 5, but received 7", a Logout(5) and a disconnect. On a
    // match the expected number advances and the result is true.
    protected boolean updateTargetMsgSeqNum(Header header) {
        int msgSeqNum = header.msgSeqNum();
        if (targetMsgSeqNum != msgSeqNum) {
            AsciiStringBuilder text = stringBuilder.clear()
                    .append("MsgSeqNum doesn't match. Expected ").append(targetMsgSeqNum)
                    .append(", but received ").append(msgSeqNum);
            replyLogout(text);
            return false;
        }
        incrementTargetMsgSeqNum();
        return true;
    }

    //
    // Session Level Messages (Outgoing)
    //

    @CheckReturnValue
    protected boolean sendLogon() {
        // Every Logon(A) carries ResetSeqNumFlag(141)=Y and EncryptMethod(98)=0, both on first
        // logon and on in-session reset.
        beginSend(MsgType.LOGON)
                .addInt(98, 0) // EncryptMethod
                .addInt(108, heartbeatInterval) // HeartBtInt
                .addBoolean(141, true) // ResetSeqNumFlag
        ;
        return finishSend();
    }

    @CheckReturnValue
    protected boolean sendHeartbeat(CharSequence testReqId) {
        // A null TestReqID omits tag 112; the heartbeat timer sends such Heartbeats.
        MessageBuilder builder = beginSend(MsgType.HEARTBEAT);
        if (testReqId != null) {
        builder.addString(  112       , testReqId);    // TestReqID
        }
        return finishSend();
    }

    @CheckReturnValue
    protected boolean sendTestRequest(CharSequence testReqId) {
         beginSend(MsgType.TEST_REQUEST)
                 .addString(112, testReqId); // TestReqID
        return finishSend();
    }

    @CheckReturnValue
    protected boolean sendReject(int refSeqNum, CharSequence refMsgType, int sessionRejectReason, CharSequence text) {
        // Returns false on back pressure so the caller decides; the OrDisconnect variant
        // disconnects instead.
        MessageBuilder builder = beginSend(MsgType.REJECT)
                .addInt(45, refSeqNum)                       // RefSeqNum
                .addString(372, refMsgType)                  // RefMsgType
                .addInt(373, sessionRejectReason)            // SessionRejectReason
        ;
        if (text != null) {
            builder.addString(58, text);                     // Text
        }
        return finishSend();
    }

    protected void sendRejectOrDisconnect(int refSeqNum, CharSequence refMsgType, int sessionRejectReason, CharSequence text) {
        // Same fields as sendReject, but a refused send disconnects the session.
        MessageBuilder builder = beginSend(MsgType.REJECT)
                .addInt(45, refSeqNum)                       // RefSeqNum
                .addString(372, refMsgType)                  // RefMsgType
                .addInt(373, sessionRejectReason)            // SessionRejectReason
        ;
        if (text != null) {
            builder.addString(58, text);                     // Text
        }
        finishSendOrDisconnect();
    }

    @CheckReturnValue
    protected boolean sendBusinessReject(int refSeqNum, CharSequence refMsgType, int businessRejectReason, CharSequence text) {
        // Returns false on back pressure; Text(58) is added only when given.
        MessageBuilder builder = beginSend(MsgType.BUSINESS_MESSAGE_REJECT)
                .addInt(    45           , refSeqNum)                  // RefSeqNum
                .addString( 372          , refMsgType)                 // RefMsgType
                .addInt(    380          , businessRejectReason)       // BusinessRejectReason
        ;
        if (text != null) {
            builder.addString(58, text);                     // Text
        }
        return finishSend();
    }

    protected void sendBusinessRejectOrDisconnect(int refSeqNum, CharSequence refMsgType, int businessRejectReason, CharSequence text) {
        // Same fields as sendBusinessReject, but a refused send disconnects the session.
        MessageBuilder builder = beginSend(MsgType.BUSINESS_MESSAGE_REJECT)
                .addInt(    45           , refSeqNum)                  // RefSeqNum
                .addString( 372          , refMsgType)                 // RefMsgType
                .addInt(    380          , businessRejectReason)       // BusinessRejectReason
        ;
        if (text != null) {
            builder.addString(58, text);                     // Text
        }
        finishSendOrDisconnect();
    }

    @CheckReturnValue
    protected boolean sendLogout(CharSequence text) {
        // Text(58) is omitted when text is null.
        MessageBuilder builder = beginSend(MsgType.LOGOUT);
        if (text != null) {
            builder.addString(58, text);                     // Text
        }
        return finishSend();
    }

    //
    // Sending implementation
    //

    protected MessageBuilder beginSend(CharSequence msgType) {
        // Starts the shared builder; the caller must add fields and call finishSend before any
        // other message is begun, since all share one buffer.
        return beginMessage(msgType);
    }

    @CheckReturnValue
    protected boolean finishSend() {
        // The returned length includes header and trailer. A refused send leaves the sequence
        // number and lastSentTime unchanged, so timers still treat the session as idle.
        int messageLength = finishMessage();
        boolean sent = transportSender.sendDataMessage(sessionId, connectionId, messageBuffer, 0, messageLength);
        if (sent) {
            incrementSenderMsgSeqNum();
            lastSentTime = cachedEpochClock.time();
        }
        return sent;
    }

    protected boolean finishSendOrDisconnect() {
        // Return value tells the caller whether the message went out; false means a disconnect was
        // requested.
        if (!finishSend()) {
            disconnect("Can't send message because of back pressure");
            return false;
        }
        return true;
    }

    protected MessageBuilder beginMessage(CharSequence msgType) {
        // MsgType is set before the template size is read, so the reserved header space matches
        // the template that will be copied later.
        headerTemplate.setMsgType(msgType);                 // MsgType(35)
        // body starts right after the header template
        return messageBuilder.size(headerTemplate.size());
    }

    // Fills the reserved header after the body is known. With a builder size of 120 and bodyStart
    // of 20, BodyLength(9) is 100; the checksum adds the template's own sum to the sum of body
    // bytes from the template end to 120, and the trailer goes at offset 120.
    protected int finishMessage() {
        int messageLength = messageBuilder.size();

        int bodyLength = messageLength - headerTemplate.bodyStart();
        long time = cachedEpochClock.time();

        headerTemplate.setBodyLength(bodyLength);   // 9
        headerTemplate.setSendingTime(time);        // 52
        // Overwrites exactly the space beginMessage reserved at the start of the buffer.
        headerTemplate.copyTo(messageBuffer, 0);

        int templateLength = headerTemplate.size();
        // Summing template and body separately avoids rescanning the header bytes just copied.
        int sum = headerTemplate.sum() + Checksum.sum(messageBuffer, templateLength, messageLength - templateLength);

        // The returned value, the length including the trailer, is what finishSend passes to the
        // transport.
        return TrailerTemplate.copyTo(sum, messageBuffer, messageLength); // 10
    }

    @SuppressWarnings("UnusedReturnValue")
    protected boolean authenticateLogon(Message message) {
        // Without a sender the Logon is accepted here and true is returned. With a sender the
        // result is always false: a sent request enters SESSION_AUTHENTICATION, and a refused one
        // replies Logout(5) and disconnects.
        if (authenticationSender != null) {
            ByteSequence username = message.getString(553, usernameFlyweight, null);
            ByteSequence password = message.getString(554, passwordFlyweight, null);
            boolean sent = authenticationSender.sendAuthenticationRequest(++authenticationId, gatewayId, sessionId, senderId, targetId,
                    username, password,
                    localIp, localPort, remoteIp, remotePort);

            if (sent) {
                updateSessionStatus(SESSION_AUTHENTICATION, "Authentication has been requested");
            } else {
                replyLogout("Authentication service is overloaded");
            }
            return false;
        }
        return true;
    }

    // The counterpart's SenderCompID(49) must equal our targetCompId, and its TargetCompID(56)
    // must equal our senderCompId. Identity mismatches
    // disconnect without a Logout. Closing, deactivated, disabled and credential failures reply
    // with Logout(5) first. Each read reuses stringFlyweight, so a received value is valid only
    // until the next getString.
    protected boolean verifyLogon(Message message) {
        // A missing field returns the null default, which fails equals, so absent identity fields
        // disconnect just like wrong ones.
        ByteSequence receivedBeginString = message.getString(8, stringFlyweight, null);
        if (!beginString.equals(receivedBeginString)) {
            AsciiStringBuilder text = stringBuilder.clear()
                    .append("BeginString(8) doesn't match").append(". Expected: ").append(beginString).append(", but received: ").append(receivedBeginString);
            disconnect(text);
            return false;
        }

        ByteSequence receivedSenderCompId = message.getString(49, stringFlyweight, null);
        if (!targetCompId.equals(receivedSenderCompId)) {
            AsciiStringBuilder text = stringBuilder.clear()
                    .append("SenderCompID(49) doesn't match").append(". Expected: ").append(targetCompId).append(", but received: ").append(receivedSenderCompId);
            disconnect(text);
            return false;
        }

        ByteSequence receivedTargetCompId = message.getString(56, stringFlyweight, null);
        if (!senderCompId.equals(receivedTargetCompId)) {
            AsciiStringBuilder text = stringBuilder.clear()
                    .append("TargetCompId(56) doesn't match").append(". Expected: ").append(senderCompId).append(", but received: ").append(receivedTargetCompId);
            disconnect(text);
            return false;
        }

        // Checked only after identity passes, so a misdirected Logon is disconnected without a
        // Logout(5).
        if (closing) {
            replyLogout("Session is being closed");
            return false;
        }

        if (deactivated) {
            replyLogout("Session is not active. Come back after scheduled start time");
            return false;
        }

        if (disabled) {
            replyLogout("Session is disabled");
            return false;
        }

        // A null configured username or password disables that check entirely.
        if (username != null) {
            ByteSequence receivedUsername = message.getString(553, usernameFlyweight, null);
            if (!username.equals(receivedUsername)) {
                replyLogout("Username(553) doesn't match or is missing");
                return false;
            }
        }

        if (password != null) {
            ByteSequence receivedPassword = message.getString(554, passwordFlyweight, null);
            if (!password.equals(receivedPassword)) {
                replyLogout("Password(554) doesn't match or is missing");
                return false;
            }
        }

        return true;
    }

    //
    // Error verification
    //

    protected boolean verifyLogonTimeout(@Timestamp long now) {
        // Example: connected at 1000 with logonTimeout 5000, a poll at 6000 disconnects. True is
        // returned even if the transport refused, since the status is now
        // TRANSPORT_DISCONNECT_REQUESTING and the next poll retries.
        if (now >= lastReceivedTime + logonTimeout) {
            disconnect("Logon timeout");
            return true;
        }
        return false;
    }

    protected boolean verifyAuthenticationTimeout(@Timestamp long now) {
        // lastReceivedTime was set when the Logon arrived, so the authentication timeout counts
        // from that Logon.
        if (now >= lastReceivedTime + authenticationTimeout) {
            replyLogout("Authentication timeout");
            return true;
        }
        return false;
    }

    protected boolean verifyLogoutTimeout(@Timestamp long now) {
        // lastSentTime was set when Logout(5) was sent, so this waits for the counterpart's reply.
        if (now >= lastSentTime + logoutTimeout) {
            disconnect("Logout timeout");
            return true;
        }
        return false;
    }

    protected boolean verifyHeartbeatTimeout(@Timestamp long now) {
        // Every successful send updates lastSentTime, so outgoing traffic postpones Heartbeats; a
        // refused Heartbeat is not counted and is tried again on the next poll.
        if (now >= lastSentTime + heartbeatTimeout && sendHeartbeat(null)) {
            LOG.debug("Gateway %s. Session %s -> %s. Heartbeat timeout expired.")
                    .with(gatewayName).with(senderCompId).with(targetCompId);
            return true;
        }
        return false;
    }

    protected boolean verifyTestRequestTimeout(@Timestamp long now) {
        // Sent at most once per silence; testRequestSent is set only after a successful send, so a
        // refused attempt is retried.
        if (now >= lastReceivedTime + testRequestTimeout && !testRequestSent && sendTestRequest(TEST_REQUEST_ID)) {
            LOG.debug("Gateway %s. Session %s -> %s. Test Request timeout expired.")
                    .with(gatewayName).with(senderCompId).with(targetCompId);
            testRequestSent = true;
            return true;
        }
        return false;
    }

    protected boolean verifyKeepAliveTimeout(@Timestamp long now) {
        // Runs before the TestRequest check, so when both have expired the session disconnects
        // rather than probing.
        if (now >= lastReceivedTime + keepAliveTimeout) {
            disconnect("Keep alive timeout");
            return true;
        }
        return false;
    }

    protected boolean verifySessionReset(@Timestamp long now) {
        // Example: with senderMsgSeqNumLimit 1000, reaching 1000 triggers the check; either
        // counter alone is enough.
        boolean exceeds =  senderMsgSeqNum >= senderMsgSeqNumLimit || targetMsgSeqNum >= targetMsgSeqNumLimit;
        if (exceeds && !sessionResetSent) {
            // Without reset support the session logs out instead of resetting.
            if (!sessionReset) { // If Gateway doesn't support session reset
                requestLogout("Session reset");
                return true;
            }
            sessionResetSent = true;
            sessionResetTime = now;
            // Resetting first makes the Logon go out with MsgSeqNum 1; the expected target number
            // is reset when the counterpart's Logon arrives in handleLogon.
            resetSenderMsgSeqNum(); // 1. reset MsgSeqNum
            requestLogonInSession(); // 2. send Logon
            return true;
        }
        // While a reset is pending the limit check above is skipped, and if no reply Logon clears
        // the flag within sessionResetTimeout, the session logs out.
        if (sessionResetSent && now >= sessionResetTime + sessionResetTimeout) {
            requestLogout("Session reset timeout");
            return true;
        }
        return false;
    }

    protected boolean verifySessionStatus(SessionStatus expected) {
        // Any other status disconnects with a text naming the actual and expected status, built in
        // the shared stringBuilder.
        if (sessionStatus != expected) {
            AsciiStringBuilder text = stringBuilder.clear()
                    .append("Session status: ").append(sessionStatus).append(". Expected: ").append(expected);
            disconnect(text);
            return false;
        }
        return true;
    }

    protected boolean verifySessionStatus(SessionStatus expected1, SessionStatus expected2) {
        // Same as the single-status check, but either of two statuses passes.
        if (sessionStatus != expected1 && sessionStatus != expected2) {
            AsciiStringBuilder text = stringBuilder.clear()
                    .append("Session status: ").append(sessionStatus).append(". Expected: ").append(expected1).append(" or ").append(expected2);
            disconnect(text);
            return false;
        }
        return true;
    }
}
